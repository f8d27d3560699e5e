package com.amazon.device.iap.model;

/** Stand-in for the Amazon IAP SDK's fulfilment outcome. */
public enum FulfillmentResult
{
    FULFILLED,
    UNAVAILABLE
}
