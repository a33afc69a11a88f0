/*
 * Listens for window insets on the decor view and sends native code three groups: system bars
 * widened by display cutout, the input method area and system gesture areas. hear must run before
 * attach, since attach uses the decor view to request a fresh insets pass once the native handle
 * is known. Until then insets pass to the decor but are not reported.
 */
package rs.elnonia;

import android.graphics.Insets;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Decor-view listener that forwards Android window insets to native code.
 */
final class WaftWindowInsets implements View.OnApplyWindowInsetsListener {
	private static final long NO_VIEW = -1L;

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private View decorView;
	/**
	 * Native handle; stays NO_VIEW until attach runs.
	 */
	private long view = NO_VIEW;

	void hear(final View decor) {
		decorView = decor;
		decorView.setOnApplyWindowInsetsListener(this);
	}

	void attach(final long nativeView) {
		mainThread.post(() -> {
			view = nativeView;
			// Requesting insets here delivers current values right after the handle is set.
			decorView.requestApplyInsets();
		});
	}

	@Override
	public WindowInsets onApplyWindowInsets(final View decor, final WindowInsets insets) {
		tell(insets);
		// The decor's own handling still runs on the same insets.
		return decor.onApplyWindowInsets(insets);
	}

	private void tell(final WindowInsets insets) {
		if (view == NO_VIEW) {
			return;
		}
		final Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
		int left = systemBars.left;
		int top = systemBars.top;
		int right = systemBars.right;
		int bottom = systemBars.bottom;
		final DisplayCutout cutout = insets.getDisplayCutout();
		if (cutout != null) {
			final Insets waterfall = cutout.getWaterfallInsets();
			// Each side takes the largest of bar, waterfall and safe cutout inset: a 24 top bar
			// with an 80 safe top gives 80.
			left = Math.max(Math.max(left, waterfall.left), cutout.getSafeInsetLeft());
			top = Math.max(Math.max(top, waterfall.top), cutout.getSafeInsetTop());
			right = Math.max(Math.max(right, waterfall.right), cutout.getSafeInsetRight());
			bottom = Math.max(Math.max(bottom, waterfall.bottom), cutout.getSafeInsetBottom());
		}
		final Insets ime = insets.getInsets(WindowInsets.Type.ime());
		final Insets gestures = insets.getInsets(WindowInsets.Type.systemGestures());
		onWindowInsets(view, left, top, right, bottom, ime.left, ime.top, ime.right, ime.bottom, gestures.left,
				gestures.top, gestures.right, gestures.bottom);
	}

	private native void onWindowInsets(long view, int systemLeft, int systemTop, int systemRight, int systemBottom,
			int imeLeft, int imeTop, int imeRight, int imeBottom, int gesturesLeft, int gesturesTop, int gesturesRight,
			int gesturesBottom);
}
