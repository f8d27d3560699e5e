/*
 * Exercises the Bridge static entry points that the game calls, under Robolectric. Most tests
 * first launch ZindagiActivity through UnityHost, so the bridge has an activity to work with. The
 * fallback test clears UnityPlayer.currentActivity and gets fixed defaults, which shows that the
 * facts depend on that field. The tests cover app and device facts, rewriting an image file as a
 * scaled JPEG, the media-scan broadcast, headset state through a registered receiver, and the
 * keep-alive foreground service.
 */
package com.evritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.galtevio.test.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeTest
{
    @Test
    public void appFactsComeFromTheManifestAndDevice()
    {
        ZindagiActivity activity = UnityHost.launch();
        Bundle metaData = new Bundle();
        metaData.putString("store", "play");
        // The metadata goes onto the package info that Robolectric's package manager serves, so
        // GetAppMetaDataString finds "store" there.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;

        assertEquals("1.0", Bridge.GetBundleVersion());
        // Both code getters return the version code as the string "1", not as a number.
        assertEquals("1", Bridge.GetBundleVersionCode());
        assertEquals("1", Bridge.GetVersionNumberCode());
        assertEquals("play", Bridge.GetAppMetaDataString("store"));
        // A key that the metadata lacks gives null, not an empty string.
        assertNull(Bridge.GetAppMetaDataString("absent"));
        assertEquals(Locale.getDefault().toString(), Bridge.GetLocale());
        // ANDROID_ID is written into the secure settings first, so GetAndroidID has a known value
        // to return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
        assertEquals("5f3a9c", Bridge.GetAndroidID());
        assertEquals(activity.getExternalCacheDir().getPath(), Bridge.GetExternalCacheDir());
        Bridge.Log("Game", "level 3 loaded");
        // Bridge.Log writes under the tag it is given, and ShadowLog keeps the entries in order,
        // so get(0) is this line.
        assertEquals("level 3 loaded", ShadowLog.getLogsForTag("Game").get(0).msg);
    }

    @Test
    public void withoutAnActivityTheFactsFallBack()
    {
        // With no current activity, each getter returns its fallback: "noversion" for both version
        // strings, "NONE" for the locale, an empty id and a null cache path.
        UnityPlayer.currentActivity = null;
        assertEquals("noversion", Bridge.GetBundleVersion());
        assertEquals("noversion", Bridge.GetBundleVersionCode());
        assertEquals("NONE", Bridge.GetLocale());
        assertEquals("", Bridge.GetAndroidID());
        assertNull(Bridge.GetExternalCacheDir());
    }

    @Test
    public void resizeRewritesTheFileAsJpegWithTheImageTopLeft() throws Exception
    {
        ZindagiActivity activity = UnityHost.launch();
        File file = new File(activity.getCacheDir(), "shot.png");
        // A 100x50 white image gives a 2:1 aspect ratio, which cannot fill a square target.
        Bitmap source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(file);
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // With the aspect ratio kept, the scale is min(40/100, 40/50) = 0.4, so the image becomes
        // 40x20 at the top-left of a 40x40 canvas. Rows 0 to 19 are white and the rest stays dark,
        // as the two pixel checks below expect.
        Bridge.ResizeImageMaintainAspectRatio(file.getPath(), 40, 40);
        // No write-only handle, as a FileOutputStream opens, is left on the file (Robolectric's
        // decodeFile leaves read-write ones).
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            // Each entry in /proc/self/fd links to an open file, and resolving it to its canonical
            // path picks out only the handles on this image.
            if (file.getCanonicalPath().equals(fd.getCanonicalPath()))
            {
                // fdinfo lists the handle's open flags in octal.
                Matcher flags = Pattern.compile("flags:\\s*([0-7]+)").matcher(
                        new String(Files.readAllBytes(new File("/proc/self/fdinfo", fd.getName()).toPath()), "UTF-8"));
                assertTrue(flags.find());
                // Parsing base 8 and masking with 3 gives the access mode (0 read-only, 1
                // write-only, 2 read-write), so 1 would mean an output stream was left open.
                assertNotEquals(1, Integer.parseInt(flags.group(1), 8) & 3);
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the bounds reads the header, so outMimeType gives the format even though
        // the file still has its .png name.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        Bitmap result = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, result.getWidth());
        assertEquals(40, result.getHeight());
        assertTrue(Color.red(result.getPixel(20, 5)) > 200);
        // Row 35 lies below the 20 scaled rows, so it keeps the dark background.
        assertTrue(Color.red(result.getPixel(20, 35)) < 50);
    }

    @Test
    public void resizeOfAMissingFileWritesNothing()
    {
        ZindagiActivity activity = UnityHost.launch();
        File missing = new File(activity.getCacheDir(), "missing.png");
        Bridge.ResizeImageMaintainAspectRatio(missing.getPath(), 10, 10);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EvriTor");
        // A file that cannot be decoded only logs under "EvriTor". The last entry is read because
        // other entries can come before it under that tag.
        assertEquals("Unable to decode file: " + missing.getPath(), logs.get(logs.size() - 1).msg);
    }

    @Test
    public void mediaScanIsBroadcastForTheFile()
    {
        ZindagiActivity activity = UnityHost.launch();
        // The call returns null and broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file Uri
        // built from the path.
        assertNull(Bridge.RunDummyMediaScannerIntent("/sdcard/shot.jpg"));
        Intent scan = shadowOf((Application) activity.getApplicationContext()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/shot.jpg")), scan.getData());
    }

    @Test
    public void headsetStateFollowsPlugBroadcastsWhileListening()
    {
        ZindagiActivity activity = UnityHost.launch();
        Bridge.StartAudioListener();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Idling the main looper through unityMessages delivers the broadcast before the state is
        // read. A state of 1 means plugged.
        UnityHost.unityMessages();
        assertEquals(1, Bridge.GetCurrentAudioState());

        Bridge.StopAudioListener();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        UnityHost.unityMessages();
        // After StopAudioListener the unplug broadcast is no longer seen, so the last value, 1, is
        // kept rather than reset to 0.
        assertEquals(1, Bridge.GetCurrentAudioState());
    }

    @Test
    public void keepAliveServiceRunsInTheForegroundUntilStopped() throws Exception
    {
        ZindagiActivity activity = UnityHost.launch();
        Application app = activity.getApplication();
        // The channel flag is cleared and one entry is scheduled, so a channel exists in this
        // test's fresh notification manager before the keep-alive notification is checked.
        NotificationsTest.startAsANewProcess();
        Notifications.scheduleNotifications(new long[] {60}, new String[] {"Later"}, new String[] {"Soon"}, null, null,
                "notification_icon", "notification_icon", 13);
        Bridge.StartKeepAliveService("Playing", "Tap to return", "notification_icon", "notification_icon");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());

        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        // The foreground notification may appear after startCommand returns, so the test polls for
        // up to five seconds (100 tries of 50 ms).
        for (int i = 0; i < 100 && shadow.getLastForegroundNotification() == null; i++)
        {
            Thread.sleep(50);
        }
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to return", notification.extras.getString(Notification.EXTRA_TEXT));
        // The keep-alive notification is expected under the fixed ID 8657.
        assertEquals(8657, shadow.getLastForegroundNotificationId());
        // FLAG_NO_CLEAR stops the user from clearing the notification while the service runs.
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later a notification shows only on a channel that exists, so its
        // channel is looked up.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        Bridge.StopKeepAliveService();
        // The stop request must name the same service that the start request named.
        assertEquals(started, shadowOf(app).getNextStoppedService());
    }
}
