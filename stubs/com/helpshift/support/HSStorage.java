package com.helpshift.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Helpshift SDK's storage: one preferences file holding the GCM sender id, the
 * install settings of the last install and the device token.
 */
public class HSStorage
{
    public static final String PREFS = "HSStorage";

    private final SharedPreferences prefs;

    public HSStorage(Context context)
    {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getGcmSenderId()
    {
        return prefs.getString("gcmSenderId", null);
    }

    /** apiKey, domainName and appId of the last install, or null when none was kept. */
    public String[] getInstallSettings()
    {
        String apiKey = prefs.getString("apiKey", null);
        return apiKey == null ? null
                : new String[] {apiKey, prefs.getString("domainName", null), prefs.getString("appId", null)};
    }

    public void put(String key, String value)
    {
        prefs.edit().putString(key, value).commit();
    }
}
