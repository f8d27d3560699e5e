/*
 * Unity player activity that offers each activity result to the service held by BillingContext
 * first, and passes it to Unity's default handling only when that service returns false.
 */
package com.meldelix.economy.unity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.meldelix.payments.BillingContext;

/**
 * Unity activity that lets the billing service handle activity results first.
 */
@Deprecated
public class MeldelixEconomyActivity extends UnityPlayerActivity {
    private static final String LOG_TAG = "MeldelixEconomyActivity";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!BillingContext.getBillingService().handleActivity(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
