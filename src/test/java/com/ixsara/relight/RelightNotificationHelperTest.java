/*
 * Drives milestone notifications through the page bridge, the repeating alarm and
 * RelightNotificationHelper under Robolectric, with POST_NOTIFICATIONS granted or withheld per
 * test. Enabling either sets a half-hour alarm at once or, without the permission, asks for it;
 * onRequestPermissionsResult then settles the switch and the alarm and tells the page through
 * evaluated JavaScript. A syncWidget call and the alarm's broadcast both lead to the milestone
 * check. That check posts each milestone once, under ids such as 2007 for the one-week milestone,
 * and never before the stored preferred time. A table of cases pins getLatestMilestoneDay to its
 * schedule.
 */
package com.ixsara.relight;

import static com.ixsara.relight.RelightHost.place;
import static com.ixsara.relight.RelightHost.text;
import static com.ixsara.relight.RelightHost.widgetPrefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RelightNotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, read to see which alarm, if any, the helper has set.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * The notification shown under an id, or null when none is showing, so cancelled ones read as
     * null.
     */
    private Notification posted(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Joins title and text with a bar so that one assertion checks both; a missing extra shows as
     * null.
     */
    private String titleAndText(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void enableWithPermissionHeldSetsTheAlarmAndDisableCancelsIt() {
        // The permission is granted before launch, so enabling needs no request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RelightWidgetBridge bridge = RelightHost.bridge(RelightHost.launch().get());
        // Holding the permission does not by itself enable notifications, because the stored
        // switch starts off.
        assertFalse(bridge.areNotificationsEnabled());

        // With the permission held, enabling answers granted straight away and sets the alarm.
        assertEquals("granted", bridge.enableNotifications());
        assertTrue(bridge.areNotificationsEnabled());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every half hour and fires a broadcast at RelightNotificationReceiver.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        assertEquals(RelightNotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        bridge.disableNotifications();
        assertFalse(bridge.areNotificationsEnabled());
        // Disabling also cancels the alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void enableWithoutPermissionAsksAndTheAnswerReachesThePage() {
        MainActivity activity = RelightHost.launch().get();
        RelightWidgetBridge bridge = RelightHost.bridge(activity);
        // Without the permission, enabling answers pending. The request is posted to the main
        // looper, so the looper must idle before the request can be seen.
        assertEquals("pending", bridge.enableNotifications());
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Answers the request as the system would, under request code 5001, with the permission
        // granted.
        activity.onRequestPermissionsResult(5001, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.areNotificationsEnabled());
        assertNotNull(alarms.peekNextScheduledAlarm());
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The page hears the outcome as a relight-native-push-changed event whose detail has
        // enabled true.
        assertTrue(script, script.contains("'relight-native-push-changed', { detail: { enabled: true }"));

        // Empty arrays, as after a dismissed request, count as a refusal: the switch turns off,
        // the alarm is cancelled and the page hears enabled false.
        activity.onRequestPermissionsResult(5001, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.areNotificationsEnabled());
        assertNull(alarms.peekNextScheduledAlarm());
        script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("enabled: false"));
    }

    @Test
    public void testNotificationUsesTheChannelIconAndDefaultTexts() {
        RelightWidgetBridge bridge = RelightHost.bridge(RelightHost.launch().get());
        // Without the permission, the test notification is refused and nothing is shown under
        // 9999.
        assertFalse(bridge.sendTestNotification("Hallo", "Test"));
        assertNull(posted(9999));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // An empty title and a null text both fall back to the default texts checked below.
        assertTrue(bridge.sendTestNotification("", null));
        Notification n = posted(9999);
        assertEquals("relight_milestones", n.getChannelId());
        assertEquals(R.drawable.ic_stat_relight, n.getSmallIcon().getResId());
        assertEquals("relight • Testmelding | Je meldingen zijn actief op dit toestel!", titleAndText(n));
    }

    @Test
    public void newestMilestoneIsPostedOnceAndAgainAfterARestart() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RelightWidgetBridge bridge = RelightHost.bridge(RelightHost.launch().get());
        bridge.enableNotifications();
        // A preferred time of 00:00 is no later than any minute of the day, so the check runs at
        // once. Day 8 lies past the 7-day milestone, whose notification posts under 2007.
        bridge.syncWidget("", "", "{\"days\":8,\"preferredNotificationTime\":\"00:00\"}");
        assertEquals("relight • 1 volle week bereikt! 🎉 | Zeven dagen vooruit! De zwaarste eerste week ligt achter je. "
                + "Open de app om je mijlpaal te vieren.", titleAndText(posted(2007)));

        // Cancelling clears what is shown but not the record that the 7-day milestone was posted,
        // so the sync at day 9 posts nothing.
        app.getSystemService(NotificationManager.class).cancelAll();
        bridge.syncWidget("", "", "{\"days\":9}");
        assertNull(posted(2007));

        // Days dropping to 2 read as a restarted streak, so the 2-day milestone counts as new and
        // posts.
        bridge.syncWidget("", "", "{\"days\":2}");
        assertEquals("relight • 2 dagen onderweg 🌱", posted(2002).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void nothingIsPostedBeforeThePreferredTime() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RelightWidgetBridge bridge = RelightHost.bridge(RelightHost.launch().get());
        bridge.enableNotifications();
        // 24:00 lies after every minute of the day.
        bridge.syncWidget("", "", "{\"days\":8,\"preferredNotificationTime\":\"24:00\"}");
        // No week milestone is posted, though day 8 is past it.
        assertNull(posted(2007));
    }

    @Test
    public void alarmRedrawsChecksMilestonesAndSetsItselfAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Enabled directly through the helper, which sets the alarm without the page.
        RelightNotificationHelper.setNotificationsEnabled(app, true);
        int w = place(RelightWidget1x1Provider.class, R.layout.widget_relight_1x1);
        // Days and preferred time go straight into the widget preferences, which the alarm's
        // receiver reads.
        widgetPrefs().edit().putInt("days", 3).putString("preferred_notification_time", "00:00").apply();

        // getNextScheduledAlarm removes the alarm it returns, so the null peek shows that any
        // later alarm must come from the receiver setting itself again.
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNull(alarms.peekNextScheduledAlarm());
        // Sending the PendingIntent delivers the broadcast, and the idle lets the receiver run on
        // the main looper.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", text(w, R.id.widget_days));
        assertEquals("relight • 3 dagen doorbraak 🌱", posted(2003).extras.getString(Notification.EXTRA_TITLE));
        // The receiver has set the next alarm itself.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void latestMilestoneDayFollowsTheSchedule() {
        // Pairs of days and the latest milestone reached. Days below zero give 0; 119 still gives
        // 90 while 120 gives 120; 389 still gives 365 while 390 gives 390.
        int[][] daysToMilestone = {{-3, 0}, {0, 0}, {4, 3}, {95, 90}, {119, 90}, {120, 120}, {150, 150},
                {370, 365}, {389, 365}, {390, 390}};
        for (int[] pair : daysToMilestone) {
            assertEquals("day " + pair[0], pair[1], RelightNotificationHelper.getLatestMilestoneDay(pair[0]));
        }
    }
}
