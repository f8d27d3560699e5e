/*
 * Walks through one run of the app with printed steps. It launches the activity from the manifest
 * and reads version and locale through Bridge. It then schedules two notifications, fires both
 * alarms by hand, answers a camera permission request and reports low memory. Finally it prints
 * every message that reached Unity. It asserts nothing, and each output line starts with the class
 * name.
 */
package com.galtevio.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evritor.AlarmReceiver;
import com.evritor.Bridge;
import com.evritor.Notifications;
import com.evritor.PermissionsManager;
import com.evritor.ZindagiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

/**
 * The start: Android (Robolectric) launches the app from its manifest, and this class does Unity's
 * part, calling entry points as the game's C# does and printing what comes back.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run()
    {
        // Same launch as UnityHost.launch: the activity is created, started and resumed.
        ZindagiActivity activity = Robolectric.buildActivity(ZindagiActivity.class).setup().get();
        print("started " + activity.getApplication().getClass().getSimpleName() + ", " + activity.getClass().getSimpleName());
        print("Bridge.GetBundleVersion() = " + Bridge.GetBundleVersion());
        print("Bridge.GetBundleVersionCode() = " + Bridge.GetBundleVersionCode());
        print("Bridge.GetLocale() = " + Bridge.GetLocale());

        // Two entries, 60 and 120 seconds ahead. The second title holds a numeric reference that
        // is decoded when posted.
        int code = Notifications.scheduleNotifications(new long[] {60, 120},
                new String[] {"Energy full", "Daily bonus &#9733;"},
                new String[] {"Come back and play", "Your bonus is waiting"},
                null, new String[] {"energy", "bonus"}, "notification_icon", "notification_icon", 7);
        print("Notifications.scheduleNotifications(2 entries) = " + code);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Trigger time minus now, in whole seconds. Integer division truncates, so the first
        // offset may print as 59.
        print("alarm set for +" + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int entry = 1; entry <= 2; entry++)
        {
            // After the first pass the earliest alarm is the one chained for entry 2.
            Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
            print("alarm fired for entry " + fired.getIntExtra("count", -1));
            new AlarmReceiver().onReceive(activity, fired);
            // Both entries share request code 7, so the second notification replaces the first
            // under the same ID.
            Notification n = shadowOf(manager).getNotification(7);
            CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            print("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + (lines == null ? n.extras.getCharSequence(Notification.EXTRA_TEXT) : "inbox " + Arrays.toString(lines)));
        }

        PermissionsManager.RequestAndroidPermission("android.permission.CAMERA", 3);
        print("PermissionsManager.RequestAndroidPermission(CAMERA, 3); the user allows it");
        // The grant goes to the activity as the system would send it. Any message it or the
        // low-memory call sends to Unity is collected below.
        activity.onRequestPermissionsResult(3, new String[] {"android.permission.CAMERA"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onLowMemory();
        print("Android reports low memory");
        // unityMessages idles the main looper first and returns everything not yet read.
        for (String message : UnityHost.unityMessages())
        {
            print("to Unity: " + message);
        }
    }

    private static void print(String line)
    {
        System.out.println("[UnityHostExample] " + line);
    }
}
