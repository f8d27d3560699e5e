package com.helpshift.listeners;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.helpshift.util.NotificationParser;

public class NotificationListener implements INotificationListener {
    // Notification listener implementation that is used in Unity SDK.
    // Replaces the action intents of the notification built by core.
    public Notification onNotificationCreated(final Context context, final NotificationCompat.Builder mBuilder) {
        // The builder built by core is handed over so its action intents get replaced for Unity.
        return NotificationParser.replaceActionIntents(context, mBuilder);
    }
}
