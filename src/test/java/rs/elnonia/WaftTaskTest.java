/*
 * Tests WaftTask, which sets an activity's task description and works with the app's tasks through
 * ActivityManager.AppTask. Described keeps the TaskDescription that WaftTask hands it, so the icon
 * that WaftTask scaled can be checked before Activity handles it. The task tests give the
 * ActivityManager shadow fake AppTasks with ids and base intents, some of them document intents
 * from WaftDocumentActivity.start. They then check listing, restorable ids for a process, initial
 * data, moving a task to the front and removing one, including unknown ids.
 */
package rs.elnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

@RunWith(RobolectricTestRunner.class)
public class WaftTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ActivityManager activities = context.getSystemService(ActivityManager.class);

    /** Keeps the description it is handed, before Activity fits the icon to its own square. */
    public static class Described extends Activity {
        /**
         * Holds the last description passed in; it stays null until setTaskDescription is called.
         */
        ActivityManager.TaskDescription description;

        @Override
        public void setTaskDescription(final ActivityManager.TaskDescription description) {
            this.description = description;
            // Still calls super, so the activity's normal handling runs after the capture.
            super.setTaskDescription(description);
        }
    }

    @Test
    public void describeSetsTheLabelColourAndAScaledIcon() {
        final Described activity = Robolectric.buildActivity(Described.class).setup().get();
        // The launcher's large icon size is the limit that describe scales the icon to.
        final int size = activities.getLauncherLargeIconSize();
        // Passes size*2 by size pixels with the colour 0xFF336699.
        WaftTask.describe(activity, "Notes", new int[size * 2 * size], size * 2, size, 0xFF336699);
        assertEquals("Notes", activity.description.getLabel());
        assertEquals(0xFF336699, activity.description.getPrimaryColor());
        assertEquals(size, activity.description.getIcon().getWidth());
        // Worked case: the 2:1 image is scaled to width size, so its height becomes size / 2.
        assertEquals(size / 2, activity.description.getIcon().getHeight());

        WaftTask.describe(activity, "Small", new int[4], 2, 2, 0);
        // A 2 by 2 image is already under the limit and is not enlarged.
        assertEquals(2, activity.description.getIcon().getWidth());
        WaftTask.describe(activity, "Plain", null, 0, 0, 0);
        // Null pixels give a description without an icon.
        assertNull(activity.description.getIcon());
    }

    private ActivityManager.AppTask task(final int id, final Intent base) {
        // Creates an AppTask backed only by the shadow, whose task info is set just below.
        final ActivityManager.AppTask task = ShadowAppTask.newInstance();
        final ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.taskId = id;
        info.baseIntent = base;
        shadowOf(task).setTaskInfo(info);
        return task;
    }

    private Intent document(final String data, final long process) {
        // Starts a document window with request 1; the intent it starts is used as the fake task's
        // base intent.
        WaftDocumentActivity.start(context, data, process, 1);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void appTasksAreListedRaisedRemovedAndRead() {
        final List<ActivityManager.AppTask> tasks = new ArrayList<>();
        tasks.add(task(11, document("a", 7)));
        tasks.add(task(12, document("b", 8)));
        tasks.add(task(13, new Intent(context, WaftActivity.class)));
        shadowOf(activities).setAppTasks(tasks);

        assertArrayEquals(new int[] { 11, 12, 13 }, WaftTask.taskIds(context));
        // Worked case: task 11 belongs to process 7 and task 13 is no document, so for process 7
        // only task 12 (process 8) is restorable, and for process 9 both 11 and 12 are.
        assertArrayEquals(new int[] { 12 }, WaftTask.restorableTaskIds(context, 7));
        assertArrayEquals(new int[] { 11, 12 }, WaftTask.restorableTaskIds(context, 9));
        assertEquals("a", WaftTask.initialData(context, 11));
        // Task 13's base intent is a plain WaftActivity intent, so it has no initial data; the
        // unknown id 99 also gives null.
        assertNull(WaftTask.initialData(context, 13));
        assertNull(WaftTask.initialData(context, 99));

        assertTrue(WaftTask.moveToFront(context, 12));
        assertTrue(shadowOf(tasks.get(1)).hasMovedToFront());
        assertTrue(WaftTask.remove(context, 11));
        assertTrue(shadowOf(tasks.get(0)).isFinishedAndRemoved());
        assertFalse(WaftTask.moveToFront(context, 99));
        // For an id that is not in the list, both calls return false and change nothing.
        assertFalse(WaftTask.remove(context, 99));
    }
}
