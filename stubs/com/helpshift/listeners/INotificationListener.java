package com.helpshift.listeners;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * Stand-in for the Helpshift SDK's hook on the notifications that it builds.
 */
public interface INotificationListener
{
    Notification onNotificationCreated(Context context, NotificationCompat.Builder builder);
}
