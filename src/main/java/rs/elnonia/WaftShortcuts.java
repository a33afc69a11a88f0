/*
 * Thin static wrappers over the system ShortcutManager, plus the building and reading back of the
 * intents shortcuts launch. A shortcut either opens a view window through WaftDocumentActivity,
 * with its data in a waft-view URI, or starts WaftActivity with an ACTION_TAP intent carrying the
 * shortcut id and an action in extras. viewData, tapAction and tapOf decode these intents. Icons
 * come from raw ARGB pixels, scaled to the launcher's limit.
 */
package rs.elnonia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Icon;

import java.util.Arrays;
import java.util.List;

/// Launcher shortcuts: pinned and dynamic ones, and the intents they start.
final class WaftShortcuts {
    /// The extras through which a tap-shaped shortcut's intent carries its id
    /// and action.
    private static final String EXTRA_ID = "rs.elnonia.shortcut.ID";
    private static final String EXTRA_ACTION = "rs.elnonia.shortcut.ACTION";

    /// The intent action of a tap-shaped shortcut.
    static final String ACTION_TAP = "rs.elnonia.action.SHORTCUT";

    private WaftShortcuts() {}

    /**
     * Holds no state: every call fetches the ShortcutManager anew.
     */
    private static ShortcutManager manager(final Context context) {
        return context.getSystemService(ShortcutManager.class);
    }

    /// Whether the launcher supports requests to pin a shortcut.
    static boolean pins(final Context context) {
        return manager(context).isRequestPinShortcutSupported();
    }

    /// The largest width a shortcut icon should have, in pixels.
    static int iconMaxSize(final Context context) {
        return manager(context).getIconMaxWidth();
    }

    /// The platform's limit on shortcuts per activity.
    static int maxPerActivity(final Context context) {
        return manager(context).getMaxShortcutCountPerActivity();
    }

    /// Whether the platform currently rate-limits this app's shortcut updates.
    static boolean isRateLimitingActive(final Context context) {
        // True means updates may currently be refused, the case in which the add, set and update
        // calls return false.
        return manager(context).isRateLimitingActive();
    }

    /// The platform form for a shortcut over `id`: its labels, an icon when
    /// pixels are given, a view-window or tap intent, and its `rank` when not
    /// negative.
    static ShortcutInfo info(final Context context, final String id, final String shortLabel,
            final String longLabel, final String disabledMessage, final int[] pixels, final int width,
            final int height, final boolean adaptive, final boolean window, final String data, final int rank) {
        final ShortcutInfo.Builder shortcut = new ShortcutInfo.Builder(context, id).setShortLabel(shortLabel);
        if (longLabel != null)
            shortcut.setLongLabel(longLabel);
        if (disabledMessage != null)
            shortcut.setDisabledMessage(disabledMessage);
        if (pixels != null)
            shortcut.setIcon(icon(context, pixels, width, height, adaptive));
        // For a tap-shaped shortcut, data becomes the tap's action extra, which tapAction and
        // tapOf read back.
        shortcut.setIntent(window ? WaftDocumentActivity.shortcutIntent(context, data) : tapIntent(context, id, data));
        // A negative rank leaves the rank unset, so the platform's default ordering applies.
        if (rank >= 0)
            shortcut.setRank(rank);
        return shortcut.build();
    }

    /// Asks the launcher to pin one shortcut; whether the user confirms is not
    /// reported.
    static boolean requestPin(final Context context, final ShortcutInfo shortcut) {
        // A true result only means the request was made; with no callback, the user's choice never
        // comes back.
        return manager(context).requestPinShortcut(shortcut, null);
    }

    static boolean update(final Context context, final ShortcutInfo[] shortcuts) {
        // Changes only shortcuts that already exist under these ids; false means the call was
        // rate-limited.
        return manager(context).updateShortcuts(Arrays.asList(shortcuts));
    }

    static boolean setDynamic(final Context context, final ShortcutInfo[] shortcuts) {
        // Replaces the whole set of dynamic shortcuts; false means the call was rate-limited.
        return manager(context).setDynamicShortcuts(Arrays.asList(shortcuts));
    }

    /// Adds `shortcuts` to the dynamic ones.
    static boolean addDynamic(final Context context, final ShortcutInfo[] shortcuts) {
        return manager(context).addDynamicShortcuts(Arrays.asList(shortcuts));
    }

    /// Removes the dynamic shortcuts of `ids`.
    static void removeDynamic(final Context context, final String[] ids) {
        manager(context).removeDynamicShortcuts(Arrays.asList(ids));
    }

    /// Adds or updates one dynamic shortcut.
    static void pushDynamic(final Context context, final ShortcutInfo shortcut) {
        // When the dynamic shortcuts are already at their maximum, the lowest-ranked one is
        // removed to make room.
        manager(context).pushDynamicShortcut(shortcut);
    }

    static void removeAllDynamic(final Context context) {
        manager(context).removeAllDynamicShortcuts();
    }

    static void reportUsed(final Context context, final String id) {
        manager(context).reportShortcutUsed(id);
    }

    /// Re-enables the shortcuts of `ids`.
    static void enable(final Context context, final String[] ids) {
        manager(context).enableShortcuts(Arrays.asList(ids));
    }

    /// Disables the shortcuts of `ids`; `message`, when given, is shown when a
    /// disabled shortcut is tapped.
    static void disable(final Context context, final String[] ids, final String message) {
        final List<String> idList = Arrays.asList(ids);
        if (message == null)
            manager(context).disableShortcuts(idList);
        else
            manager(context).disableShortcuts(idList, message);
    }

    /// The shortcuts matching `flags`.
    static ShortcutInfo[] shortcuts(final Context context, final int flags) {
        // flags combine ShortcutManager's FLAG_MATCH_ values, such as pinned or dynamic.
        return manager(context).getShortcuts(flags).toArray(new ShortcutInfo[0]);
    }

    /// The long label as a string, or `null` where there is none.
    static String longLabel(final ShortcutInfo shortcut) {
        final CharSequence label = shortcut.getLongLabel();
        return label == null ? null : label.toString();
    }

    /// The short label as a string, or `null` where there is none.
    static String shortLabel(final ShortcutInfo shortcut) {
        final CharSequence label = shortcut.getShortLabel();
        return label == null ? null : label.toString();
    }

    /// The data a window-shaped shortcut starts on, or `null`.
    static String viewData(final ShortcutInfo shortcut) {
        final Intent intent = shortcut.getIntent();
        // A tap-shaped shortcut's intent has no waft-view data, so it yields null here.
        return intent == null ? null : WaftDocumentActivity.initialDataOf(intent);
    }

    /// The action a tap-shaped shortcut activates, or `null` for any other
    /// shortcut.
    static String tapAction(final ShortcutInfo shortcut) {
        final Intent intent = shortcut.getIntent();
        // A window-shaped shortcut's intent has ACTION_MAIN, so it fails the action check and
        // yields null.
        return intent != null && ACTION_TAP.equals(intent.getAction()) ? intent.getStringExtra(EXTRA_ACTION) : null;
    }

    /// The shortcut id and action an intent carries, or `null` for a launch
    /// that is not a complete tap.
    static String[] tapOf(final Intent intent) {
        // Only ACTION_TAP intents count; the result is the pair [id, action], and a missing extra
        // in either makes the whole tap null.
        if (!ACTION_TAP.equals(intent.getAction()))
            return null;
        final String id = intent.getStringExtra(EXTRA_ID);
        final String action = intent.getStringExtra(EXTRA_ACTION);
        return id != null && action != null ? new String[] { id, action } : null;
    }

    /// The intent of a tap-shaped shortcut, delivered to `WaftActivity`.
    private static Intent tapIntent(final Context context, final String shortcutId, final String action) {
        final Intent intent = new Intent(ACTION_TAP);
        // Targets the main activity, unlike window-shaped shortcuts, which target
        // WaftDocumentActivity.
        intent.setClass(context, WaftActivity.class);
        intent.putExtra(EXTRA_ID, shortcutId);
        intent.putExtra(EXTRA_ACTION, action);
        return intent;
    }

    /// The icon from `pixels`, scaled down to the launcher's icon size where
    /// larger, as an adaptive or a plain bitmap icon.
    private static Icon icon(final Context context, final int[] pixels, final int width, final int height,
            final boolean adaptive) {
        final Bitmap source = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // The extra inset fraction is 0.25, so a launcher limit of 192 grows to 288 for an
        // adaptive bitmap.
        int maxSize = iconMaxSize(context);
        // An adaptive icon's bitmap includes the extra inset on each side.
        if (adaptive)
            maxSize = Math.round(maxSize
                * (1 + 2 * AdaptiveIconDrawable.getExtraInsetFraction()));
        final Bitmap bitmap;
        final int extent = Math.max(width, height);
        // A maxSize of 0 or less skips scaling, leaving the bitmap at full size.
        if (maxSize > 0 && extent > maxSize) {
            // The longer side shrinks to maxSize in proportion: 576 x 288 with maxSize 288 becomes
            // 288 x 144.
            final float ratio = (float) maxSize / extent;
            bitmap = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * ratio)),
                Math.max(1, Math.round(height * ratio)), true);
        } else
            bitmap = source;
        if (!adaptive)
            return Icon.createWithBitmap(bitmap);
        // The adaptive form lets the launcher mask and crop the inset border itself.
        return Icon.createWithAdaptiveBitmap(bitmap);
    }
}
