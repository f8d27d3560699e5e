/*
 * Receives a broadcast and sends the same intent, with its action and extras intact, on to
 * NotificationService as a start request.
 */
package com.evritor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "NotificationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (context != null && intent != null)
        {
            // Retargets the incoming intent instead of making a new one, so the service sees the
            // original payload.
            intent.setClass(context, NotificationService.class);
            Log.v(TAG, "onReceive (Context = " + context + ", intent = "
                    + intent
                    + ")");

            context.startService(intent);
        }
        else
        {
            Log.e(TAG, "local notificatoin error : context/intent is null");
        }
    }
}
