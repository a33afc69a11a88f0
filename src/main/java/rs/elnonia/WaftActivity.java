/*
 * Hosts the native app in a NativeActivity, adding a hidden keyboard text field and tracking of
 * system-bar insets, both reached by the native driver through package-private accessors. Activity
 * callbacks for new intents, activity results and permission results are forwarded to native
 * methods. The driver hands a Back press the app declines back to the default handling through
 * backLeftUnhandled.
 */
package rs.elnonia;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

public class WaftActivity extends NativeActivity {
    /** Hidden text field bridging the on-screen keyboard (see {@link WaftTextInput}). */
    private WaftTextInput textInput;

    /** System-bar insets fed back to the app (see {@link WaftWindowInsets}). */
    private WaftWindowInsets windowInsets;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Both helpers are made before super.onCreate, which starts the native side, so the
        // accessors below never return null to it.
        textInput = new WaftTextInput(this);
        windowInsets = new WaftWindowInsets();
        super.onCreate(savedInstanceState);
        // Watching the decor view comes after super.onCreate, once the window has been set up.
        windowInsets.hear(getWindow().getDecorView());
        // The text field spans the whole window.
        addContentView(textInput, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The text-input bridge, for the native driver below. */
    WaftTextInput textInput() {
        return textInput;
    }

    /** The window-insets source, for the native driver below. */
    WaftWindowInsets windowInsets() {
        return windowInsets;
    }

    /// Lets go of the system Back button: lets {@link NativeActivity} handle it
    /// as it would by default.
    ///
    /// Called from the native driver once the app declines Back; the default
    /// handling runs on the UI thread.
    void backLeftUnhandled() {
        runOnUiThread(new Runnable() {
            @Override
            @SuppressWarnings("deprecation") // the non-predictive Back path is deprecated in API 33+.
            public void run() {
                WaftActivity.super.onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the newest one, which is where
        // WaftDocumentActivity reads its data and request from.
        setIntent(intent);
        try {
            onIntent(intent);
        } catch (final UnsatisfiedLinkError ignored) {
            // The native side may not be linked yet; the intent stays available through getIntent().
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and the grant results reach the native side; the permission names
        // are dropped.
        onPermissionsResult(requestCode, grantResults);
    }

    private native void onIntent(Intent intent);

    private static native void onResult(int requestCode, int resultCode, Intent data);

    private static native void onPermissionsResult(int requestCode, int[] grantResults);
}
