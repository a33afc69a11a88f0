/*
 * Launches the app's launcher activity under Robolectric before each test and checks what that
 * activity exposes: a hidden text input laid over the whole content view, the resources the
 * manifest points at, and the lifecycle callbacks that it forwards to the Native stub. The
 * callbacks covered are a new intent, an activity result and a permission result. Native.heard is
 * a static list, so launch clears it before building the activity. Without that, calls left over
 * from earlier tests could satisfy a Native.last lookup. Every test works on the controller and
 * activity that launch stores in the two fields.
 */
package rs.elnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.view.ViewGroup;

import dev.fenleto.app.R;
import dev.fenleto.stubs.Native;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class WaftActivityTest {
    private ActivityController<WaftActivity> controller;
    private WaftActivity activity;

    @Before
    public void launch() {
        // Cleared before the build, so that only what this launch forwards is in the list.
        Native.heard.clear();
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("dev.fenleto.app");
        // Fails here, with a plain message, if the manifest's launcher intent stops resolving to
        // WaftActivity, because the generic type below assumes that class.
        assertEquals(WaftActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible, so its views and
        // the text input already exist when a test body runs.
        controller = Robolectric.buildActivity(WaftActivity.class, launcher).setup();
        activity = controller.get();
    }

    @Test
    public void launchPutsTheHiddenTextInputOverTheWindow() {
        final WaftTextInput input = activity.textInput();
        assertNotNull(activity.windowInsets());
        assertSame(activity.findViewById(android.R.id.content), input.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, input.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, input.getLayoutParams().height);
        assertTrue(input.isFocusable());
        // The input can take focus but claims to be no text editor until a field is started, so no
        // keyboard is asked for at launch.
        assertFalse(input.onCheckIsTextEditor());
    }

    @Test
    public void resourcesResolve() throws IOException, XmlPullParserException {
        final Context context = activity;
        // The colour comes back as a packed ARGB int, so it is compared as an int literal with
        // full alpha.
        assertEquals(0xFF1E3A5F, context.getColor(R.color.ic_launcher_background));
        assertTrue(context.getDrawable(R.mipmap.ic_launcher) instanceof AdaptiveIconDrawable);
        assertEquals(R.mipmap.ic_launcher, context.getApplicationInfo().icon);
        // Finding the root tag by name shows that the network security XML was compiled and can be
        // reached through its generated id.
        assertEquals("network-security-config", nameOfFirstTag(context));
    }

    private static String nameOfFirstTag(final Context context) throws IOException, XmlPullParserException {
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.network_security_config)) {
            // Skips every parser event before the first start tag, such as the document start, so
            // getName then returns the root element's name.
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            return parser.getName();
        }
    }

    @Test
    public void newIntentResultsAndPermissionsReachNative() {
        final Intent intent = new Intent("rs.elnonia.test.AGAIN");
        controller.newIntent(intent);
        assertSame(intent, activity.getIntent());
        // Native.last returns the latest recorded call with that name as a list whose element 0 is
        // the name, so index 1 holds the first argument.
        assertSame(intent, Native.last("onIntent").get(1));

        final Intent request = new Intent("rs.elnonia.test.PICK");
        final Intent data = new Intent().putExtra("picked", 1);
        activity.startActivityForResult(request, 5);
        // The shadow delivers the result as if the started activity had answered; the request
        // intent has to be the one just started, so request code 5 is matched.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        assertEquals(List.of("onResult", 5, Activity.RESULT_OK, data), Native.last("onResult"));

        // Called directly rather than through a permission dialog; -1 is the platform's
        // PERMISSION_DENIED value.
        activity.onRequestPermissionsResult(9, new String[] { "android.permission.CAMERA" }, new int[] { -1 });
        final List<Object> permissions = Native.last("onPermissionsResult");
        assertEquals(9, permissions.get(1));
        // The grant results are an int[], so they are compared with assertArrayEquals; equals on a
        // list element would only compare identity.
        assertArrayEquals(new int[] { -1 }, (int[]) permissions.get(2));
    }

    @Test
    public void backLeftUnhandledFinishes() {
        activity.backLeftUnhandled();
        // After backLeftUnhandled the activity is finishing, which is what an unhandled back press
        // does by default.
        assertTrue(activity.isFinishing());
    }
}
