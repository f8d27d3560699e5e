/*
 * Turns a received GCM intent into a status-bar notification. onHandleIntent passes the intent to
 * handleNotification, which acts only on regular messages, then releases the wake lock taken by
 * MeldelixGcmBroadcastReceiver. showPushnotification parses the "payload" extra as JSON and copies
 * the keys of its nested "android" object over the top level. It then posts a notification whose
 * tap opens MeldelixUnityActivity with the merged JSON in the "gcm" extra. Nothing is shown until
 * MeldelixGCMManager has set the static currentContext, which all resource lookups use.
 */
package com.meldelix.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class MeldelixGCMIntentService extends IntentService {
	private static final String TAG = "MeldelixGCMIntentService";
	/**
	 * Set by MeldelixGCMManager._RegisterForGCM to the application context; while it is null,
	 * showPushnotification only logs an error.
	 */
	public static Context currentContext = null;
	
	public MeldelixGCMIntentService() {
        super("MeldelixGCMIntentService");
    }

    /**
     * Instance fields kept across the intents this service instance handles; json is assigned only
     * when the payload parses.
     */
    private NotificationManager mNotificationManager = null;
    private JSONObject json = null;
    public static final String BUNDLE_KEY_PAYLOAD = "payload";

    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";

    @Override
    protected void onHandleIntent(Intent intent) {
        handleNotification(intent);
        Log.v(TAG,"*******onHandleIntent called");
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        //MeldelixGcmBroadcastReceiver created the wakefullintent to handle the intents
        // since the service may be created. Hence we have to let the receiver know afte we have finished
        //handling the intent
        MeldelixGcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    private void handleNotification(Intent intent) {
    	Bundle extras = intent.getExtras();
        Log.v(TAG,"Bundle keys " +Arrays.toString(extras.keySet().toArray()));
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             * */
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors and server-side deletions are only logged; message types not named
                // here are ignored.
                Log.d(TAG,"Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG,"Deleted messages on server: " +
                        extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG,"Received: " + extras.toString());
                showPushnotification(extras);
            }
        }
    }
    
    private void showPushnotification(Bundle bundle){
        // Both a "payload" extra and a set currentContext are needed; the else branch logs which
        // one is missing, checking the context first.
        if (bundle.containsKey(BUNDLE_KEY_PAYLOAD) && currentContext != null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Log.i(TAG, "PN bundle contains payload");

            try {
                json = new JSONObject(bundle.getString(BUNDLE_KEY_PAYLOAD));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json != null)
            {
                Log.i(TAG, "Payload JSON successfully parsed");

                JSONObject androidJson = null;

                try
                {
                    // A missing or non-object "android" key leaves androidJson null; the title is
                    // still worked out below, but no notification is posted.
                    androidJson = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }


                // The title comes from the top-level "title" key, read before the android keys are
                // merged in, so a "title" inside "android" does not change it. Failing that it
                // uses the pushNotifTitle string resource (getIdentifier gives 0 when absent),
                // then a fixed text.
                String title;
                try {
                    if (json.has(PAYLOAD_JSON_KEY_TITLE)) {
                        title = json.getString(PAYLOAD_JSON_KEY_TITLE);
                    } else {
                        Resources res = currentContext.getResources();
                        int defaultTitleId = res.getIdentifier("pushNotifTitle", "string", currentContext.getPackageName());

                        if (defaultTitleId != 0) {
                            title = res.getString(defaultTitleId);
                        } else {
                            title = "You got a new message!";
                        }
                    }
                } catch (Exception e) {
                    title = "You got a new message!";
                    e.printStackTrace();
                }

                //If the payload contains a JSON object for Android, we special case it
                //by erasing and overwriting using "android" key
                if (androidJson != null)
                {
                    Log.i(TAG, "Android part of the payload JSON successfully parsed");

                    // Example: {"title":"Hi","android":{"alert":"Go","ud":"x"}} becomes
                    // {"title":"Hi","alert":"Go","ud":"x"}; a key present in both takes the
                    // android value.
                    json.remove(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
                    //overwrite all the json key value pairs with net new ones
                    Iterator<String> oKeys = androidJson.keys();
                    while (oKeys.hasNext() )
                    {
                        String sKey = oKeys.next();
                        Object oValue = androidJson.opt(sKey);
                        try {
                            json.putOpt(sKey, oValue);
                        } catch (Exception e) {
                        }
                    }

                    // optString returns an empty string when "alert" is absent, so the
                    // notification then has no body text.
                    String message = androidJson.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);
                    // Yields 0 when the app has no drawable named notification_icon.
                    int smallIconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());

                    Log.i(TAG, "SmallIconId: " + smallIconId);

                    Intent newIntent = new Intent(this, MeldelixUnityActivity.class);
                    newIntent.putExtra("gcm", json.toString());
                    // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one
                    // PendingIntent and overwrite its "gcm" extra with the latest merged payload.
                    PendingIntent contentIntent = PendingIntent.getActivity(currentContext, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        Notification.Builder mBuilder;
                        // On API 26+ the notification goes to channel "CK-Notifs", created by
                        // MeldelixGCMManager, and its sound comes from that channel; the pre-O
                        // branch asks for the default sound directly.
                        mBuilder = new Notification.Builder(this,"CK-Notifs").setSmallIcon(smallIconId)
                        .setContentTitle(title)
                        .setAutoCancel(true)

                                .setContentText(message);

                        mBuilder.setContentIntent(contentIntent);
                        // The fixed ID 1 makes each new push replace the one already shown instead
                        // of adding another.
                        mNotificationManager.notify(1, mBuilder.build());
                    }else {
                        //Handled Push notification
                        NotificationCompat.Builder mBuilder;
                        mBuilder = new NotificationCompat.Builder(this).setSmallIcon(smallIconId)
                                .setContentTitle(title)
                                .setAutoCancel(true)

                                .setContentText(message).setDefaults(Notification.DEFAULT_SOUND);

                        mBuilder.setContentIntent(contentIntent);
                        mNotificationManager.notify(1, mBuilder.build());
                    }

                }
            }
        }
        else
        {
            if(currentContext == null)
            {
                Log.e(TAG, "CurrentContext cannot be null inside the zyngagcmintentservice");
            }

            else if (!bundle.containsKey(BUNDLE_KEY_PAYLOAD))
            {
                Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
            }
        }

    }
}
