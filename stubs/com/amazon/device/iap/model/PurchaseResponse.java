package com.amazon.device.iap.model;

/** Stand-in for the Amazon IAP SDK's answer to a purchase. */
public final class PurchaseResponse
{
    public enum RequestStatus
    {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final UserData userData;
    private final Receipt receipt;
    private final RequestStatus requestStatus;

    public PurchaseResponse(RequestId requestId, UserData userData, Receipt receipt, RequestStatus requestStatus)
    {
        this.requestId = requestId;
        this.userData = userData;
        this.receipt = receipt;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId()
    {
        return requestId;
    }

    public UserData getUserData()
    {
        return userData;
    }

    public Receipt getReceipt()
    {
        return receipt;
    }

    public RequestStatus getRequestStatus()
    {
        return requestStatus;
    }
}
