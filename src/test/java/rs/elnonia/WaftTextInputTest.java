/*
 * Tests WaftTextInput, the hidden view that joins the soft keyboard and hardware keys to native
 * text editing. The Keyboard shadow records restartInput, updateSelection and updateExtractedText
 * calls, and Native.heard records what native is told. attach binds the input to handle 7 and
 * clears both lists. start begins a field, seeds its text and clears them again, so that each test
 * sees only its own traffic. Edits made by keys or through the InputConnection reach native as
 * onEditingState, carrying the text, the selection and the composing range, at most once per
 * batch. State pushed from native is applied without an echo unless clamping changed it, and after
 * stop native hears nothing.
 */
package rs.elnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import dev.fenleto.stubs.Native;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WaftTextInputTest.Keyboard.class)
public class WaftTextInputTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    /** The input method's side: what the keyboard heard, besides Robolectric's own bookkeeping. */
    @Implements(InputMethodManager.class)
    public static class Keyboard extends ShadowInputMethodManager {
        /**
         * Static, so it is cleared in attach and start to keep one test's calls out of the next.
         */
        static final List<String> heard = new ArrayList<>();

        @Implementation
        protected void restartInput(final View view) {
            heard.add("restart");
        }

        @Implementation
        protected void updateSelection(final View view, final int selStart, final int selEnd,
                final int candidatesStart, final int candidatesEnd) {
            // Records both ranges, so the checks can see the selection and the composing span the
            // keyboard was given.
            heard.add("selection " + selStart + ".." + selEnd + " " + candidatesStart + ".." + candidatesEnd);
        }

        @Implementation
        protected void updateExtractedText(final View view, final int token, final ExtractedText text) {
            heard.add("extracted " + token + " " + text.text);
        }
    }

    private WaftActivity activity;
    private WaftTextInput input;
    private InputMethodManager keyboard;

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(WaftActivity.class).setup().get();
        keyboard = activity.getSystemService(InputMethodManager.class);
        input = activity.textInput();
        // Handle 7 is echoed back in every native call, as a long (7L in state).
        input.attach(7);
        // Drains the work queued by attach before the lists are cleared, so it never shows up in a
        // test.
        idle();
        Keyboard.heard.clear();
        Native.heard.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(final int inputType, final int imeOptions, final String label, final String text,
            final int selection) {
        input.start(inputType, imeOptions, label);
        // Puts the caret at selection, with no range selected and no composing span (-1, -1).
        input.setEditingState(text, selection, selection, -1, -1);
        idle();
        Native.heard.clear();
        Keyboard.heard.clear();
    }

    private void key(final int code, final int meta) {
        // Sends only a key-down, through the activity, so it reaches the focused input the way a
        // real key press would.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
    }

    private List<Object> state(final String text, final int start, final int end, final int composingStart,
            final int composingEnd) {
        return List.of("onEditingState", 7L, text, start, end, composingStart, composingEnd);
    }

    private InputConnection connection() {
        // A fresh EditorInfo on each call; the result is null while no field is started.
        return input.onCreateInputConnection(new EditorInfo());
    }

    @Test
    public void startShowsTheKeyboardAndRestartsInputOnlyForAChangedField() {
        assertFalse(input.onCheckIsTextEditor());
        // Before start the view is no editor and offers no connection.
        assertNull(connection());

        input.start(TEXT, EditorInfo.IME_ACTION_GO, "Go");
        idle();
        assertTrue(input.hasFocus());
        assertTrue(input.onCheckIsTextEditor());
        // Starting a field focuses the input and shows the soft keyboard.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        final EditorInfo info = new EditorInfo();
        input.onCreateInputConnection(info);
        assertEquals(TEXT, info.inputType);
        assertEquals("Go", info.actionLabel);
        assertEquals(EditorInfo.IME_ACTION_GO, info.actionId);

        input.start(TEXT, EditorInfo.IME_ACTION_GO, "Go");
        idle();
        // The two identical starts produced one restart, because only the first one changed the
        // field.
        assertEquals(List.of("restart"), Keyboard.heard);

        input.start(InputType.TYPE_NULL, EditorInfo.IME_ACTION_GO, "Go");
        idle();
        assertEquals(List.of("restart", "restart"), Keyboard.heard);
        // Changing the input type is a change and restarts input again; TYPE_NULL also hides the
        // soft keyboard.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        input.stop();
        idle();
        assertFalse(input.onCheckIsTextEditor());
        // After stop the input is again no editor and offers no connection.
        assertNull(connection());
    }

    @Test
    public void nativeStateIsClampedAndNeverEchoed() {
        start(TEXT, 0, null, "", 0);
        // The selection 1..3 and composing span 0..5 both fit inside "hello", so nothing needs
        // clamping.
        input.setEditingState("hello", 1, 3, 0, 5);
        idle();
        // State that came from native is not reported back to native.
        assertTrue(Native.heard.isEmpty());
        final BaseInputConnection connection = (BaseInputConnection) connection();
        assertEquals(0, BaseInputConnection.getComposingSpanStart(connection.getEditable()));
        assertEquals(5, BaseInputConnection.getComposingSpanEnd(connection.getEditable()));
        assertEquals("el", connection.getSelectedText(0).toString());
        // The keyboard is told the new selection first and then restarted.
        assertEquals(List.of("selection 1..3 0..5", "restart"), Keyboard.heard);

        input.setEditingState("ab", 5, 9, -1, -1);
        idle();
        // Worked case: 5..9 is clamped to the length of "ab", giving 2..2; this differs from what
        // native sent, so native is told once.
        assertEquals(List.of(state("ab", 2, 2, -1, -1)), Native.heard);
    }

    @Test
    public void hardwareKeysTypeAndDeleteByGrapheme() {
        start(TEXT, 0, null, "abc", 3);
        // Typing "d" at caret 3 gives "abcd" with the caret at 4.
        key(KeyEvent.KEYCODE_D, 0);
        assertEquals(List.of(state("abcd", 4, 4, -1, -1)), Native.heard);
        // The emoji is a surrogate pair, so it counts as two chars and the caret moves to 6.
        connection().commitText("\uD83D\uDE00", 1);
        assertEquals(state("abcd\uD83D\uDE00", 6, 6, -1, -1), Native.last("onEditingState"));
        key(KeyEvent.KEYCODE_DEL, 0);
        // DEL removes the whole grapheme, both chars, and does not split the pair.
        assertEquals(state("abcd", 4, 4, -1, -1), Native.last("onEditingState"));
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON);
        // Shift+Left twice keeps the anchor at 4 and moves the other end to 2, so start can be
        // greater than end.
        assertEquals(state("abcd", 4, 2, -1, -1), Native.last("onEditingState"));
        key(KeyEvent.KEYCODE_FORWARD_DEL, 0);
        // Forward delete on a selection removes exactly the selected "cd".
        assertEquals(state("ab", 2, 2, -1, -1), Native.last("onEditingState"));
        key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        key(KeyEvent.KEYCODE_FORWARD_DEL, 0);
        // With the caret at 2, Left moves it to 1, and forward delete then removes 'b'.
        assertEquals(state("a", 1, 1, -1, -1), Native.last("onEditingState"));
        key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_SHIFT_ON);
        // From 0, Shift+Right selects 0..1.
        assertEquals(state("a", 0, 1, -1, -1), Native.last("onEditingState"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        // The first Right collapses the selection to 1; the second is at the end of the text and
        // changes nothing.
        assertEquals(state("a", 1, 1, -1, -1), Native.last("onEditingState"));
        // 11 reports: one for each key or commit that changed the state; the last Right, which
        // changed nothing, sent none.
        assertEquals(11, Native.heard.size());
        assertTrue(Keyboard.heard.contains("selection 0..1 -1..-1"));
    }

    @Test
    public void upAndDownMoveAcrossLines() {
        start(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0, null, "ab\ncd", 4);
        // Caret 4 is column 1 of "cd"; Up moves to the same column on "ab", which is index 1.
        key(KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals(state("ab\ncd", 1, 1, -1, -1), Native.last("onEditingState"));
        // Shift+Down keeps the anchor at 1 and extends the selection to column 1 of the next line,
        // index 4.
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_SHIFT_ON);
        assertEquals(state("ab\ncd", 1, 4, -1, -1), Native.last("onEditingState"));
    }

    @Test
    public void enterBreaksAMultiLineFieldAndFiresTheActionOfASingleLineOne() {
        start(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_SEARCH, null, "ab", 2);
        key(KeyEvent.KEYCODE_ENTER, 0);
        // In a multi-line field Enter inserts a newline, and the search action does not fire.
        assertEquals(List.of(state("ab\n", 3, 3, -1, -1)), Native.heard);

        start(TEXT, EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI, null, "ab", 2);
        key(KeyEvent.KEYCODE_ENTER, 0);
        // In a single-line field Enter fires the action; the IME_FLAG_NO_EXTRACT_UI bit is not
        // part of the action id native receives.
        assertEquals(List.of(List.of("onEditorAction", 7L, EditorInfo.IME_ACTION_SEARCH)), Native.heard);
    }

    @Test
    public void theInputConnectionReportsOncePerBatch() {
        start(TEXT, 0, null, "ab", 2);
        final InputConnection connection = connection();
        connection.beginBatchEdit();
        connection.commitText("c", 1);
        connection.setComposingText("de", 1);
        // Nothing is reported while a batch is open.
        assertTrue(Native.heard.isEmpty());
        assertFalse(connection.endBatchEdit());
        // Ending the outermost batch returns false and sends one report, with "de" as the
        // composing span 3..5.
        assertEquals(List.of(state("abcde", 5, 5, 3, 5)), Native.heard);

        connection.setComposingText("", 1);
        // Empty composing text removes "de" and clears the span.
        assertEquals(state("abc", 3, 3, -1, -1), Native.last("onEditingState"));
        connection.setSelection(1, 2);
        connection.deleteSurroundingText(1, 0);
        // Worked case: selection 1..2 of "abc"; deleting one char before it removes 'a', so "bc"
        // has selection 0..1.
        assertEquals(state("bc", 0, 1, -1, -1), Native.last("onEditingState"));
        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Editor actions from the keyboard reach native along with the handle.
        assertEquals(List.of("onEditorAction", 7L, EditorInfo.IME_ACTION_DONE), Native.last("onEditorAction"));

        input.setEditingState("xyz", -1, -1, -1, -1);
        idle();
        Native.heard.clear();
        assertTrue(connection.deleteSurroundingText(1, 1));
        assertEquals("xyz", connection.getExtractedText(new ExtractedTextRequest(), 0).text.toString());
        // With no selection (-1), deleteSurroundingText still returns true but removes nothing,
        // and native hears nothing.
        assertTrue(Native.heard.isEmpty());
    }

    @Test
    public void theKeyboardMonitorsExtractedTextUntilAskedWithoutTheFlag() {
        start(TEXT, 0, null, "ab", 2);
        final InputConnection connection = connection();
        final ExtractedTextRequest request = new ExtractedTextRequest();
        request.token = 4;
        // The MONITOR flag registers token 4, so later edits push extracted text to the keyboard
        // under that token.
        assertEquals("ab", connection.getExtractedText(request, InputConnection.GET_EXTRACTED_TEXT_MONITOR).text);
        connection.commitText("c", 1);
        assertTrue(Keyboard.heard.contains("extracted 4 abc"));
        // Asking again without the flag ends the monitoring.
        connection.getExtractedText(request, 0);
        Keyboard.heard.clear();
        connection.commitText("d", 1);
        // After that, an edit only updates the selection, here 4..4 after "abcd".
        assertEquals(List.of("selection 4..4 -1..-1"), Keyboard.heard);
    }

    @Test
    public void nativeHearsNothingAfterStop() {
        start(TEXT, 0, null, "ab", 2);
        final InputConnection connection = connection();
        input.stop();
        idle();
        connection.commitText("c", 1);
        key(KeyEvent.KEYCODE_D, 0);
        // Neither a connection obtained before stop nor a key press reaches native once stop has
        // run.
        assertTrue(Native.heard.isEmpty());
    }
}
