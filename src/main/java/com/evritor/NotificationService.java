package com.evritor;

import android.app.IntentService;
import android.content.Intent;

/**
 * Shows the local notification that a forwarded broadcast describes. The intent carries
 * AlarmReceiver's extras, so AlarmReceiver's code posts it and schedules the next entry.
 */
public class NotificationService extends IntentService
{
    public NotificationService()
    {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        new AlarmReceiver().onReceive(this, intent);
    }
}
