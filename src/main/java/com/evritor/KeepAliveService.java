/*
 * Shows a persistent foreground notification built from the title, text and icon names carried in
 * the start intent. It then holds the IntentService worker thread in an endless sleep loop, so
 * onHandleIntent never returns and the service stays in the foreground. createNotification uses
 * the platform builder on channel "CK-Notifs-LN" (the channel Notifications registers) on Android
 * O and later, and the support-library builder before that. It resolves both icons by drawable
 * name through getDrawableAssetID and getLargeIcon. Every context lookup goes through
 * UnityPlayer.currentActivity, so a Unity activity must exist when the intent is handled.
 */
package com.evritor;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

/**
 * An {@link IntentService} subclass that keeps a foreground notification alive
 * on a separate handler thread.
 */
public class KeepAliveService extends IntentService {

    private static final String TAG = "KeepAliveService";



    /**
     * Intent extra keys under which a caller passes the notification strings; each is read with
     * getStringExtra, so an absent key yields null.
     */
    public static String NOTIFICATION_TITLE_KEY = "NOTIFICATION_TITLE_KEY";
    public static String NOTIFICATION_TEXT_KEY = "NOTIFICATION_TEXT_KEY";
    public static String NOTIFICATION_SMALL_ICON_KEY= "NOTIFICATION_SMALL_ICON_KEY";
    public static String NOTIFICATION_LARGE_ICON_KEY= "NOTIFICATION_LARGE_ICON_KEY";

    public KeepAliveService() {
        super("KeepAliveService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String title = intent.getStringExtra(NOTIFICATION_TITLE_KEY);
        String text  = intent.getStringExtra(NOTIFICATION_TEXT_KEY);
        String smallIcon  = intent.getStringExtra(NOTIFICATION_SMALL_ICON_KEY);
        String largeIcon  = intent.getStringExtra(NOTIFICATION_LARGE_ICON_KEY);

        Notification notification = createNotification(title,text,smallIcon,largeIcon);
        // The fixed ID 8657 names this foreground notification; the call has to come before the
        // loop, since nothing after the loop is ever reached.
        startForeground(8657,notification);
        // Keep the service running in the foreground
        while (true) {
            // Interrupts are caught and dropped, so nothing inside this method ends the loop; each
            // pass just sleeps another 300 ms.
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
            }
        }
    }


    /**
     * Both branches set the same fields and differ only in builder type; the icon helpers are
     * called once for the test and again for the value.
     */
    private Notification createNotification(String title ,String text , String smallIcon, String largeIcon){

        Notification notif = null;
        // The platform builder with a channel ID is used from API 26 on; older releases use
        // NotificationCompat, which takes no channel here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Notification.Builder builder  = new Notification.Builder(UnityPlayer.currentActivity,"CK-Notifs-LN");
            // The content intent wraps an empty Intent with request code 0; FLAG_UPDATE_CURRENT
            // reuses a matching existing PendingIntent and replaces its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, new Intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            builder.setContentTitle(title);
            builder.setContentText(text);
            // A result of 0 (no such drawable) or -1 (the lookup threw) leaves the small icon unset.
            if(getDrawableAssetID(UnityPlayer.currentActivity, smallIcon) > 0){
                builder.setSmallIcon(getDrawableAssetID(UnityPlayer.currentActivity, smallIcon));
            }
            // getLargeIcon yields null when the lookup or decoding fails, and the large icon is
            // then left unset.
            if(getLargeIcon(UnityPlayer.currentActivity, largeIcon) != null){
                builder.setLargeIcon(getLargeIcon(UnityPlayer.currentActivity, largeIcon));
            }
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            notif = builder.build();
            // The flag is OR-ed into the built Notification, so it survives build(); it keeps the
            // entry from a clear-all, while setAutoCancel(true) still removes it on tap.
            notif.flags |= Notification.FLAG_NO_CLEAR;
        }else{
            NotificationCompat.Builder builder  = new NotificationCompat.Builder(UnityPlayer.currentActivity);
            PendingIntent contentIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, new Intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            builder.setContentTitle(title);
            builder.setContentText(text);
            if(getDrawableAssetID(UnityPlayer.currentActivity, smallIcon) > 0){
                builder.setSmallIcon(getDrawableAssetID(UnityPlayer.currentActivity, smallIcon));
            }
            if(getLargeIcon(UnityPlayer.currentActivity, largeIcon) != null){
                builder.setLargeIcon(getLargeIcon(UnityPlayer.currentActivity, largeIcon));
            }

            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            notif = builder.build();
            notif.flags |= Notification.FLAG_NO_CLEAR;
        }

        return notif;

    }

    /**
     * getIdentifier gives 0 when no drawable of that name exists in the app package; -1 is
     * returned only if the lookup itself throws.
     */
    private static int getDrawableAssetID(Context context, String iconName) {
        int resourceID = -1;
        try {
            resourceID = context.getResources().getIdentifier(iconName, "drawable",
                    context.getPackageName());
        }catch (Exception e){ }
        return resourceID;
    }

    private static Bitmap getLargeIcon(Context context, String iconName)
    {
        try
        {
            // Only -1 is rejected here; an ID of 0 still reaches decodeResource, and any exception
            // thrown while decoding is caught and turned into null.
            int resourceID = getDrawableAssetID(context, iconName);
            if (resourceID >= 0)
            {
                return BitmapFactory.decodeResource(context.getResources(), resourceID);
            }
        }
        catch(Exception e)
        {

        }
        return null;
    }
}
