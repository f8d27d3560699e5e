package com.helpshift;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.helpshift.support.HSStorage;
import com.helpshift.util.HelpshiftContext;

/**
 * Stand-in for the Helpshift SDK's entry points (the SDK is not served here): install keeps its
 * settings and the application context, and a Helpshift push becomes a notification that the
 * registered listener finishes.
 */
public class Core
{
    public static final int PUSH_NOTIFICATION_ID = 0x4853;

    private static All apiProvider;

    public static void init(All provider)
    {
        apiProvider = provider;
    }

    /**
     * In this stub install only stores the three settings and the application context, while the
     * Helpshift SDK's own install also sets the SDK up for use.
     */
    public static void install(Application application, String apiKey, String domainName, String appId)
    {
        HSStorage storage = new HSStorage(application);
        storage.put("apiKey", apiKey);
        storage.put("domainName", domainName);
        storage.put("appId", appId);
        HelpshiftContext.setApplicationContext(application);
    }

    public static void registerDeviceToken(Context context, String deviceToken)
    {
        new HSStorage(context).put("deviceToken", deviceToken);
    }

    public static void handlePush(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(extras.getString("title", "Helpshift"))
                .setContentText(extras.getString("alert"))
                .setAutoCancel(true);
        Notification notification = CoreInternal.notificationListener == null
                ? builder.build()
                : CoreInternal.notificationListener.onNotificationCreated(context, builder);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(PUSH_NOTIFICATION_ID, notification);
    }
}
