/*
 * Gives the registered billing service first claim on each activity result and falls back to
 * default Unity handling only when it reports the result unhandled.
 */
package com.meldelix.payments;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class InAppPurchaseActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!BillingContext.getBillingService().handleActivity(requestCode, resultCode, data)) {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
