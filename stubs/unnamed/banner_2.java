package unnamed;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad banner service, which is not rebuilt: it shows no ad and lets the caller go
 * on.
 */
public class banner_2
{
    public static void showBanner(Activity activity)
    {
        Log.d("banner_2", "no ad service here; no banner shown for " + activity.getClass().getName());
    }
}
