/*
 * Opens extra windows of the app as separate documents and reads back what each was opened for.
 * The data travels as the scheme-specific part of a waft-view URI, and the requesting process and
 * request number travel as long extras. start writes all three, while initialDataOf and request
 * read them from the current intent. requestedBy keeps a window from answering a request issued by
 * another process.
 */
package rs.elnonia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/// A second, document-style window running the same native code as the main
/// activity, each in its own recents entry.
public final class WaftDocumentActivity extends WaftActivity {
    /// URI scheme through which a view window is handed its data.
    static final String SCHEME = "waft-view";
    /// The request a view window was started for.
    private static final String EXTRA_REQUEST = "rs.elnonia.view.REQUEST";
    /// The process that issued the request a view window was started for.
    private static final String EXTRA_PROCESS = "rs.elnonia.view.PROCESS";
    /// What [`request`] returns when this window serves no request.
    private static final long NO_REQUEST = -1;

    /// Starts a view window over `data` on behalf of the request `request` of
    /// `process`.
    static void start(final Context context, final String data, final long process,
            final long request) {
        final Intent intent = new Intent(context, WaftDocumentActivity.class);
        // Without data the window starts with none.
        if (data != null) {
            // Uri.fromParts keeps data as the scheme-specific part, which initialDataOf reads back
            // unchanged, e.g. "notes/1" becomes waft-view:notes/1.
            intent.setData(Uri.fromParts(SCHEME, data, null));
        }
        intent.putExtra(EXTRA_PROCESS, process);
        intent.putExtra(EXTRA_REQUEST, request);
        // NEW_DOCUMENT together with MULTIPLE_TASK opens a fresh task each time, even for data
        // already open in another window.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        context.startActivity(intent);
    }

    /// An intent for a launcher shortcut that opens a view window over `data`.
    static Intent shortcutIntent(final Context context, final String data) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(context, WaftDocumentActivity.class);
        intent.setData(Uri.fromParts(SCHEME, data, null));
        return intent;
    }

    /// The data this window started on, or null.
    String initialData() {
        return initialDataOf(getIntent());
    }

    /// The view data `intent` carries, or null when it carries none.
    static String initialDataOf(final Intent intent) {
        final Uri data = intent.getData();
        // Data under any other scheme is not view data and yields null.
        if (data != null && SCHEME.equals(data.getScheme())) {
            return data.getSchemeSpecificPart();
        }
        return null;
    }

    /// The request this window was started for by `process`, or [`NO_REQUEST`].
    long request(final long process) {
        // For process 7, an intent started by process 7 with request 3 gives 3, while one started
        // by process 8, or one carrying no process extra, gives NO_REQUEST.
        return requestedBy(getIntent(), process) ? getIntent().getLongExtra(EXTRA_REQUEST, NO_REQUEST) : NO_REQUEST;
    }

    /// Whether `intent` was started on behalf of a request of `process`.
    static boolean requestedBy(final Intent intent, final long process) {
        // The default differs from `process`, so an intent without the extra never matches.
        return intent.getLongExtra(EXTRA_PROCESS, process + 1) == process;
    }

    /// Whether `intent` targets this activity by component.
    static boolean starts(final Intent intent) {
        final ComponentName component = intent.getComponent();
        // Only the class name is compared, so the package part of the component is not checked.
        return component != null && WaftDocumentActivity.class.getName().equals(component.getClassName());
    }
}
