package com.helpshift.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationParser
{
    /**
     * Builds the notification with its tap pointed at the app's launch activity, so that it
     * returns to the game.
     */
    public static Notification replaceActionIntents(Context context, NotificationCompat.Builder builder)
    {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }
}
