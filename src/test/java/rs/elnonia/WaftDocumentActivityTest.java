/*
 * Checks how WaftDocumentActivity opens separate document windows. start builds an intent that
 * carries initial data together with a request number keyed by a process number, and starts
 * recognises intents aimed at the class. A window built from such an intent reads both values
 * back. request answers -1 when the process number differs or the intent carried nothing.
 * shortcutIntent and initialDataOf carry data through an intent unchanged, while an ordinary data
 * URI yields no initial data.
 */
package rs.elnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaftDocumentActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startOpensADocumentWindowThatReadsBackItsDataAndRequest() {
        final WaftActivity main = Robolectric.buildActivity(WaftActivity.class).setup().get();
        // Arguments are the data "notes/1", process 7 and request 3; they are read back from the
        // window below.
        WaftDocumentActivity.start(main, "notes/1", 7, 3);
        final Intent started = shadowOf(main).getNextStartedActivity();
        assertTrue(WaftDocumentActivity.starts(started));
        final int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        // Masking with the three flags requires that each of them is set, while any other flags
        // the intent carries are allowed.
        assertEquals(flags, started.getFlags() & flags);

        final WaftDocumentActivity window = Robolectric.buildActivity(WaftDocumentActivity.class, started).setup().get();
        assertEquals("notes/1", window.initialData());
        // Worked case: the window was started for process 7 with request 3, so request(7) gives 3
        // and any other process, such as 8, gives -1.
        assertEquals(3, window.request(7));
        assertEquals(-1, window.request(8));
    }

    @Test
    public void aWindowWithoutDataOrProcessServesNoRequest() {
        final WaftDocumentActivity window = Robolectric.buildActivity(WaftDocumentActivity.class,
            new Intent(context, WaftDocumentActivity.class)).setup().get();
        assertNull(window.initialData());
        assertEquals(-1, window.request(7));
    }

    @Test
    public void shortcutIntentsAndForeignIntentsAreToldApart() {
        // The data holds a space, a slash and a '#', all of which need escaping inside a URI, and
        // it still reads back exactly.
        final Intent shortcut = WaftDocumentActivity.shortcutIntent(context, "a b/#1");
        assertEquals("a b/#1", WaftDocumentActivity.initialDataOf(shortcut));
        assertTrue(WaftDocumentActivity.starts(shortcut));
        assertNull(WaftDocumentActivity.initialDataOf(new Intent().setData(Uri.parse("https://x/notes/1"))));
        // starts matches on the class name alone, even when the package belongs to another app.
        assertTrue(WaftDocumentActivity.starts(new Intent().setComponent(
            new ComponentName("other.app", WaftDocumentActivity.class.getName()))));
        assertFalse(WaftDocumentActivity.starts(new Intent(context, WaftActivity.class)));
        // An intent with only an action and no component is not a document-window intent.
        assertFalse(WaftDocumentActivity.starts(new Intent("rs.elnonia.test.NONE")));
    }
}
