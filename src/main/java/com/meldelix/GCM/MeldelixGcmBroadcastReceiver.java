package com.meldelix.GCM;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM broadcasts and hands each to MeldelixGCMIntentService under a wake lock, which the
 * service releases through completeWakefulIntent.
 */
public class MeldelixGcmBroadcastReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ComponentName service = new ComponentName(context.getPackageName(), MeldelixGCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
    }
}
