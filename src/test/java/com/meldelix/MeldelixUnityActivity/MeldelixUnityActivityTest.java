/*
 * Robolectric tests of the Unity host activity and its helpers: startup hooks, reflective hook
 * calls, launch data from intents, memory and lifecycle messages, immersive flags, the blocking
 * modal dialog and the routing of billing results. logs gathers what an object logged under its
 * own class name, in order, so a test can compare hook outcomes as a list. answer runs ModalWindow
 * on a separate thread, as the game would. It then finds the dialog from the test thread, clicks a
 * button and returns the number the blocked call gave back.
 */
package com.meldelix.MeldelixUnityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evritor.ZindagiActivity;
import com.galtevio.test.UnityHost;
import com.meldelix.core.errorhandling.ModalWindow;
import com.meldelix.economy.MeldelixEconomy;
import com.meldelix.economy.unity.MeldelixEconomyActivity;
import com.meldelix.payments.GooglePlayBillingService;
import com.meldelix.payments.InAppPurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest
{
    /**
     * Returns an empty list when nothing was logged under that tag.
     */
    private static List<String> logs(Object caller)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(caller.getClass().getName()))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startRunsTheApplicationHooks()
    {
        ZindagiActivity activity = UnityHost.launch();
        // Launching runs the application's configured hooks; the installDex log line shows that
        // hook was reached.
        assertTrue(logs(activity.getApplication()).contains("com.helpshift.supportCampaigns.UnityAPIDelegate:installDex"));
    }

    @Test
    public void hookEntriesAreInvokedOrTheirFaultLogged()
    {
        ZindagiActivity activity = UnityHost.launch();
        // Entries are class:method with optional parameter type names. The expected log maps to
        // the entries like this: valid entries log class:method, and the unknown class logs only
        // its name. The entry whose parameter type isn't assignable from the activity logs that
        // reason and then class:method, while the entry without a colon logs nothing.
        MeldelixUnityUtils.invokeConfigs(activity, new String[] {
                "com.meldelix.economy.MeldelixEconomy:registerForGooglePlay:android.content.Context",
                "com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity:GetAndClearLocalNotification",
                "no.such.Hook:run",
                "com.evritor.Notifications:checkNotificationLaunch:android.content.Intent",
                "without-a-colon"});
        assertEquals(Arrays.asList(
                "com.meldelix.economy.MeldelixEconomy:registerForGooglePlay",
                "com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity:GetAndClearLocalNotification",
                "no.such.Hook",
                "param android.content.Intent isn't assignable from com.evritor.ZindagiActivity",
                "com.evritor.Notifications:checkNotificationLaunch"), logs(activity));

        assertTrue(MeldelixUnityUtils.isClass(activity, "com.evritor.Bridge"));
        assertFalse(MeldelixUnityUtils.isClass(activity, "no.such.Hook"));
        assertFalse(MeldelixUnityUtils.isKindle());
        // isKindle goes by the manufacturer, so setting "Amazon" turns it true.
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(MeldelixUnityUtils.isKindle());
    }

    @Test
    public void launchDataIsReadOnceFromTheStartAndFromNewIntents()
    {
        // One launch intent carries all three kinds of launch data: a local notification key, a
        // gcm push JSON and a data URI.
        Intent launch = new Intent().putExtra("NOTIFICATION_DATA_KEY", "local-1").putExtra("gcm", "{\"ud\":\"1\"}")
                .setData(Uri.parse("galtevio://open?gift=1"));
        ZindagiActivity activity = Robolectric.buildActivity(ZindagiActivity.class, launch).setup().get();
        assertEquals("local-1", MeldelixUnityActivity.GetAndClearLocalNotification());
        assertNull(MeldelixUnityActivity.GetAndClearLocalNotification());
        assertEquals("{\"ud\":\"1\"}", MeldelixUnityActivity.GetAndClearPushNotification());
        assertNull(MeldelixUnityActivity.GetAndClearPushNotification());
        // The URI goes to shared preferences under ReceiveLaunchData, while the two notification
        // values are held for one read each.
        assertEquals("galtevio://open?gift=1", activity.getSharedPreferences("com.galtevio.test", 0).getString("ReceiveLaunchData", null));

        // onNewIntent replaces each value just as the start did.
        activity.onNewIntent(new Intent().putExtra("NOTIFICATION_DATA_KEY", "local-2").putExtra("gcm", "{\"ud\":\"2\"}")
                .setData(Uri.parse("galtevio://open?gift=2")));
        assertEquals("local-2", MeldelixUnityActivity.GetAndClearLocalNotification());
        assertEquals("{\"ud\":\"2\"}", MeldelixUnityActivity.GetAndClearPushNotification());
        assertEquals("galtevio://open?gift=2", activity.getSharedPreferences("com.galtevio.test", 0).getString("ReceiveLaunchData", null));
        // An ACTION_VIEW intent with only a URI still updates the stored launch data.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("galtevio://open?gift=3")));
        assertEquals("galtevio://open?gift=3", activity.getSharedPreferences("com.galtevio.test", 0).getString("ReceiveLaunchData", null));
        assertSame(activity, ZindagiActivity.GetInstance());
    }

    @Test
    public void lowMemoryBackAndResultsAndImmersiveFlags()
    {
        ZindagiActivity activity = UnityHost.launch();
        // onLowMemory and onTrimMemory(20) each forward the same memory warning, giving two
        // messages.
        activity.onLowMemory();
        activity.onTrimMemory(20);
        assertEquals(Arrays.asList("GameManager.appDidReceiveMemoryWarning: low memory",
                "GameManager.appDidReceiveMemoryWarning: low memory"), UnityHost.unityMessages());

        activity.onBackPressed();
        // Back doesn't finish the activity.
        assertFalse(activity.isFinishing());

        final List<Integer> results = new ArrayList<Integer>();
        // Registered listeners receive each activity result; here request code 77 arrives once.
        MeldelixUnityActivity.registerListener(new MeldelixUnityActivity.Listener()
        {
            public void onNotify(int requestCode, int resultCode, Intent data, MeldelixUnityActivity caller)
            {
                results.add(requestCode);
            }
        });
        shadowOf(activity).callOnActivityResult(77, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(77), results);

        // The player view is the first child of the content frame.
        View player = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The visibility flags are set at launch, and the test clears them to 0 before each
        // trigger to show that focus gain and a volume key each set them back to 5894.
        assertEquals(5894, player.getSystemUiVisibility());
        player.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(5894, player.getSystemUiVisibility());
        player.setSystemUiVisibility(0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(5894, player.getSystemUiVisibility());
    }

    private int answer(final ModalWindow window, int button) throws Exception
    {
        // -9 matches no button's return value, so a call that never returns fails the assertion
        // instead of passing by accident.
        final int[] result = {-9};
        // UnityModalView blocks until a button is clicked, so it must run off the main looper
        // thread that the test drives.
        Thread unity = new Thread(new Runnable()
        {
            public void run()
            {
                result[0] = window.UnityModalView("Connection lost", "Try again?", "Later", "Quit", "Retry");
            }
        });
        unity.start();
        AlertDialog dialog = null;
        // Polls up to 100 times, 20 ms apart (about 2 s), idling the main looper each time so the
        // dialog posted from the other thread gets shown.
        for (int i = 0; i < 100 && (dialog == null || !dialog.isShowing()); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(button).performClick();
        // Idling runs the click handler, which releases the blocked thread; join waits up to 5 s
        // for its result.
        shadowOf(Looper.getMainLooper()).idle();
        unity.join(5000);
        // Resetting leaves no latest dialog, so the next call's polling picks up only its own
        // dialog.
        ShadowAlertDialog.reset();
        return result[0];
    }

    @Test
    public void modalWindowAnswersTheClickedButton() throws Exception
    {
        UnityHost.launch();
        ModalWindow window = new ModalWindow();
        // The positive button (Retry) returns 2 and the neutral one returns 0.
        assertEquals(2, answer(window, AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, answer(window, AlertDialog.BUTTON_NEUTRAL));
    }

    @Test
    public void billingResultsArePassedToTheCurrentService() throws Exception
    {
        UnityHost.launch();
        // Creating the service makes it the one that activity results are handed to.
        new GooglePlayBillingService("IAPManager", "");
        // handleActivityResult claims only the purchase request code 19810610; code 1 returns
        // false.
        assertFalse(MeldelixEconomy.handleActivityResult(1, Activity.RESULT_OK, new Intent()));
        assertTrue(MeldelixEconomy.handleActivityResult(19810610, Activity.RESULT_CANCELED, new Intent()));
        Intent cancelled = new Intent().putExtra("RESPONSE_CODE", 1);
        // Both activities forward the same result, so with the direct call above there are three
        // messages, and the last carries RESPONSE_CODE 1 from the intent.
        shadowOf(Robolectric.buildActivity(MeldelixEconomyActivity.class).setup().get())
                .callOnActivityResult(19810610, Activity.RESULT_CANCELED, cancelled);
        shadowOf(Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get())
                .callOnActivityResult(19810610, Activity.RESULT_CANCELED, cancelled);
        List<String> messages = UnityHost.unityMessages();
        assertEquals(3, messages.size());
        assertEquals(1, UnityHost.json(messages.get(2)).getInt("RESPONSE_CODE"));
    }
}
