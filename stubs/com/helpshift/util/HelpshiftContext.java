package com.helpshift.util;

import android.content.Context;

/**
 * Stand-in for the Helpshift SDK's holder of the application context, set by an install.
 */
public class HelpshiftContext
{
    private static Context applicationContext;

    public static Context getApplicationContext()
    {
        return applicationContext;
    }

    public static void setApplicationContext(Context context)
    {
        applicationContext = context;
    }
}
