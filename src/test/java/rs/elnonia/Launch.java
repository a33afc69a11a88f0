/*
 * The start: Robolectric hosts the app here. Resolves the launcher intent of dev.fenleto.app from
 * the manifest, brings that activity up, plays native's first moves (attach the text input and the
 * window insets to a view handle) and prints what native heard. Run: mvn -q test -Dtest=Launch
 */
package rs.elnonia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import dev.fenleto.stubs.Native;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws ClassNotFoundException {
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("dev.fenleto.app");
        final Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
            .asSubclass(Activity.class);
        final WaftActivity activity = (WaftActivity) Robolectric.buildActivity(main, launch).setup().get();
        activity.textInput().attach(1);
        activity.windowInsets().attach(1);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started: " + activity.getComponentName().flattenToShortString());
        System.out.println("content: " + activity.textInput().getParent().getClass().getSimpleName()
            + " holds " + activity.textInput().getClass().getSimpleName());
        for (final Object call : Native.heard)
            System.out.println("native heard: " + call);
    }
}
