/*
 * Builds and posts notifications from Bundles of plain values, either at once through show or
 * later through schedule, which parks the Bundle in an alarm's PendingIntent that comes back to
 * onReceive. Each notification is posted under its string id as tag with the fixed number NUMBER,
 * so posting an id again replaces it and dismiss finds it by the id alone. Taps and action buttons
 * start WaftActivity with ACTIVATED intents carrying the id, the action and any typed reply. Raw
 * pixels are turned into a scaled Bitmap by fitted before posting or scheduling.
 */
package rs.elnonia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/// Posts notifications, now or when their scheduled alarm comes due.
public final class WaftNotificationReceiver extends BroadcastReceiver {
    /**
     * Key of the notification's Bundle inside a due alarm's intent.
     */
    private static final String EXTRA_NOTIFICATION = "rs.elnonia.notification.NOTIFICATION";
    private static final String ACTIVITY = "rs.elnonia.WaftActivity";
    private static final String CHANNEL = "rs.elnonia.notifications";
    private static final String SILENT_CHANNEL = "rs.elnonia.notifications.silent";
    /**
     * URI scheme for intent data; the id and action in the URI make each PendingIntent distinct,
     * since the request code is always 0 and extras do not count when PendingIntents are matched.
     */
    private static final String SCHEME = "waft-notification";

    /**
     * Keys of the args Bundle describing one notification.
     */
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String BODY = "body";
    private static final String SILENT = "silent";
    private static final String IMAGE = "image";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String PIXELS = "pixels";
    private static final String ACTION_IDS = "actionIds";
    private static final String ACTION_LABELS = "actionLabels";
    private static final String PLACEHOLDERS = "placeholders";

    /** The id every notification is posted under, next to its tag. */
    private static final int NUMBER = 1;

    /// The keys through which an activation's intent carries its parameters.
    public static final String EXTRA_ID = "rs.elnonia.notification.ID";
    public static final String EXTRA_ACTION = "rs.elnonia.notification.ACTION";
    public static final String REPLY = "rs.elnonia.notification.REPLY";

    /// Intent actions of a notification's activation and of its due alarm.
    public static final String ACTIVATED = "rs.elnonia.action.NOTIFICATION_ACTIVATED";
    private static final String DUE = "rs.elnonia.action.NOTIFICATION_DUE";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Bundle notification = intent.getBundleExtra(EXTRA_NOTIFICATION);
        // Any other broadcast, or a due alarm with no Bundle, is ignored.
        if (DUE.equals(intent.getAction()) && notification != null)
            notify(context, notification);
    }

    /// Delivers the notification described by `args` right now, cancelling a
    /// scheduling of the same id.
    public static void show(final Context context, final Bundle args) {
        // The pending alarm goes first, so an earlier schedule for this id cannot post the
        // notification a second time later.
        cancelAlarm(context, args.getString(ID));
        notify(context, fitted(context, args));
    }

    /// Schedules the notification described by `args` for `at` (milliseconds
    /// since the epoch), replacing any earlier scheduling of its id.
    ///
    /// The due notification is posted by this receiver.
    public static void schedule(final Context context, final Bundle args, final long at) {
        // Alarm intents for one id match each other, so FLAG_UPDATE_CURRENT swaps in the new
        // Bundle and setting the alarm again replaces the earlier time.
        final PendingIntent due = alarm(context, args.getString(ID), fitted(context, args),
            PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // An exact alarm where allowed, an inexact one otherwise; both fire during doze.
        if (alarms.canScheduleExactAlarms())
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, due);
        else
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, due);
    }

    /// Retracts a delivered notification and withdraws a scheduled one of this id.
    public static void remove(final Context context, final String id) {
        // Either step does nothing when there is nothing of that id to remove.
        dismiss(context, id);
        cancelAlarm(context, id);
    }

    /// Retracts a delivered notification of this id.
    public static void dismiss(final Context context, final String id) {
        context.getSystemService(NotificationManager.class).cancel(id, NUMBER);
    }

    private static void notify(final Context context, final Bundle args) {
        // Tag id with NUMBER: posting an id already shown replaces it in place.
        context.getSystemService(NotificationManager.class)
            .notify(args.getString(ID), NUMBER, built(context, args));
    }

    /// Builds the notification `args` describes: its channel, icon, title, body
    /// and image, an activation on tap, and a button per action, with a direct
    /// reply input for each action that has a placeholder.
    private static Notification built(final Context context, final Bundle args) {
        final String id = args.getString(ID);
        // Auto-cancel removes it once tapped; the tap itself activates with no action and an
        // immutable intent.
        final Notification.Builder notification = new Notification.Builder(context,
            channel(context, args.getBoolean(SILENT))).setSmallIcon(smallIcon(context))
                        .setContentTitle(args.getString(TITLE))
                        .setAutoCancel(true)
                        .setContentIntent(activation(context, id, null, false));
        final String body = args.getString(BODY);
        // A body also sets BigTextStyle so long text can expand; with none, only the title shows.
        if (body != null)
            notification.setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));
        final Bitmap image = image(args);
        if (image != null)
            notification.setLargeIcon(image);

        final String[] keys = args.getStringArray(ACTION_IDS);
        final String[] labels = args.getStringArray(ACTION_LABELS);
        final String[] placeholders = args.getStringArray(PLACEHOLDERS);
        // keys, labels and placeholders are parallel arrays: labels and placeholders must be at
        // least as long as keys, and a null placeholder entry makes a plain button.
        for (int i = 0; keys != null && i < keys.length; i++)
            notification.addAction(action(context, id, keys[i], labels[i], placeholders[i]));
        return notification.build();
    }

    @SuppressWarnings("deprecation") // getParcelable(String) is deprecated from SDK 33.
    private static Bitmap image(final Bundle args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return args.getParcelable(IMAGE, Bitmap.class);
        return args.getParcelable(IMAGE);
    }

    private static Notification.Action action(final Context context, final String id, final String key,
            final String label, final String placeholder) {
        final boolean replying = placeholder != null;
        final Notification.Action.Builder action = new Notification.Action.Builder(null, label,
            activation(context, id, key, replying));
        // The typed text is added to the activation intent under the REPLY key when the user sends
        // it.
        if (replying)
            action.addRemoteInput(new RemoteInput.Builder(REPLY).setLabel(placeholder).build());
        return action.build();
    }

    /// Activates the notification back into the app — as a whole, or one of
    /// its actions, with the text of a direct reply included.
    private static PendingIntent activation(final Context context, final String id, final String action,
            final boolean mutable) {
        // Data such as waft-notification:msg1#reply carries the action as fragment, so the tap and
        // every action of every id get their own PendingIntent; without it, FLAG_UPDATE_CURRENT
        // would overwrite one shared intent.
        final Intent intent = new Intent(ACTIVATED).setClassName(context, ACTIVITY)
            .setData(Uri.fromParts(SCHEME, id, action))
            .putExtra(EXTRA_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (action != null)
            intent.putExtra(EXTRA_ACTION, action);
        // A replying action's intent must be mutable for the reply to be merged in.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    private static PendingIntent alarm(final Context context, final String id, final Bundle args, final int flags) {
        // The data carries only the id, so the lookup in cancelAlarm, made without the Bundle,
        // matches the scheduled one.
        final Intent intent = new Intent(DUE).setClass(context, WaftNotificationReceiver.class)
            .setData(Uri.fromParts(SCHEME, id, null));
        if (args != null)
            intent.putExtra(EXTRA_NOTIFICATION, args);
        // FLAG_IMMUTABLE is always added; the caller's flag chooses only between updating and
        // lookup.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | flags);
    }

    private static void cancelAlarm(final Context context, final String id) {
        // FLAG_NO_CREATE only looks up: null means no PendingIntent is held for this id.
        final PendingIntent due = alarm(context, id, null, PendingIntent.FLAG_NO_CREATE);
        if (due == null)
            return;
        context.getSystemService(AlarmManager.class).cancel(due);
        // Cancelling the PendingIntent too makes later FLAG_NO_CREATE lookups return null.
        due.cancel();
    }

    /// Creates the channel on use and returns its id: a regular one, or a
    /// silent one without sound or vibration.
    private static String channel(final Context context, final boolean silent) {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!silent) {
            // Creating a channel whose id already exists leaves its sound and importance as they
            // are, so it is created on every post without resetting the user's changes.
            manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_HIGH));
            return CHANNEL;
        }
        final NotificationChannel channel = new NotificationChannel(SILENT_CHANNEL, "Silent notifications",
            NotificationManager.IMPORTANCE_HIGH);
        // These silencing settings only take effect when the silent channel is first created.
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
        return SILENT_CHANNEL;
    }

    /// The app's own icon, or the system's generic one should there be none.
    private static int smallIcon(final Context context) {
        final int icon = context.getApplicationInfo().icon;
        // An icon resource id of 0 means the app declares none.
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    /// Replaces raw pixels in `args` with a Bitmap large icon, scaled down to
    /// the system's large icon size where larger.
    private static Bundle fitted(final Context context, final Bundle args) {
        final int[] pixels = args.getIntArray(PIXELS);
        // Without pixels the caller's Bundle is returned as is; otherwise a copy is changed,
        // leaving the caller's Bundle untouched.
        if (pixels == null)
            return args;
        final Bundle fitted = new Bundle(args);
        fitted.remove(PIXELS);
        fitted.putParcelable(IMAGE,
            largeIcon(context, pixels, args.getInt(WIDTH), args.getInt(HEIGHT)));
        return fitted;
    }

    private static Bitmap largeIcon(final Context context, final int[] pixels, final int width, final int height) {
        // pixels are row-major ARGB and need width * height entries.
        final Bitmap source = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        final int size = context.getResources()
            .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        final int extent = Math.max(width, height);
        // An image no wider or taller than the large icon size is kept as is.
        if (extent <= size)
            return source;
        // The longer side is scaled to size, keeping proportion: with size 128, a 400 x 200 image
        // becomes 128 x 64, and a 1000 x 1 one becomes 128 x 1, as Math.max lifts the rounded 0 to
        // 1.
        final float ratio = (float) size / extent;
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * ratio)),
            Math.max(1, Math.round(height * ratio)), true);
    }
}
