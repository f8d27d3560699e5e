/*
 * Tests the local notification chain. scheduleNotifications takes parallel arrays and sets one
 * alarm. When that alarm's intent reaches AlarmReceiver, it posts the due entries and sets the
 * alarm for the next entry. Tapping a notification carries the entry's data back to the activity.
 * Robolectric never fires alarms, so fire() takes the saved intent of the next scheduled alarm and
 * passes it to a new AlarmReceiver on the test thread. Other tests cover argument checks, cancel,
 * forwarding through NotificationService and the decoding of numeric character references.
 */
package com.evritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galtevio.test.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    /**
     * The first title holds numeric references, which the posted title must show decoded as
     * "Energy AB".
     */
    private static final String[] TITLES = {"Energy &#65;&#x42;", "Bonus", "Chest"};
    private static final String[] BODIES = {"Body one", "Body two", "Body three"};
    private static final String[] DATA = {"d1", "d2", "d3"};

    private ZindagiActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    /** As a new process would start: Notifications has not yet created its channel. */
    static void startAsANewProcess() throws Exception
    {
        // The flag is private and static, so reflection resets it. Static values can carry over
        // between tests, while each test's NotificationManager starts with no channels, so without
        // the reset no channel would be created.
        Field created = Notifications.class.getDeclaredField("createdNotificationChannel");
        created.setAccessible(true);
        created.set(null, false);
    }

    @Before
    public void launch() throws Exception
    {
        // The flag is reset before launch, so nothing done during launch sees a stale value.
        startAsANewProcess();
        activity = UnityHost.launch();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Intent fire()
    {
        // peekNextScheduledAlarm returns the earliest alarm without removing it. Its PendingIntent
        // holds the intent the system would deliver.
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        // onReceive runs on the calling thread, so the notification and the next alarm are in
        // place when fire returns.
        new AlarmReceiver().onReceive(activity, fired);
        return fired;
    }

    @Test
    public void firedAlarmPostsTheEntryWithItsDataAndChainsTheNext()
    {
        long before = System.currentTimeMillis();
        // On success the request code comes back, here 7. It also serves as the notification ID.
        assertEquals(7, Notifications.scheduleNotifications(new long[] {60, 120, 180}, TITLES, BODIES,
                new String[] {"t1", "t2", "t3"}, DATA, "notification_icon", "notification_icon", 7));
        // Offsets are seconds from now, turned into absolute milliseconds: 60 gives at least
        // before + 60000.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= before + 60000);

        fire();
        Notification posted = notifications.getNotification(7);
        assertEquals("Energy AB", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body one", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The optional third array supplies each entry's ticker text.
        assertEquals("t1", posted.tickerText.toString());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ZindagiActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent opens ZindagiActivity and carries the entry's data under
        // NOTIFICATION_DATA_KEY.
        assertEquals("d1", tap.getStringExtra(Notifications.NOTIFICATION_DATA_KEY));

        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        Intent chained = shadowOf(next.operation).getSavedIntent();
        assertEquals(2, chained.getIntExtra(AlarmReceiver.COUNT_KEY, -1));
        // After entry 1 the alarm carries count 2 and fires at fireTimes[1], so count is the
        // one-based number of the next entry, and FIRE_TIME_KEY holds absolute times.
        assertEquals(chained.getLongArrayExtra(AlarmReceiver.FIRE_TIME_KEY)[1], next.triggerAtTime);
    }

    @Test
    public void entriesAlreadyDueFoldIntoOneInbox()
    {
        // Offsets -20 and -10 are already past and 600 is ahead, so the first fire posts both past
        // entries at once.
        Notifications.scheduleNotifications(new long[] {-20, -10, 600}, TITLES, BODIES, null, DATA,
                "notification_icon", "notification_icon", 8);
        fire();
        Notification posted = notifications.getNotification(8);
        // The folded notification takes the title and tap data of the latest due entry ("Bonus",
        // "d2"), and lists the due bodies as inbox lines in order.
        assertEquals("Bonus", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] lines = posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        assertEquals("Body one", lines[0].toString());
        assertEquals("Body two", lines[1].toString());
        // Reading the extra by its literal key, and "count" below, pins the constant values that
        // the intents use.
        assertEquals("d2", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("NOTIFICATION_DATA_KEY"));
        // The next alarm is set for entry 3, the one still ahead.
        assertEquals(3, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("count", -1));
    }

    @Test
    public void lastEntrySchedulesNothingMore()
    {
        Notifications.scheduleNotifications(new long[] {-10}, new String[] {"Only"}, new String[] {"One"}, null,
                null, "notification_icon", "notification_icon", 9);
        Intent fired = fire();
        assertEquals("Only", notifications.getNotification(9).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With one entry, no new alarm is set, so the earliest alarm is still the one just fired.
        assertEquals(fired, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
    }

    @Test
    public void arraysThatDisagreeAreRefused()
    {
        // Each call is refused with -1: 2 fire times against 1 title, 2 tickers against 1 entry,
        // and all arrays null. None of these calls sets an alarm.
        assertEquals(-1, Notifications.scheduleNotifications(new long[] {60, 120}, new String[] {"One"}, BODIES, null,
                null, "notification_icon", "notification_icon", 10));
        assertEquals(-1, Notifications.scheduleNotifications(new long[] {60}, new String[] {"One"}, new String[] {"b"},
                new String[] {"x", "y"}, null, "notification_icon", "notification_icon", 10));
        assertEquals(-1, Notifications.scheduleNotifications(null, null, null, null, null, null, null, 10));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void cancelRemovesTheNotificationAndTheAlarm()
    {
        Notifications.scheduleNotifications(new long[] {-10, 60, 120}, TITLES, BODIES, null, null,
                "notification_icon", "notification_icon", 11);
        fire();
        // After entry 1 is posted, cancel removes both the notification and the alarm set for
        // entry 2.
        Notifications.cancelNotification(11);
        assertNull(notifications.getNotification(11));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void tapDataReachesTheGameOnce()
    {
        activity.onNewIntent(new Intent().putExtra(Notifications.NOTIFICATION_DATA_KEY, "d1"));
        // The activity keeps the tap data from the new intent. It is handed out once and then
        // cleared, so a second read gives null.
        assertEquals("d1", Notifications.getAndClearNotificationData());
        assertNull(Notifications.getAndClearNotificationData());
    }

    @Test
    public void forwardedBroadcastIsShownByNotificationService() throws Exception
    {
        Application app = activity.getApplication();
        // The extras use the keys AlarmReceiver reads. A fire time of 0 is long past, so entry 1
        // (count 1) is due at once.
        Intent local = new Intent("com.galtevio.test.LOCAL_NOTIFICATION")
                .putExtra("titles", new String[] {"Forwarded"}).putExtra("subtitles", new String[] {"Shown"})
                .putExtra("fireTimes", new long[] {0}).putExtra("count", 1).putExtra("requestCode", 12)
                .putExtra("smallIcon", "notification_icon").putExtra("launchClass", ZindagiActivity.class.getName());
        new NotificationBroadcastReceiver().onReceive(app, local);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // NotificationBroadcastReceiver forwards the broadcast to NotificationService and keeps
        // its action.
        assertEquals("com.galtevio.test.LOCAL_NOTIFICATION", started.getAction());

        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        // IntentService handles the intent on its own worker thread, so the test polls for the
        // notification for up to five seconds.
        for (int i = 0; i < 100 && notifications.getNotification(12) == null; i++)
        {
            Thread.sleep(50);
        }
        assertEquals("Shown", notifications.getNotification(12).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void numericReferencesAreDecodedAndOtherTextKept()
    {
        // Both the decimal (&#65;) and the hex (&#x42;) forms are decoded.
        assertEquals("AB", AlarmReceiver.ConvertEntities("&#65;&#x42;"));
        // Code point 99999 lies above U+FFFF, so it decodes to a surrogate pair, as
        // Character.toChars gives.
        assertEquals(new String(Character.toChars(99999)) + "!", AlarmReceiver.ConvertEntities("&#99999;!"));
        // A reference with no digits, a bare ampersand and a stray semicolon all stay as written.
        assertEquals("a &#x; b & c;", AlarmReceiver.ConvertEntities("a &#x; b & c;"));
        // 1234567 is above the largest code point, 1114111, so the text is kept.
        assertEquals("&#1234567;", AlarmReceiver.ConvertEntities("&#1234567;"));
        // Only numeric references are decoded, so &amp; stays, while &#9733; becomes U+2605 (9733
        // = 0x2605).
        assertEquals("Tom &amp; Jerry \u2605", AlarmReceiver.ConvertEntities("Tom &amp; Jerry &#9733;"));
        // A lone ampersand stays and does not stop a later reference in the same string from
        // decoding.
        assertEquals("R&D A", AlarmReceiver.ConvertEntities("R&D &#65;"));
        assertEquals("x", AlarmReceiver.ConvertEntities("x"));
    }
}
