/*
 * Schedules one alarm-driven broadcast to AlarmReceiver carrying a batch of notification texts. It
 * also cancels such an alarm together with any shown notification of the same ID, and keeps
 * notification data from a launch intent until it is read once. The request code ties scheduling
 * and cancelling together: scheduleNotifications uses it for the PendingIntent and returns it, and
 * cancelNotification rebuilds the same PendingIntent from it. The Android O channel "CK-Notifs-LN"
 * is registered lazily on the first scheduling call, guarded by a static flag.
 */
package com.evritor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Notifications {

    static final public String NOTIFICATION_DATA_KEY = "NOTIFICATION_DATA_KEY";

    private static final String TAG = "Notifications";
    private static String notificationData = null;
    /**
     * Set after the first channel-creation call so later scheduling calls in the same process skip
     * it; it is set even below API 26, where creation does nothing.
     */
    private static boolean createdNotificationChannel = false;
    @TargetApi(Build.VERSION_CODES.O)
    static public int scheduleNotifications(long[] fireTimes, String[] titles, String[] bodies, String[] badges, String[]data, String smallIcon, String largeIcon, int requestCode)
    {
		if(createdNotificationChannel == false) {
			createNotificationChannel(UnityPlayer.currentActivity);
			createdNotificationChannel = true;
		}

        try {
            // Validation runs after channel creation, so an invalid call still registers the
            // channel before returning -1.
            if (AreParametersValid(fireTimes, titles, bodies, badges, data) == false)
                return -1;

            // fireTimes are offsets in seconds; each becomes an absolute wall-clock time in
            // milliseconds, e.g. offsets {60, 300} at currentTime T become {T+60000, T+300000},
            // passed on in the "fireTimes" extra.
            long[] pFireTimes = new long[fireTimes.length];
            long currentTime = System.currentTimeMillis();
            for (int i = 0; i < fireTimes.length; i++) {
                pFireTimes[i] = (fireTimes[i] * 1000) + currentTime;
            }

            Context context = UnityPlayer.currentActivity;
            Intent intent = new Intent(context, AlarmReceiver.class);

            intent.putExtra("titles", titles);

            intent.putExtra("subtitles", bodies);

            intent.putExtra("tickerText", badges);

            intent.putExtra("data", data);
            intent.putExtra("fireTimes", pFireTimes);
            intent.putExtra("smallIcon", smallIcon);
            intent.putExtra("largeIcon", largeIcon);
            intent.putExtra("requestCode", requestCode);

            String launchClass = UnityPlayer.currentActivity.getClass().getName();
            intent.putExtra("launchClass", launchClass);
            intent.putExtra("count", 1);

            // PendingIntents for the same receiver and request code match regardless of extras, so
            // a second call with the same requestCode rewrites the existing one's extras, and
            // set() on it replaces the earlier alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Get the AlarmManager service
            AlarmManager am = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
            // Only the first offset is armed, from a fresh clock read; RTC does not wake a
            // sleeping device. An empty fireTimes array passes validation but throws on index 0
            // here, so the method returns -1.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + (fireTimes[0] * 1000), sender);
            return requestCode;
        }
        catch(Exception e)
        {
        }
        return -1;
    }

    /**
     * titles and bodies must be non-null and exactly as long as fireTimes; badges and data may be
     * null but otherwise need that length too. E.g. three fire times with two titles is rejected.
     */
    static private boolean AreParametersValid(long[] fireTimes, String[] titles, String[] bodies, String[] badges, String[] data)
    {
        if(fireTimes == null)
            return false;

        int expectedLength = fireTimes.length;
        return ((titles != null) && (titles.length == expectedLength) &&
                (bodies != null) && (bodies.length == expectedLength) &&
                ((badges == null) || (badges.length == expectedLength)) &&
                ((data == null) || (data.length == expectedLength))
        );
    }

    /**
     * Each step has its own try, so a failure removing the shown notification does not stop the
     * alarm cancel; the one identifier serves as notification ID and as scheduling request code.
     */
    static public void cancelNotification(int notificationIdentifier)
    {
        try
        {
            NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notificationIdentifier);
        }
        catch(Exception e)
        {
        }

        try
        {
            Intent intent = new Intent(UnityPlayer.currentActivity, AlarmReceiver.class);

            // Same receiver class and request code as in scheduleNotifications, so this matches
            // the scheduled PendingIntent without its extras.
            PendingIntent sender = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notificationIdentifier, intent,PendingIntent.FLAG_UPDATE_CURRENT);

            // Get the AlarmManager service
            AlarmManager am = (AlarmManager)(UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE));
            am.cancel(sender);
        }
        catch(Exception e)
        {
        }
    }
	
    static public void checkNotificationLaunch(Intent intent)
    {
        // Cleared first so a launch without the extra leaves no stale data from an earlier launch.
        notificationData = null;
        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                notificationData = extras.getString(NOTIFICATION_DATA_KEY);
            }
        }
    }

    @SuppressLint("NewApi")
    static public String getAndClearNotificationData()
    {
        // Returns the stored data once; later calls get null until checkNotificationLaunch stores
        // new data.
        String ret = notificationData;
        notificationData = null;
        return ret;
    }

    static private void createNotificationChannel(Context context) {
        Log.d(TAG,"******Calling createNotificationChannel LN");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG,"******Creating notification channel LN");
	        // Create the NotificationChannel, but only on API 26+ because
	        // the NotificationChannel class is new and not in the support library
			CharSequence name = context.getResources().getString(R.string.channel_name);
	        String description = context.getResources().getString(R.string.channel_description);
	        int importance = NotificationManager.IMPORTANCE_DEFAULT;
	        // This ID must equal the channel KeepAliveService posts to; the sound is attached here
	        // because on API 26+ sound is a channel setting.
	        NotificationChannel channel = new NotificationChannel("CK-Notifs-LN", name, importance);
	        channel.setDescription(description);
	        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
	        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
	        
	        // Register the channel with the system; you can't change the importance
	        // or other notification behaviors after this
	        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
	        notificationManager.createNotificationChannel(channel);
		}
    }
}
