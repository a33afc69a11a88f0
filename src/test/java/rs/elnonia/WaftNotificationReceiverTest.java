/*
 * Drives WaftNotificationReceiver's static methods against Robolectric's NotificationManager and
 * AlarmManager shadows. show posts a notification built from a Bundle under the id as its tag. The
 * Bundle carries a title, body, silent flag, ARGB pixels with their width and height, action ids,
 * action labels and reply placeholders. schedule keeps the same Bundle, with its image already
 * scaled, inside an alarm's PendingIntent, and the receiver posts it once the alarm fires. show
 * and remove also withdraw a pending alarm for the id. The tap intent goes to WaftActivity with
 * the ACTIVATED action and the id. Each action intent carries its action id.
 */
package rs.elnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WaftNotificationReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

    /**
     * The title is derived from the id so that each test can tell which notification was posted.
     */
    private static Bundle args(final String id) {
        final Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("title", "Title " + id);
        return args;
    }

    private Notification posted(final String id) {
        // Looks a notification up by tag (the id) and notification id 1; it returns null when
        // nothing is posted under that tag.
        return shadowOf(notifications).getNotification(id, 1);
    }

    private int largeIconSize() {
        // The largest width allowed for the large icon; the checks below compare scaled images
        // against it.
        return context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    }

    private static Intent intentOf(final PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void showPostsWithAScaledIconActionsAndAReply() {
        final Bundle args = args("msg1");
        args.putString("body", "Body");
        args.putBoolean("silent", true);
        args.putIntArray("pixels", new int[400 * 200]);
        args.putInt("width", 400);
        args.putInt("height", 200);
        args.putStringArray("actionIds", new String[] { "open", "reply" });
        args.putStringArray("actionLabels", new String[] { "Open", "Reply" });
        args.putStringArray("placeholders", new String[] { null, "Say it" });
        WaftNotificationReceiver.show(context, args);
        // The pixel array is still in the caller's Bundle afterwards, so show reads it without
        // removing it.
        assertNotNull(args.getIntArray("pixels"));

        final Notification notification = posted("msg1");
        assertEquals("Title msg1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        final Bitmap icon = notification.getLargeIcon().getBitmap();
        assertTrue(icon.getWidth() <= largeIconSize());
        // Worked case: the 400 by 200 pixel image shrinks to fit the large icon width, and because
        // the 2:1 ratio is kept the height is half the width.
        assertEquals(icon.getWidth() / 2, icon.getHeight());
        // silent=true puts the notification on the separate silent channel, which has no sound.
        assertEquals("rs.elnonia.notifications.silent", notification.getChannelId());
        assertNull(notifications.getNotificationChannel(notification.getChannelId()).getSound());

        final Intent tap = intentOf(notification.contentIntent);
        assertEquals(WaftNotificationReceiver.ACTIVATED, tap.getAction());
        assertEquals(WaftActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("msg1", tap.getStringExtra(WaftNotificationReceiver.EXTRA_ID));
        assertNull(tap.getStringExtra(WaftNotificationReceiver.EXTRA_ACTION));
        // The tap intent is immutable, whereas the reply action's intent below must stay mutable
        // so that the system can add the typed reply.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        assertEquals(2, notification.actions.length);
        // A null placeholder gives the "open" action no RemoteInput, while "Say it" gives "reply"
        // an input whose result key is REPLY.
        assertNull(notification.actions[0].getRemoteInputs());
        assertEquals("Open", notification.actions[0].title);
        assertEquals("open", intentOf(notification.actions[0].actionIntent)
            .getStringExtra(WaftNotificationReceiver.EXTRA_ACTION));
        assertEquals(WaftNotificationReceiver.REPLY, notification.actions[1].getRemoteInputs()[0].getResultKey());
        assertEquals("Say it", notification.actions[1].getRemoteInputs()[0].getLabel());
        assertFalse(shadowOf(notification.actions[1].actionIntent).isImmutable());
        assertEquals("reply", intentOf(notification.actions[1].actionIntent)
            .getStringExtra(WaftNotificationReceiver.EXTRA_ACTION));
    }

    @Test
    public void aTapStartsTheActivityActivated() throws PendingIntent.CanceledException {
        WaftNotificationReceiver.show(context, args("msg2"));
        // Without a silent flag the notification goes to the default channel.
        assertEquals("rs.elnonia.notifications", posted("msg2").getChannelId());
        posted("msg2").contentIntent.send();
        // The content intent starts the activity through the application context, so the
        // application's shadow records it.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WaftNotificationReceiver.ACTIVATED, started.getAction());
        assertEquals("msg2", started.getStringExtra(WaftNotificationReceiver.EXTRA_ID));
    }

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFires() {
        // Runs once with exact alarms allowed and once without. With permission the alarm is
        // exact, otherwise it has a window.
        for (final boolean exact : new boolean[] { true, false }) {
            ShadowAlarmManager.setCanScheduleExactAlarms(exact);
            final String id = "due" + exact;
            final Bundle args = args(id);
            args.putIntArray("pixels", new int[1000]);
            args.putInt("width", 1000);
            args.putInt("height", 1);
            WaftNotificationReceiver.schedule(context, args, 5_000);
            final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // The 5_000 passed to schedule is used unchanged as the alarm trigger time.
            assertEquals(5_000, alarm.getTriggerAtMs());
            assertEquals(exact, alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT);
            final Bitmap image = intentOf(alarm.operation).getBundleExtra("rs.elnonia.notification.NOTIFICATION")
                .getParcelable("image", Bitmap.class);
            // The 1000 by 1 image is stored in the alarm's Bundle already scaled down to the large
            // icon width, with its height kept at 1.
            assertEquals(largeIconSize(), image.getWidth());
            assertEquals(1, image.getHeight());
            // Nothing is posted at schedule time; the notification appears only once the alarm
            // fires.
            assertNull(posted(id));
            alarms.fireAlarm(alarm);
            // Runs whatever the receiver queued on the main looper before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Title " + id, posted(id).extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void showDismissAndRemoveWithdrawSchedules() {
        WaftNotificationReceiver.schedule(context, args("a"), 5_000);
        WaftNotificationReceiver.schedule(context, args("a"), 6_000);
        // A second schedule for the same id replaces the first, so only one alarm is left.
        assertEquals(1, alarms.getScheduledAlarms().size());
        WaftNotificationReceiver.show(context, args("a"));
        // Showing id "a" withdraws its pending alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        WaftNotificationReceiver.dismiss(context, "a");
        assertNull(posted("a"));

        WaftNotificationReceiver.show(context, args("b"));
        WaftNotificationReceiver.schedule(context, args("b"), 5_000);
        WaftNotificationReceiver.remove(context, "b");
        assertNull(posted("b"));
        // remove both cancels the posted notification and withdraws the alarm for the id.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        new WaftNotificationReceiver().onReceive(context, new Intent("rs.elnonia.test.OTHER")
            .putExtra("rs.elnonia.notification.NOTIFICATION", args("c")));
        // A broadcast with any other action is ignored even when it carries a valid notification
        // Bundle.
        assertEquals(List.of(), shadowOf(notifications).getAllNotifications());
    }
}
