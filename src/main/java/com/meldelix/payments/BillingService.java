/*
 * Contract between Unity-facing code and a store backend. Methods take JSON payload strings,
 * results go to Unity methods named by the callback constants, and failures carry the numeric
 * error codes.
 */
package com.meldelix.payments;

import android.content.Intent;

public interface BillingService {
    public static final String OnIAPInitializationCallback = "OnIAPInitializationCallback";
    public static final String OnIAPGetProductsCallback = "OnIAPGetProductsCallback";
    public static final String OnIAPRestorePurchaseCallback = "OnIAPRestorePurchaseCallback";
    public static final String OnIAPPurchaseCallback = "OnIAPPurchaseCallback";

    // Exception classes error code
    public static final int UNEXPECTED_EXCEPTION = 10000;
    public static final int REMOTE_EXCEPTION = 10001;
    /**
     * AmazonBillingService sends this code when building a result JSON fails.
     */
    public static final int JSON_EXCEPTION = 10002;

    // Receipt validation error code
    public static final int BILLING_NOT_SUPPORTED = 10003;
    public static final int INVALID_SIGNATURE = 10004;

    /**
     * AmazonBillingService returns true unconditionally.
     */
    public boolean bindService();

    public void unbindService();
    
    public void consume(String payload);
    
    public void getItemSkus(String skus);
    
    public void getPurchases(String payload);
    
    public void purchase(String product);
    
    public boolean handleActivity(int requestCode, int resultCode, Intent data);
}
