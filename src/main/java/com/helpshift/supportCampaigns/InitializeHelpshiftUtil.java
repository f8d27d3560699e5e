/*
 * A thin static bridge into the Helpshift core. It initializes the core, registers the Unity
 * notification listener, and forwards push intents to Core.handlePush.
 */
package com.helpshift.supportCampaigns;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.CoreInternal;
import com.helpshift.listeners.NotificationListener;
import com.helpshift.supportCampaigns.util.InstallUtil;
import com.helpshift.util.HelpshiftContext;

public class InitializeHelpshiftUtil
{
    public static void initHelpshift(final Context context)
    {
        // Core.init and the install run only while HelpshiftContext has no application context, so
        // later calls skip both. An install failure is logged, not rethrown.
        if (HelpshiftContext.getApplicationContext() == null)
        {
            Core.init(All.getInstance());
            try
            {
                InstallUtil.installDefaultSync(context);
            } catch (Exception exception)
            {
                Log.e("HelpshiftDebug", exception.getMessage());
            }
        }
    }

    public static void registerNotificationListener()
    {
        CoreInternal.registerNotificationListener(new NotificationListener());
    }

    public static void handlePush(final Context context, final Intent intent)
    {
        Core.handlePush(context, intent);
    }
}
