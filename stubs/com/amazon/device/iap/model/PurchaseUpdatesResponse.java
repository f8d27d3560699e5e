package com.amazon.device.iap.model;

import java.util.List;

/** Stand-in for the Amazon IAP SDK's answer to a purchase updates request. */
public final class PurchaseUpdatesResponse
{
    public enum RequestStatus
    {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    /**
     * There is no hasMore, unlike the Amazon SDK's response, so every receipt comes in a single
     * answer.
     */
    private final RequestId requestId;
    private final UserData userData;
    private final List<Receipt> receipts;
    private final RequestStatus requestStatus;

    public PurchaseUpdatesResponse(RequestId requestId, UserData userData, List<Receipt> receipts,
            RequestStatus requestStatus)
    {
        this.requestId = requestId;
        this.userData = userData;
        this.receipts = receipts;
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

    public List<Receipt> getReceipts()
    {
        return receipts;
    }

    public RequestStatus getRequestStatus()
    {
        return requestStatus;
    }
}
