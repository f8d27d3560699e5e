package com.amazon.device.iap.model;

/** Stand-in for the Amazon IAP SDK's user: id and marketplace. */
public final class UserData
{
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace)
    {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getMarketplace()
    {
        return marketplace;
    }
}
