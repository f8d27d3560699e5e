package com.helpshift.supportCampaigns.util;

import android.app.Application;
import android.content.Context;

import com.helpshift.Core;
import com.helpshift.support.HSStorage;

public class InstallUtil
{
    /**
     * Installs Helpshift on the calling thread with the settings that the last install kept, and
     * throws when no install has kept any.
     */
    public static void installDefaultSync(Context context)
    {
        String[] settings = new HSStorage(context).getInstallSettings();
        if (settings == null)
        {
            throw new IllegalStateException("No Helpshift install settings kept");
        }
        Core.install((Application) context.getApplicationContext(), settings[0], settings[1], settings[2]);
    }
}
