/*
 * Static entry points that Unity script code calls to read app and device facts and to drive a few
 * platform features. Every method works against UnityPlayer.currentActivity. The metadata getters
 * catch their own exceptions and return a fallback instead. A headset-plug receiver and a
 * keep-alive service intent are held in static fields, so start and stop calls share one instance
 * across calls. Image resizing, media-scan broadcasts and cache-path lookup act directly on files
 * whose paths the caller passes in.
 */
package com.evritor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class Bridge
{

    // Metadata retrieval functions.
    public static String GetBundleVersion()
    {
        // Returned unchanged if the activity is null or the package lookup throws, since the catch
        // resets to the same value.
        String version = "noversion";
        try
        {
            PackageInfo pi = null;
            Activity activity = UnityPlayer.currentActivity;
            String strPackageName = activity.getPackageName();
            pi = activity.getPackageManager().getPackageInfo(strPackageName, 0);
            // versionName is the human-readable manifest string, not the integer build number.
            version = pi.versionName;
        }
        catch (Exception e)
        {
            version = "noversion";
        }
        return version;
    }

    public static String GetBundleVersionCode()
    {
        String version = "noversion";
        try
        {
            PackageInfo pi = null;
            Activity activity = UnityPlayer.currentActivity;
            String strPackageName = activity.getPackageName();
            pi = activity.getPackageManager().getPackageInfo(strPackageName, 0);
            // The integer versionCode turned into a decimal string, so a code of 42 returns "42".
            version = Integer.toString(pi.versionCode);
        }
        catch (Exception e)
        {
            version = "noversion";
        }
        return version;
    }

    /**
     * Yields the same result as GetBundleVersionCode: versionCode as a decimal string, or
     * "noversion" on any failure.
     */
    public static String GetVersionNumberCode()
    {
        String version = "noversion";
        try
        {
            PackageInfo pi = null;
            Activity activity = UnityPlayer.currentActivity;
            String strPackageName = activity.getPackageName();
            pi = activity.getPackageManager().getPackageInfo(strPackageName,
                    0);
            version = Integer.toString(pi.versionCode);
        }
        catch (Exception e)
        {
            version = "noversion";
        }
        return version;
    }

    // Application meta-data retrieval.
    public static String GetAppMetaDataString(String key)
    {
        // Stays null when the key is absent, when the manifest has no meta-data at all (metaData
        // is null and the NullPointerException is caught), or when the lookup fails.
        String value = null;
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = info.metaData;
            value = aBundle.getString(key);
        }
        catch (Exception e)
        {

        }
        return value;
    }

    public static String GetAndroidID()
    {
        // An empty string means the ID could not be read; callers cannot tell this apart from an
        // empty setting.
        String androidId = "";
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            ContentResolver contentRes = activity.getContentResolver();
            androidId = Settings.Secure.getString(contentRes,
                    Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            androidId = "";
        }
        return androidId;
    }

    /**
     * Returns the raw ConnectionResult code, where ConnectionResult.SUCCESS (0) means usable;
     * unlike the getters above, exceptions are not caught here.
     */
    public static int GetGooglePlayServicesAvailableStatus()
    {
        Activity activity = UnityPlayer.currentActivity;

        int isAvailable =
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        Log.d("EvriTor",
                "GooglePlayServices available status: " + isAvailable);

        return isAvailable;
    }

    public static String GetLocale()
    {
        Log.d("EvriTor", "getLocale");
        // Kept when there is no activity or application context.
        String locale = "NONE";

        Activity activity = UnityPlayer.currentActivity;

        if (activity != null)
        {
            Context context = activity.getApplicationContext();

            if (context != null)
            {
                Configuration config =
                        context.getResources().getConfiguration();
                Locale systemLocale = config.locale;

                // The returned text comes from the JVM default locale, for example "en_US" for
                // English in the United States.
                systemLocale = Locale.getDefault();
                locale = systemLocale.toString();
            }
        }

        Log.d("EvriTor", locale);

        return locale;
    }

    /**
     * One receiver instance shared by start, stop and state queries, so unregister removes exactly
     * the object that was registered.
     */
    private static NoisyAudioStreamReceiver oReceiver =
            new NoisyAudioStreamReceiver();

    private static IntentFilter intentFilter =
            new IntentFilter(Intent.ACTION_HEADSET_PLUG);

    public static void StartAudioListener()
    {
        // Registration is posted to the UI thread, so a GetCurrentAudioState call right after this
        // may still see the state from before registration.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                UnityPlayer.currentActivity.registerReceiver(oReceiver,
                        intentFilter);
            }
        });
    }

    public static void StopAudioListener()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                UnityPlayer.currentActivity.unregisterReceiver(oReceiver);
            }
        });
    }

    public static int GetCurrentAudioState()
    {
        // Reads the receiver's current state field directly, without any synchronization with the
        // UI thread that updates it.
        return oReceiver.m_nCurrentState;
    }

    /**
     * Built on the first start only; later calls reuse it, so their title, text and icon arguments
     * are ignored.
     */
    static Intent mKeepAliveServiceIntent = null;
    public static void StartKeepAliveService(
            String title,
            String text,
            String smallIcon,
            String largeIcon)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (mKeepAliveServiceIntent == null)
        {
            mKeepAliveServiceIntent = new Intent(
                    activity, KeepAliveService.class);
            mKeepAliveServiceIntent.putExtra(
                    KeepAliveService.NOTIFICATION_TITLE_KEY, title);
            mKeepAliveServiceIntent.putExtra(
                    KeepAliveService.NOTIFICATION_TEXT_KEY, text);
            mKeepAliveServiceIntent.putExtra(
                    KeepAliveService.NOTIFICATION_SMALL_ICON_KEY, smallIcon);
            mKeepAliveServiceIntent.putExtra(
                    KeepAliveService.NOTIFICATION_LARGE_ICON_KEY, largeIcon);
        }

        // Runs on every call; startService on an already running service delivers the same intent
        // again rather than creating a second instance.
        activity.startService(mKeepAliveServiceIntent);
    }

    public static void StopKeepAliveService()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null &&
            mKeepAliveServiceIntent != null)
        {
            // Does nothing if StartKeepAliveService was never called, because the intent is still
            // null.
            activity.stopService(mKeepAliveServiceIntent);
        }
    }

    public static void Log(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void ResizeImageMaintainAspectRatio(
            String imagePath, int width, int height)
    {
        Log.d("EvriTor", "ResizeImageMaintainAspectRatio");

        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        if (bmp == null)
        {
            Log.d("EvriTor", "Unable to decode file: " + imagePath);
            return;
        }

        // The output always has exactly the requested size; the scaled image fills only part of it
        // when aspect ratios differ.
        Bitmap bmpConverted = Bitmap.createBitmap(
                width, height, Bitmap.Config.ARGB_8888);

        // Calculate the correct ratio to keep the aspect ratio the same
        // while squeezing in/gettign the correct size.
        float ratioX = (float)width / bmp.getWidth();
        float ratioY = (float)height / bmp.getHeight();
        // The smaller ratio makes the whole image fit. For a 1000x500 source and a 200x200 target,
        // ratioX is 0.2 and ratioY is 0.4, so 0.2 is chosen and the image is drawn at 200x100.
        float ratio = ratioX < ratioY ? ratioX : ratioY;

        int newWidth = (int)(bmp.getWidth() * ratio);
        int newHeight = (int)(bmp.getHeight() * ratio);

        Canvas c = new Canvas(bmpConverted);
        Rect rectSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        // Anchored at the top-left corner, so any leftover area sits at the right or the bottom of
        // the canvas.
        Rect rectDest = new Rect(0, 0, newWidth, newHeight);

        // Draw to the fixed size we expect.
        c.drawBitmap(bmp, rectSrc, rectDest, null);

        FileOutputStream out;
        try
        {
            // Overwrites the source file in place with JPEG at quality 70, whatever the original
            // format was.
            out = new FileOutputStream(imagePath);
            bmpConverted.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.close();
        }
        catch (IOException e)
        {
            Log.d("EvriTor", "Exception encoding file: " + e.getMessage());
        }
    }

    public static String RunDummyMediaScannerIntent(String file)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            Log.d("EvriTor", "Running dummy media scanner intent on: " + file);
            Intent scanIntent =
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri imageFileUri = Uri.fromFile(new File(file));
            scanIntent.setData(imageFileUri);
            // The broadcast asks the media scanner to index this one file; the method always
            // returns null.
            activity.sendBroadcast(scanIntent);
        }

        return null;
    }

    public static String GetExternalCacheDir()
    {
        String cachePath = null;
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            File cacheDir = activity.getExternalCacheDir();
            if (cacheDir != null)
            {
                cachePath = cacheDir.getPath();
            }
        }

        // Null when there is no activity or the external storage is unavailable.
        return cachePath;
    }

}
