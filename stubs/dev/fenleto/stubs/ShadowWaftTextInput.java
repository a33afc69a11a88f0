/*
 * Stand-in for the native library's side of WaftTextInput's JNI bridge: keeps each editing state
 * and editor action the text input reports (see Native).
 */
package dev.fenleto.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(className = "rs.elnonia.WaftTextInput")
public class ShadowWaftTextInput extends ShadowView {
    @Implementation
    protected void onEditingState(final long view, final String text, final int selectionStart,
            final int selectionEnd, final int composingStart, final int composingEnd) {
        Native.hear("onEditingState", view, text, selectionStart, selectionEnd, composingStart, composingEnd);
    }

    @Implementation
    protected void onEditorAction(final long view, final int actionId) {
        Native.hear("onEditorAction", view, actionId);
    }
}
