package com.amazon.device.iap.model;

import java.util.UUID;

/** Stand-in for the Amazon IAP SDK's request id: a new one for each request. */
public final class RequestId
{
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString()
    {
        return id;
    }
}
