/*
 * Acts as the focusable editor an input method connects to, holding text, selection and composing
 * span in one SpannableStringBuilder shared by hardware key handling and the keyboard's
 * Connection. Calls from native code are posted to the main looper, where framework callbacks also
 * run. Every change passes through beginEdit and endEdit: the outermost endEdit compares against
 * its snapshot, tells the input method what changed, and reports to native code only when the
 * state differs from the last one exchanged. start and stop decide whether the view counts as a
 * text editor at all.
 */
package rs.elnonia;

import android.content.Context;
import android.icu.text.BreakIterator;
import android.os.Handler;
import android.os.Looper;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.Objects;

/**
 * Android text-input view that bridges software-keyboard state to native code.
 *
 * <p>
 * Owns the Android focusable node used by {@link InputMethodManager}, mirrors the editor text and
 * keeps native and keyboard state synchronized.
 */
final class WaftTextInput extends View {
	private static final long NO_VIEW = -1L;

	/**
	 * Entry points from other threads post here, so the fields below are used on the main thread.
	 */
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final InputMethodManager inputMethods;
	private final SpannableStringBuilder editable = new SpannableStringBuilder();
	/**
	 * Unbounded width means lines break only at newlines; used only for moving up and down.
	 */
	private final Layout lines;
	/**
	 * Used by setState to mark a composing region; the input method gets its own Connection.
	 */
	private final BaseInputConnection composer;

	private long view = NO_VIEW;
	private Field field;
	/**
	 * Saved when the keyboard asks to monitor extracted text; tellKeyboard then pushes the full
	 * text on each change.
	 */
	private ExtractedTextRequest extractMonitor;
	/**
	 * Last state sent to or received from native code; endEdit compares against it to avoid
	 * echoing.
	 */
	private State known = State.NONE;
	/**
	 * Snapshot taken at the outermost beginEdit; editDepth counts nesting so only the outermost
	 * endEdit acts.
	 */
	private State editStart;
	private int editDepth;

	WaftTextInput(final Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		inputMethods = context.getSystemService(InputMethodManager.class);
		composer = new BaseInputConnection(this, true) {
			@Override
			public Editable getEditable() {
				return editable;
			}
		};
		lines = DynamicLayout.Builder.obtain(editable, new TextPaint(), Integer.MAX_VALUE).build();
	}

	void attach(final long nativeView) {
		mainThread.post(() -> view = nativeView);
	}

	void start(final int inputType, final int imeOptions, final String actionLabel) {
		final Field started = new Field(inputType, imeOptions, actionLabel);
		mainThread.post(() -> startField(started));
	}

	void stop() {
		mainThread.post(this::stopField);
	}

	/**
	 * Applies native editor state. May be called from any thread; work is posted to the main looper.
	 *
	 * @param text
	 *          replacement text
	 * @param selectionStart
	 *          selection start, or -1 when absent
	 * @param selectionEnd
	 *          selection end, or -1 when absent
	 * @param composingStart
	 *          composing span start, or -1 when absent
	 * @param composingEnd
	 *          composing span end, or -1 when absent
	 */
	void setEditingState(final String text, final int selectionStart, final int selectionEnd, final int composingStart,
			final int composingEnd) {
		final State state = new State(text, selectionStart, selectionEnd, composingStart, composingEnd);
		mainThread.post(() -> setState(state));
	}

	private void startField(final Field started) {
		// Input restarts only when the configuration differs, so repeating the same start just
		// refocuses and shows the keyboard.
		final boolean changed = !started.equals(field);
		field = started;
		requestFocus();
		if (changed) {
			inputMethods.restartInput(this);
		}
		if (started.inputType == InputType.TYPE_NULL) {
			hideKeyboard();
		} else {
			inputMethods.showSoftInput(this, 0);
		}
	}

	private void stopField() {
		// Clearing field before restartInput makes the new connection request get null from
		// onCreateInputConnection.
		field = null;
		hideKeyboard();
		inputMethods.restartInput(this);
	}

	private void hideKeyboard() {
		inputMethods.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	private void setState(final State state) {
		final State old = State.of(editable);
		final boolean restart = !state.text.equals(old.text) || state.composingStart != old.composingStart
				|| state.composingEnd != old.composingEnd;
		// known is set before editing so endEdit finds nothing new and does not echo native's own
		// state back. Text or composing changes restart input so the keyboard rereads everything;
		// selection-only changes reach it through updateSelection.
		known = state;
		beginEdit();
		if (!state.text.equals(old.text)) {
			editable.replace(0, editable.length(), state.text);
		}
		if (state.selectionStart >= 0 && state.selectionEnd >= 0) {
			// Offsets are clamped: native text "ab" with selection 5..5 becomes 2..2, which
			// differs from known, so endEdit reports the corrected state back.
			Selection.setSelection(editable, clamped(state.selectionStart), clamped(state.selectionEnd));
		} else {
			Selection.removeSelection(editable);
		}
		// An empty or reversed composing range clears the span.
		if (state.composingStart >= 0 && state.composingStart < state.composingEnd) {
			composer.setComposingRegion(state.composingStart, state.composingEnd);
		} else {
			BaseInputConnection.removeComposingSpans(editable);
		}
		endEdit();
		if (restart && field != null) {
			inputMethods.restartInput(this);
		}
	}

	private int clamped(final int offset) {
		return Math.max(0, Math.min(editable.length(), offset));
	}

	private void beginEdit() {
		if (editDepth++ == 0) {
			editStart = State.of(editable);
		}
	}

	private void endEdit() {
		// An unmatched endEdit at depth zero is ignored instead of going negative.
		if (editDepth == 0 || --editDepth > 0) {
			return;
		}
		final State state = State.of(editable);
		if (!state.equals(editStart)) {
			tellKeyboard(state);
		}
		// Native code hears about a change only while a field is active.
		if (field != null && !state.equals(known)) {
			known = state;
			onEditingState(view, state.text, state.selectionStart, state.selectionEnd, state.composingStart,
					state.composingEnd);
		}
	}

	private void tellKeyboard(final State state) {
		inputMethods.updateSelection(this, state.selectionStart, state.selectionEnd, state.composingStart,
				state.composingEnd);
		if (extractMonitor != null) {
			inputMethods.updateExtractedText(this, extractMonitor.token, extracted());
		}
	}

	private ExtractedText extracted() {
		final ExtractedText extracted = new ExtractedText();
		extracted.text = editable.toString();
		// -1 partial offsets mark the whole text as replaced rather than a range.
		extracted.partialStartOffset = -1;
		extracted.partialEndOffset = -1;
		extracted.selectionStart = Selection.getSelectionStart(editable);
		extracted.selectionEnd = Selection.getSelectionEnd(editable);
		return extracted;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return field != null;
	}

	@Override
	public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
		if (field == null) {
			return null;
		}
		outAttrs.inputType = field.inputType;
		outAttrs.imeOptions = field.imeOptions;
		// actionId comes from the IME_MASK_ACTION bits only when a custom label exists.
		if (field.actionLabel != null) {
			outAttrs.actionLabel = field.actionLabel;
			outAttrs.actionId = field.imeOptions & EditorInfo.IME_MASK_ACTION;
		}
		outAttrs.initialSelStart = Selection.getSelectionStart(editable);
		outAttrs.initialSelEnd = Selection.getSelectionEnd(editable);
		outAttrs.setInitialSurroundingText(editable);
		return new Connection();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Reads as (field != null && type(event)) || super, so unhandled keys, or any key without
		// a field, go to View.
		return field != null && type(event) || super.onKeyDown(keyCode, event);
	}

	private boolean type(final KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DEL :
				return delete(true);
			case KeyEvent.KEYCODE_FORWARD_DEL :
				return delete(false);
			case KeyEvent.KEYCODE_ENTER :
			case KeyEvent.KEYCODE_NUMPAD_ENTER :
				// Enter inserts the key's character in multi-line fields; otherwise it fires the
				// editor action and is consumed.
				if ((field.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
					return insert(event.getUnicodeChar());
				}
				onEditorAction(view, field.imeOptions & EditorInfo.IME_MASK_ACTION);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT :
				return moveAcross(true, event.isShiftPressed());
			case KeyEvent.KEYCODE_DPAD_RIGHT :
				return moveAcross(false, event.isShiftPressed());
			case KeyEvent.KEYCODE_DPAD_UP :
				return moveLine(true, event.isShiftPressed());
			case KeyEvent.KEYCODE_DPAD_DOWN :
				return moveLine(false, event.isShiftPressed());
			default :
				return insert(event.getUnicodeChar());
		}
	}

	/**
	 * Moves the selection end by one grapheme; with shift the start stays as anchor. In "abc" with
	 * caret 1, right gives 2..2 and shift-right gives 1..2.
	 */
	private boolean moveAcross(final boolean leftward, final boolean selecting) {
		final int start = Selection.getSelectionStart(editable);
		final int end = Selection.getSelectionEnd(editable);
		if (start < 0 || end < 0) {
			return false;
		}
		final int next = leftward ? characterBefore(end) : characterAfter(end);
		beginEdit();
		Selection.setSelection(editable, selecting ? start : next, next);
		endEdit();
		return true;
	}

	private boolean moveLine(final boolean upward, final boolean selecting) {
		if (Selection.getSelectionStart(editable) < 0) {
			return false;
		}
		beginEdit();
		if (selecting) {
			if (upward) {
				Selection.extendUp(editable, lines);
			} else {
				Selection.extendDown(editable, lines);
			}
		} else if (upward) {
			Selection.moveUp(editable, lines);
		} else {
			Selection.moveDown(editable, lines);
		}
		endEdit();
		return true;
	}

	private boolean delete(final boolean backward) {
		final int start = Selection.getSelectionStart(editable);
		final int end = Selection.getSelectionEnd(editable);
		if (start < 0 || end < 0) {
			return false;
		}
		int from = Math.min(start, end);
		int to = Math.max(start, end);
		// A collapsed caret widens to one grapheme on the chosen side: "abc" with caret 2,
		// backward, deletes 1..2 ("b") and leaves the caret at 1.
		if (from == to) {
			if (backward) {
				from = characterBefore(to);
			} else {
				to = characterAfter(from);
			}
		}
		beginEdit();
		editable.delete(from, to);
		Selection.setSelection(editable, from);
		endEdit();
		return true;
	}

	private boolean insert(final int codePoint) {
		final int start = Selection.getSelectionStart(editable);
		final int end = Selection.getSelectionEnd(editable);
		// Keys with no character (0) or negative values are not handled.
		if (codePoint <= 0 || start < 0 || end < 0) {
			return false;
		}
		final String text = new String(Character.toChars(codePoint));
		final int from = Math.min(start, end);
		final int to = Math.max(start, end);
		beginEdit();
		editable.replace(from, to, text);
		// The caret advances by the char count, so a supplementary character moves it by 2.
		Selection.setSelection(editable, from + text.length());
		endEdit();
		return true;
	}

	private int characterBefore(final int offset) {
		final BreakIterator iterator = BreakIterator.getCharacterInstance();
		iterator.setText(editable.toString());
		final int previous = iterator.preceding(Math.min(offset, editable.length()));
		// Grapheme boundary before offset, or 0 at the start.
		return previous == BreakIterator.DONE ? 0 : previous;
	}

	private int characterAfter(final int offset) {
		final BreakIterator iterator = BreakIterator.getCharacterInstance();
		iterator.setText(editable.toString());
		final int next = iterator.following(Math.max(offset, 0));
		// Grapheme boundary after offset, or the text length at the end.
		return next == BreakIterator.DONE ? editable.length() : next;
	}

	private native void onEditingState(long view, String text, int selectionStart, int selectionEnd, int composingStart,
			int composingEnd);

	private native void onEditorAction(long view, int actionId);

	/**
	 * Value snapshot of the editor; -1 marks an absent selection or composing bound, and NONE is
	 * the starting known state.
	 */
	private static final class State {
		static final State NONE = new State("", -1, -1, -1, -1);

		final String text;
		final int selectionStart;
		final int selectionEnd;
		final int composingStart;
		final int composingEnd;

		State(final String text, final int selectionStart, final int selectionEnd, final int composingStart,
				final int composingEnd) {
			this.text = text;
			this.selectionStart = selectionStart;
			this.selectionEnd = selectionEnd;
			this.composingStart = composingStart;
			this.composingEnd = composingEnd;
		}

		static State of(final SpannableStringBuilder editable) {
			return new State(editable.toString(), Selection.getSelectionStart(editable),
					Selection.getSelectionEnd(editable), BaseInputConnection.getComposingSpanStart(editable),
					BaseInputConnection.getComposingSpanEnd(editable));
		}

		@Override
		public boolean equals(final Object other) {
			if (!(other instanceof State)) {
				return false;
			}
			final State state = (State) other;
			return text.equals(state.text) && selectionStart == state.selectionStart
					&& selectionEnd == state.selectionEnd && composingStart == state.composingStart
					&& composingEnd == state.composingEnd;
		}

		@Override
		public int hashCode() {
			return Objects.hash(text, selectionStart, selectionEnd, composingStart, composingEnd);
		}
	}

	/**
	 * Equality, label included, decides whether startField restarts input.
	 */
	private static final class Field {
		final int inputType;
		final int imeOptions;
		final String actionLabel;

		Field(final int inputType, final int imeOptions, final String actionLabel) {
			this.inputType = inputType;
			this.imeOptions = imeOptions;
			this.actionLabel = actionLabel;
		}

		@Override
		public boolean equals(final Object other) {
			if (!(other instanceof Field)) {
				return false;
			}
			final Field field = (Field) other;
			return inputType == field.inputType && imeOptions == field.imeOptions
					&& Objects.equals(actionLabel, field.actionLabel);
		}

		@Override
		public int hashCode() {
			return Objects.hash(inputType, imeOptions, actionLabel);
		}
	}

	private final class Connection extends BaseInputConnection {
		private int batches;

		Connection() {
			super(WaftTextInput.this, true);
		}

		@Override
		public Editable getEditable() {
			return editable;
		}

		@Override
		public boolean beginBatchEdit() {
			// Each batch nests an edit, so keyboard and native code hear once when the outermost
			// batch ends.
			batches++;
			beginEdit();
			return true;
		}

		@Override
		public boolean endBatchEdit() {
			if (batches == 0) {
				return false;
			}
			batches--;
			endEdit();
			// Reports whether a batch is still open.
			return batches > 0;
		}

		@Override
		public void closeConnection() {
			super.closeConnection();
			// Closes batches left open so editDepth falls back and pending changes are reported.
			while (batches > 0) {
				endBatchEdit();
			}
		}

		@Override
		public boolean setSelection(final int start, final int end) {
			// Wrapping the base call in a batch routes its change through endEdit.
			beginBatchEdit();
			final boolean changed = super.setSelection(start, end);
			endBatchEdit();
			return changed;
		}

		@Override
		public boolean setComposingText(final CharSequence text, final int newCursorPosition) {
			beginBatchEdit();
			// Empty composing text is committed instead of set.
			final boolean changed = text.length() == 0 ? super.commitText(text, newCursorPosition)
					: super.setComposingText(text, newCursorPosition);
			endBatchEdit();
			return changed;
		}

		@Override
		public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
			if (Selection.getSelectionStart(editable) < 0) {
				// With no selection nothing is deleted, yet true is returned.
				return true;
			}
			return super.deleteSurroundingText(beforeLength, afterLength);
		}

		@Override
		public boolean performEditorAction(final int actionId) {
			if (field != null) {
				onEditorAction(view, actionId);
			}
			return true;
		}

		@Override
		public ExtractedText getExtractedText(final ExtractedTextRequest request, final int flags) {
			// A call without the monitor flag stops later updates.
			extractMonitor = (flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) == 0 ? null : request;
			return extracted();
		}
	}
}
