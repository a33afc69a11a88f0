/*
 * Tests WaftShortcuts, the static bridge to ShortcutManager. info builds a ShortcutInfo from an
 * id, labels, a disabled message, ARGB pixels with their size, two flags, a data or action string
 * and a rank. In these tests the two flags switch together between a document-window shortcut with
 * an adaptive icon and a tap shortcut to WaftActivity with a plain icon. The remaining tests set,
 * add, push, update, remove and report dynamic shortcuts, and request, disable and enable pinned
 * ones. The Launcher shadow records the disable and enable calls; limitIcons caps icon width at
 * 192 before each test.
 */
package rs.elnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowShortcutManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaftShortcutsTest.Launcher.class)
public class WaftShortcutsTest {
    /** The launcher's side: which shortcuts it was told to disable or enable, and with what message. */
    @Implements(ShortcutManager.class)
    public static class Launcher extends ShadowShortcutManager {
        /**
         * Static, so it outlives a single test; pinnedShortcutsAreDisabledAndEnabled clears it
         * before the calls it checks.
         */
        static final List<String> heard = new ArrayList<>();

        @Implementation
        protected void disableShortcuts(final List<String> ids) {
            heard.add("disable " + ids);
        }

        @Implementation
        protected void disableShortcuts(final List<String> ids, final CharSequence message) {
            heard.add("disable " + ids + " " + message);
        }

        @Implementation
        protected void enableShortcuts(final List<String> ids) {
            heard.add("enable " + ids);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void limitIcons() {
        // Caps icon width at 192 pixels, so the scaling in the tap test can be computed.
        shadowOf(context.getSystemService(ShortcutManager.class)).setIconMaxWidth(192);
    }

    private ShortcutInfo tap(final String id, final String label) {
        // A tap shortcut with only a short label, no icon, the action "act-" plus the id, and rank
        // -1 as in aTapShortcutStartsTheActivityWithItsIdAndAction.
        return WaftShortcuts.info(context, id, label, null, null, null, 0, 0, false, false, "act-" + id, -1);
    }

    private List<String> labels(final int flags) {
        final List<String> labels = new ArrayList<>();
        for (final ShortcutInfo shortcut : WaftShortcuts.shortcuts(context, flags))
            labels.add(shortcut.getId() + ":" + WaftShortcuts.shortLabel(shortcut));
        // Sorted because the order ShortcutManager returns is not fixed, while the assertions
        // compare whole lists.
        Collections.sort(labels);
        return labels;
    }

    @Test
    public void aWindowShortcutOpensItsDataUnderAnAdaptiveIcon() {
        // A 576 by 288 pixel image with both flags set and the data "notes/1" at rank 2.
        final ShortcutInfo shortcut = WaftShortcuts.info(context, "w", "Notes", "All notes", "Gone",
            new int[576 * 288], 576, 288, true, true, "notes/1", 2);
        assertEquals("Notes", WaftShortcuts.shortLabel(shortcut));
        assertEquals("All notes", WaftShortcuts.longLabel(shortcut));
        assertEquals("Gone", shortcut.getDisabledMessage().toString());
        assertEquals(2, shortcut.getRank());
        assertEquals("notes/1", WaftShortcuts.viewData(shortcut));
        // A window shortcut carries view data and no tap action; a tap shortcut is the other way
        // round.
        assertNull(WaftShortcuts.tapAction(shortcut));
        assertTrue(WaftDocumentActivity.starts(shortcut.getIntent()));
        final Icon icon = shortcut.getIcon();
        assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, icon.getType());
        assertEquals(288, icon.getBitmap().getWidth());
        // The 576 by 288 image comes back as a 288 by 144 adaptive bitmap, keeping its 2:1 ratio.
        assertEquals(144, icon.getBitmap().getHeight());
    }

    @Test
    public void aTapShortcutStartsTheActivityWithItsIdAndAction() {
        final ShortcutInfo shortcut = WaftShortcuts.info(context, "t", "Write", null, null,
            new int[400 * 100], 400, 100, false, false, "compose", -1);
        assertNull(WaftShortcuts.longLabel(shortcut));
        assertEquals("compose", WaftShortcuts.tapAction(shortcut));
        assertNull(WaftShortcuts.viewData(shortcut));
        assertEquals(WaftActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
        // tapOf recovers {id, action} from the shortcut's own intent.
        assertArrayEquals(new String[] { "t", "compose" }, WaftShortcuts.tapOf(shortcut.getIntent()));
        assertEquals(Icon.TYPE_BITMAP, shortcut.getIcon().getType());
        assertEquals(192, shortcut.getIcon().getBitmap().getWidth());
        // Worked case: 400 by 100 is scaled down to the 192 cap, and 100 × 192 / 400 = 48.
        assertEquals(48, shortcut.getIcon().getBitmap().getHeight());

        assertNull(WaftShortcuts.tapOf(new Intent(WaftShortcuts.ACTION_TAP)
            .putExtra("rs.elnonia.shortcut.ID", "t")));
        assertNull(WaftShortcuts.tapOf(new Intent(Intent.ACTION_MAIN)));
    }

    @Test
    public void dynamicShortcutsChangeAsAsked() {
        assertTrue(WaftShortcuts.setDynamic(context, new ShortcutInfo[] { tap("a", "A"), tap("b", "B") }));
        assertTrue(WaftShortcuts.addDynamic(context, new ShortcutInfo[] { tap("c", "C") }));
        WaftShortcuts.pushDynamic(context, tap("d", "D"));
        // update replaces the label of the existing shortcut "a"; it does not add a new one.
        assertTrue(WaftShortcuts.update(context, new ShortcutInfo[] { tap("a", "A2") }));
        WaftShortcuts.removeDynamic(context, new String[] { "b" });
        // After "b" is removed, the updated "a" remains along with "c" from addDynamic and "d"
        // from pushDynamic.
        assertEquals(List.of("a:A2", "c:C", "d:D"), labels(ShortcutManager.FLAG_MATCH_DYNAMIC));
        WaftShortcuts.reportUsed(context, "c");
        // reportUsed passes the id straight to ShortcutManager's usage report.
        assertEquals(List.of("c"), shadowOf(context.getSystemService(ShortcutManager.class))
            .getReportedShortcutsUsed());
        WaftShortcuts.removeAllDynamic(context);
        // removeAllDynamic leaves no dynamic shortcuts.
        assertEquals(List.of(), labels(ShortcutManager.FLAG_MATCH_DYNAMIC));
    }

    @Test
    public void pinnedShortcutsAreDisabledAndEnabled() {
        // Under Robolectric the launcher supports pinning, so requestPin can succeed.
        assertTrue(WaftShortcuts.pins(context));
        assertTrue(WaftShortcuts.requestPin(context, tap("p", "P")));
        assertTrue(WaftShortcuts.requestPin(context, tap("q", "Q")));
        assertEquals(List.of("p:P", "q:Q"), labels(ShortcutManager.FLAG_MATCH_PINNED));
        Launcher.heard.clear();
        WaftShortcuts.disable(context, new String[] { "p" }, null);
        WaftShortcuts.disable(context, new String[] { "q" }, "Moved");
        WaftShortcuts.enable(context, new String[] { "p", "q" });
        // A null message goes to the one-argument disable, "Moved" goes to the two-argument one,
        // and enable sends both ids in a single call.
        assertEquals(List.of("disable [p]", "disable [q] Moved", "enable [p, q]"), Launcher.heard);
    }
}
