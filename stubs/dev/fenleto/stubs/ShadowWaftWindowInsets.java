/*
 * Stand-in for the native library's side of WaftWindowInsets' JNI bridge: keeps each report of
 * system-bar, IME and gesture insets (see Native).
 */
package dev.fenleto.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "rs.elnonia.WaftWindowInsets")
public class ShadowWaftWindowInsets {
    @Implementation
    protected void onWindowInsets(final long view, final int systemLeft, final int systemTop, final int systemRight,
            final int systemBottom, final int imeLeft, final int imeTop, final int imeRight, final int imeBottom,
            final int gesturesLeft, final int gesturesTop, final int gesturesRight, final int gesturesBottom) {
        Native.hear("onWindowInsets", view, systemLeft, systemTop, systemRight, systemBottom, imeLeft, imeTop,
            imeRight, imeBottom, gesturesLeft, gesturesTop, gesturesRight, gesturesBottom);
    }
}
