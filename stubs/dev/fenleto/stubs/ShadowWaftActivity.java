/*
 * Stand-in for the native library's side of WaftActivity's JNI bridge: keeps the intents, activity
 * results and permission results the activity forwards (see Native).
 */
package dev.fenleto.stubs;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "rs.elnonia.WaftActivity")
public class ShadowWaftActivity extends ShadowNativeActivity {
    @Implementation
    protected void onIntent(final Intent intent) {
        Native.hear("onIntent", intent);
    }

    @Implementation
    protected static void onResult(final int requestCode, final int resultCode, final Intent data) {
        Native.hear("onResult", requestCode, resultCode, data);
    }

    @Implementation
    protected static void onPermissionsResult(final int requestCode, final int[] grantResults) {
        Native.hear("onPermissionsResult", requestCode, grantResults);
    }
}
