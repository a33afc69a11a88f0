/*
 * Wraps ActivityManager calls for this app's own tasks: setting the calling activity's recents
 * label, icon and color, and finding, raising, removing or listing tasks by id. Every id-based
 * call re-reads getAppTasks and matches on taskId through task(), so nothing is cached between
 * calls. An id that no longer exists yields false or null. restorableTaskIds and initialData read
 * each task's base intent through WaftDocumentActivity helpers.
 */
package rs.elnonia;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * {@link android.app.ActivityManager} task operations.
 *
 * <p>
 * This stateless holder queries the current application tasks, describes the task of the
 * calling activity and performs {@link android.app.ActivityManager.AppTask} lifecycle operations.
 */
final class WaftTask {
	/**
	 * SDK level from which describe first tries the TaskDescription builder; below it only the
	 * older constructor is used.
	 */
	private static final int ICON_BY_BUILDER = 37;

	private WaftTask() {
	}

	static void describe(final Activity activity, final String label, final int[] iconPixels, final int iconWidth,
			final int iconHeight, final int primaryColor) {
		// The icon is built only when pixels are given.
		final Bitmap icon = iconPixels == null ? null : icon(activity, iconPixels, iconWidth, iconHeight);
		final ActivityManager.TaskDescription description = Build.VERSION.SDK_INT >= ICON_BY_BUILDER
				? built(label, icon, primaryColor) : null;
		// Falls back to the three-argument constructor when built() returns null or the SDK is
		// older, so the label and color are set either way.
		activity.setTaskDescription(
				description != null ? description : new ActivityManager.TaskDescription(label, icon, primaryColor));
	}

	static boolean moveToFront(final Context context, final int taskId) {
		final ActivityManager.AppTask task = task(context, taskId);
		if (task == null) {
			return false;
		}
		task.moveToFront();
		return true;
	}

	static boolean remove(final Context context, final int taskId) {
		final ActivityManager.AppTask task = task(context, taskId);
		if (task == null) {
			return false;
		}
		task.finishAndRemoveTask();
		return true;
	}

	static int[] taskIds(final Context context) {
		final List<ActivityManager.AppTask> tasks = context.getSystemService(ActivityManager.class).getAppTasks();
		final int[] ids = new int[tasks.size()];
		for (int index = 0; index < ids.length; index++) {
			ids[index] = tasks.get(index).getTaskInfo().taskId;
		}
		return ids;
	}

	/**
	 * Keeps tasks whose base intent starts WaftDocumentActivity and was not requested by
	 * requester. The array is sized for every task and trimmed afterwards: with three tasks of
	 * which two match, count ends at 2 and a two-element copy is returned.
	 */
	static int[] restorableTaskIds(final Context context, final long requester) {
		final List<ActivityManager.AppTask> tasks = context.getSystemService(ActivityManager.class).getAppTasks();
		final int[] ids = new int[tasks.size()];
		int count = 0;
		for (final ActivityManager.AppTask task : tasks) {
			final ActivityManager.RecentTaskInfo info = task.getTaskInfo();
			final Intent intent = info.baseIntent;
			if (WaftDocumentActivity.starts(intent) && !WaftDocumentActivity.requestedBy(intent, requester)) {
				ids[count++] = info.taskId;
			}
		}
		return Arrays.copyOf(ids, count);
	}

	static String initialData(final Context context, final int taskId) {
		final ActivityManager.AppTask task = task(context, taskId);
		// Returns null when no task has this id.
		return task == null ? null : WaftDocumentActivity.initialDataOf(task.getTaskInfo().baseIntent);
	}

	private static ActivityManager.AppTask task(final Context context, final int taskId) {
		for (final ActivityManager.AppTask task : context.getSystemService(ActivityManager.class).getAppTasks()) {
			if (task.getTaskInfo().taskId == taskId) {
				return task;
			}
		}
		return null;
	}

	private static ActivityManager.TaskDescription built(final String label, final Bitmap icon, final int primaryColor) {
		final ActivityManager.TaskDescription.Builder builder = new ActivityManager.TaskDescription.Builder()
				.setLabel(label);
		// A zero color is left unset rather than passed to the builder.
		if (primaryColor != 0) {
			builder.setPrimaryColor(primaryColor);
		}
		if (icon != null) {
			// setIcon(Icon) is looked up reflectively; if it is missing or throws, null tells
			// describe to use the constructor instead.
			try {
				ActivityManager.TaskDescription.Builder.class.getMethod("setIcon", Icon.class)
						.invoke(builder, Icon.createWithBitmap(icon));
			} catch (final ReflectiveOperationException | RuntimeException ignored) {
				return null;
			}
		}
		return builder.build();
	}

	private static Bitmap icon(final Context context, final int[] pixels, final int width, final int height) {
		final Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		// The bitmap is shrunk only when its longer side exceeds the launcher's large icon size,
		// keeping the aspect ratio.
		final int maximum = context.getSystemService(ActivityManager.class).getLauncherLargeIconSize();
		final int longSide = Math.max(width, height);
		if (longSide <= maximum) {
			return bitmap;
		}
		// Example: 256 by 128 with a maximum of 192 gives scale 0.75 and a 192 by 96 result; each
		// side is kept at least 1 pixel.
		final float scale = maximum / (float) longSide;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
	}
}
