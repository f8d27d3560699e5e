/*
 * Tests the Helpshift glue. The SDK dex asset is copied into the app's files, and copied again
 * only when the stored CRC differs. The tests also cover Helpshift pushes shown as notifications,
 * GCM events passed to Unity through HSGcmBroadcastReceiver and HSGcmIntentService, sender id
 * lookup, reinstall from kept settings and the SDK accessors. Each test launches the activity
 * first, and the dex file is already in place after that launch.
 */
package com.helpshift.supportCampaigns.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evritor.ZindagiActivity;
import com.galtevio.test.UnityHost;
import com.helpshift.Core;
import com.helpshift.dex.DexUtils;
import com.helpshift.dex.HelpshiftDexLoader;
import com.helpshift.support.HSStorage;
import com.helpshift.supportCampaigns.UnityAPIDelegate;
import com.helpshift.supportCampaigns.util.InstallUtil;
import com.helpshift.util.HelpshiftContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftTest
{
    private ZindagiActivity activity;
    private Application app;

    @Before
    public void launch()
    {
        activity = UnityHost.launch();
        app = activity.getApplication();
    }

    private Notification posted()
    {
        // Helpshift pushes are posted under Core.PUSH_NOTIFICATION_ID.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Core.PUSH_NOTIFICATION_ID);
    }

    @Test
    public void startCopiesTheDexAndLaterCallsCompareItsCrc() throws Exception
    {
        // The copied dex is read straight after launch, so launch has already copied it.
        File dex = new File(app.getFilesDir(), "helpshift_dexDir/classes2.dex");
        byte[] asset = Files.readAllBytes(dex.toPath());
        assertEquals("Placeholder", new String(asset, "UTF-8").substring(0, 11));
        long crc = DexUtils.getFileCRC(app.getAssets().open("helpshift/helpshift_classes.dex"));
        CRC32 expected = new CRC32();
        expected.update(asset);
        // The CRC32 of the copied bytes equals getFileCRC of the asset stream, so the copy is
        // exact and getFileCRC is a CRC32 over the whole stream.
        assertEquals(expected.getValue(), crc);

        // As after a load on a device, the CRC is stored: an unchanged asset is not copied again.
        DexUtils.getMultiDexPreferences(app).edit().putLong(DexUtils.KEY_DEX_CRC, crc).commit();
        FileOutputStream out = new FileOutputStream(dex);
        out.write("kept".getBytes("UTF-8"));
        out.close();
        UnityAPIDelegate.installDex(app);
        // With the stored CRC matching the asset, installDex skips the copy, so the overwritten
        // file keeps "kept". The check compares the stored CRC with the asset, not with the file
        // on disk.
        assertEquals("kept", new String(Files.readAllBytes(dex.toPath()), "UTF-8"));

        DexUtils.getMultiDexPreferences(app).edit().putLong(DexUtils.KEY_DEX_CRC, crc + 1).commit();
        UnityAPIDelegate.installDex(app);
        // A stored CRC that differs (crc + 1) makes installDex copy the asset again, restoring its
        // bytes.
        assertTrue(Arrays.equals(asset, Files.readAllBytes(dex.toPath())));
    }

    @Test
    public void helpshiftPushIsShownAndItsTapOpensTheGame() throws Exception
    {
        UnityAPIDelegate.handlePush(app, "");
        // An empty payload posts nothing.
        assertNull(posted());
        // A JSON payload with origin "helpshift" is shown, with its alert as the notification
        // text.
        UnityAPIDelegate.handlePush(app, "{\"origin\":\"helpshift\",\"alert\":\"An agent replied\",\"issue_id\":42}");
        Notification shown = posted();
        assertEquals("An agent replied", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens ZindagiActivity.
        assertEquals(ZindagiActivity.class.getName(), tap.getComponent().getClassName());
    }

    private List<String> deliver(Intent intent) throws Exception
    {
        new HSGcmBroadcastReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        // The receiver hands the intent to HSGcmIntentService. The test then runs that service and
        // waits for its one Unity message.
        assertEquals(HSGcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(HSGcmIntentService.class, started).create().startCommand(0, 1);
        return UnityHost.awaitUnityMessages(1);
    }

    private static Intent registration(String key, String value)
    {
        return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(key, value);
    }

    @Test
    public void gcmEventsAreToldToUnity() throws Exception
    {
        // Each registration extra maps to its own callback, which receives the extra's value:
        // registration_id to OnRegistered, unregistered to OnUnregistered, error to OnError.
        assertEquals(Arrays.asList("GCMReceiver.OnRegistered: tok1"), deliver(registration("registration_id", "tok1")));
        assertEquals(Arrays.asList("GCMReceiver.OnUnregistered: tok1"), deliver(registration("unregistered", "tok1")));
        assertEquals(Arrays.asList("GCMReceiver.OnError: ACCOUNT_MISSING"), deliver(registration("error", "ACCOUNT_MISSING")));
        // A RECEIVE with message_type "deleted_messages" reports total_deleted through
        // OnDeleteMessages.
        assertEquals(Arrays.asList("GCMReceiver.OnDeleteMessages: 3"), deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3")));
        List<String> message = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Hello"));
        // Any other RECEIVE goes to OnMessage as the Bundle's text, which includes each extra,
        // such as alert=Hello.
        assertTrue(message.get(0), message.get(0).startsWith("GCMReceiver.OnMessage: Bundle["));
        assertTrue(message.get(0).contains("alert=Hello"));

        new HSStorage(app).put("gcmSenderId", "4711");
        // With a sender id stored, a SERVICE_NOT_AVAILABLE error leads to OnRegistered with a
        // value beginning "4711:", not to OnError.
        assertTrue(deliver(registration("error", "SERVICE_NOT_AVAILABLE")).get(0).startsWith("GCMReceiver.OnRegistered: 4711:"));
    }

    @Test
    public void helpshiftGcmPushIsShown() throws Exception
    {
        new HSGcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("origin", "helpshift").putExtra("alert", "Issue resolved"));
        // The service handles the intent off the test thread, so the test polls for the
        // notification for up to five seconds.
        Robolectric.buildService(HSGcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 100 && posted() == null; i++)
        {
            Thread.sleep(50);
        }
        assertEquals("Issue resolved", posted().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void senderIdsComeFromStorageOrAreRefused()
    {
        HSGcmIntentService service = Robolectric.buildService(HSGcmIntentService.class).create().get();
        try
        {
            service.getSenderIds(app);
            // With no sender id stored, getSenderIds throws IllegalStateException.
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
        new HSStorage(app).put("gcmSenderId", "4711");
        // A stored id comes back as a one-element array.
        assertEquals(Arrays.asList("4711"), Arrays.asList(service.getSenderIds(app)));
    }

    @Test
    public void installUsesTheSettingsThatTheLastInstallKept()
    {
        try
        {
            InstallUtil.installDefaultSync(app);
            // Before any install has kept settings, installDefaultSync throws.
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
        Core.install(app, "api-key", "example.helpshift.com", "app-id");
        HelpshiftContext.setApplicationContext(null);
        // The context is cleared first, so getting app back shows the reinstall ran with the
        // settings Core.install kept.
        InstallUtil.installDefaultSync(app);
        assertSame(app, HelpshiftContext.getApplicationContext());
    }

    @Test
    public void sdkPartsAndToast() throws Exception
    {
        // Each SDK accessor must return an instance.
        assertNotNull(HelpshiftDexLoader.getHelpshiftInstance());
        assertNotNull(HelpshiftDexLoader.getHelpshiftSupportInstance());
        assertNotNull(HelpshiftDexLoader.getHelpshiftCampaignsInstance());
        assertNotNull(HelpshiftDexLoader.getHelpshiftLogInstance());
        HSGcmUtil.showToast(activity, "Thanks for your feedback");
        // showToast shows the given text, which ShadowToast reports as the latest toast.
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());
    }
}
