/*
 * Checks that insets dispatched to the decor view reach native only after the activity's
 * window-insets bridge is attached, with the display cutout widening the system-bar values, while
 * the text input's own listener keeps receiving them.
 */
package rs.elnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import dev.fenleto.stubs.Native;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaftWindowInsetsTest {
    @Test
    public void insetsReachNativeOnlyAfterAttachWidenedByTheCutout() {
        // The heard list is static and shared by every test, so it is emptied first.
        Native.heard.clear();
        final WaftActivity activity = Robolectric.buildActivity(WaftActivity.class).setup().get();
        final View decor = activity.getWindow().getDecorView();
        final List<WindowInsets> applied = new ArrayList<>();
        activity.textInput().setOnApplyWindowInsetsListener((view, insets) -> {
            applied.add(insets);
            return insets;
        });
        final WindowInsets insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
            .setInsets(WindowInsets.Type.systemGestures(), Insets.of(30, 0, 31, 0))
            .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null,
                Insets.of(80, 0, 0, 0)))
            .build();
        decor.dispatchApplyWindowInsets(insets);
        // Before attach, nothing is reported to native, though the text input's listener already
        // saw the insets once.
        assertNull(Native.last("onWindowInsets"));
        assertEquals(1, applied.size());

        activity.windowInsets().attach(5);
        // Running the main looper's pending work lets the report that attach queues reach native.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Native.last("onWindowInsets"));
        decor.dispatchApplyWindowInsets(insets);
        // Top is 80 from the cutout, not the status bar's 24, and left is 80 from the cutout's
        // waterfall.
        assertEquals(List.of("onWindowInsets", 5L, 80, 80, 0, 48, 0, 0, 0, 300, 30, 0, 31, 0),
            Native.last("onWindowInsets"));
        // The IME bottom of 300 still reaches the text input unchanged.
        assertEquals(Insets.of(0, 0, 0, 300), applied.get(applied.size() - 1).getInsets(WindowInsets.Type.ime()));
    }
}
