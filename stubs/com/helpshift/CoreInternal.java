package com.helpshift;

import com.helpshift.listeners.INotificationListener;

/**
 * Stand-in for the Helpshift SDK's internal registry: it keeps the notification listener.
 */
public class CoreInternal
{
    static INotificationListener notificationListener;

    public static void registerNotificationListener(INotificationListener listener)
    {
        notificationListener = listener;
    }
}
