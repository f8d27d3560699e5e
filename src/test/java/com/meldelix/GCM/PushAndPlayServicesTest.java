/*
 * Robolectric tests that drive push registration, push delivery and advertising-id lookups through
 * the host activity, and check the messages sent back to the game. Each test starts from an
 * activity launched by UnityHost. Play services are absent until installPlayServices is called, so
 * tests that need them install them first. The register helper issues one registration and returns
 * its single callback as JSON. The push helper hands an intent to the broadcast receiver, runs the
 * service it started by hand and returns the notification posted with id 1, or null.
 */
package com.meldelix.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evritor.Bridge;
import com.evritor.GooglePlayAdvertisingIdClient;
import com.evritor.ZindagiActivity;
import com.galtevio.test.UnityHost;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAndPlayServicesTest
{
    /**
     * Launched before each test and used as the context for registration, the receiver and
     * system-service lookups.
     */
    private ZindagiActivity activity;

    @Before
    public void launch()
    {
        activity = UnityHost.launch();
    }

    private JSONObject register(String senderId) throws Exception
    {
        // Registration answers asynchronously, so the helper waits for exactly one message; a
        // missing or extra message fails here instead of leaking into the next call.
        MeldelixGCMManager._RegisterForGCM(activity, senderId, "cb");
        List<String> messages = UnityHost.awaitUnityMessages(1);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("MeldelixUnityCallbacks.HandleCallbacks: "));
        // Callers read callbackKey, response.deviceToken or responseError from the returned body.
        return UnityHost.json(messages.get(0));
    }

    @Test
    public void registrationIsStoredAndAnsweredAgainFromTheStore() throws Exception
    {
        UnityHost.installPlayServices(activity.getApplication());
        JSONObject first = register("4711");
        assertEquals("cb", first.getString("callbackKey"));
        // The token starts with the sender id and a colon, e.g. "4711:...".
        String token = first.getJSONObject("response").getString("deviceToken");
        assertTrue(token.startsWith("4711:"));
        // A second registration must answer the same token, which shows the stored value is
        // returned instead of a new one.
        assertEquals(token, register("4711").getJSONObject("response").getString("deviceToken"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registration also creates the "CK-Notifs" channel that later pushes post to.
        assertEquals("Notifications", manager.getNotificationChannel("CK-Notifs").getName().toString());
    }

    @Test
    public void registrationIsRefusedWithoutPlayServicesOrSender() throws Exception
    {
        // Without Play services the request is refused before the sender id matters.
        assertEquals("You cannot register for GCM since the device is not supported",
                register("4711").getString("responseError"));
        UnityHost.installPlayServices(activity.getApplication());
        // With services present, an empty sender id is rejected as INVALID_SENDER.
        assertEquals("Error while registering for GCM: INVALID_SENDER", register("").getString("responseError"));
    }

    private Notification push(String payload)
    {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "4711");
        // A null payload leaves the extra out entirely, which pushWithoutTitleOrPayload uses for
        // its empty case.
        if (payload != null)
        {
            push.putExtra("payload", payload);
        }
        // The receiver doesn't show anything itself; it starts MeldelixGCMIntentService, which is
        // checked next.
        new MeldelixGcmBroadcastReceiver().onReceive(activity, push);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MeldelixGCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric doesn't run started services, so the test builds the service and calls
        // onHandleIntent with the very intent that was started.
        Robolectric.buildService(MeldelixGCMIntentService.class, started).create().get().onHandleIntent(started);
        ShadowNotificationManager manager = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // getNotification(1) returns null when nothing was posted.
        return manager.getNotification(1);
    }

    @Test
    public void pushShowsANotificationWhoseTapHandsThePayloadToTheGameOnce() throws Exception
    {
        UnityHost.installPlayServices(activity.getApplication());
        register("4711");
        // The payload has a top-level title and ud plus an android object with alert and its own
        // ud; the tap extra below shows the android fields merged onto the top level, the inner ud
        // "2" replacing the outer "1" and the android key removed.
        Notification shown = push("{\"title\":\"Raid\",\"ud\":\"1\",\"android\":{\"alert\":\"Your base is under attack\",\"ud\":\"2\"}}");
        assertEquals("Raid", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your base is under attack", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("CK-Notifs", shown.getChannelId());

        // The content intent is a PendingIntent; its saved intent is what a tap would start.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MeldelixUnityActivity.class.getName(), tap.getComponent().getClassName());
        JSONObject merged = new JSONObject(tap.getStringExtra("gcm"));
        assertEquals("2", merged.getString("ud"));
        assertEquals("Your base is under attack", merged.getString("alert"));
        assertFalse(merged.has("android"));

        // Starting the activity with the tap intent stores the gcm extra, so the first read
        // returns it and clears it, and the second read gets null.
        Robolectric.buildActivity(MeldelixUnityActivity.class, tap).setup();
        assertEquals(tap.getStringExtra("gcm"), MeldelixUnityActivity.GetAndClearPushNotification());
        assertNull(MeldelixUnityActivity.GetAndClearPushNotification());
    }

    @Test
    public void pushWithoutTitleOrPayload() throws Exception
    {
        UnityHost.installPlayServices(activity.getApplication());
        register("4711");
        // A push without a payload and a payload without an android part both post nothing.
        assertNull(push(null));
        assertNull(push("{\"title\":\"No android part\"}"));
        // An android part with no title gets the default title.
        assertEquals("You got a new message!", push("{\"android\":{\"alert\":\"Hi\"}}").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void advertisingIdIsKeptOnTheDeviceOrAnErrorAnswered() throws Exception
    {
        // Before installation the availability status is 1 and the id request answers a
        // SERVICE_MISSING error; after installation it is 0.
        assertEquals(1, Bridge.GetGooglePlayServicesAvailableStatus());
        GooglePlayAdvertisingIdClient.GetAdvertisingId();
        assertEquals("ZGooglePlayAdvertisingIdClient.OnGetAdvertisingId: {\"error\":\"SERVICE_MISSING\"}",
                UnityHost.awaitUnityMessages(1).get(0));

        UnityHost.installPlayServices(activity.getApplication());
        assertEquals(0, Bridge.GetGooglePlayServicesAvailableStatus());
        GooglePlayAdvertisingIdClient.GetAdvertisingId();
        JSONObject first = UnityHost.json(UnityHost.awaitUnityMessages(1).get(0));
        assertTrue(first.getBoolean("GooglePlayServicesAvailable"));
        assertFalse(first.getBoolean("IsLimitAdTrackingEnabled"));
        // A repeated request must answer the same AdvertisingId, so the id holds across calls.
        GooglePlayAdvertisingIdClient.GetAdvertisingId();
        assertEquals(first.getString("AdvertisingId"), UnityHost.json(UnityHost.awaitUnityMessages(1).get(0)).getString("AdvertisingId"));
    }
}
