/*
 * Stand-in for the host's loading of the native library: under Robolectric NativeActivity.onCreate
 * cannot load it (the sandbox class loader is no BaseDexClassLoader), so this shadow skips that
 * part and runs Activity.onCreate alone. NativeActivity's own native calls are no-ops here.
 */
package dev.fenleto.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected void onCreate(final Bundle savedInstanceState) {
        reflector(ActivityReflector.class, activity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
