/*
 * A read-only content provider that serves files by URI path to apps holding a URI permission.
 * attachInfo rejects a manifest declaration that is exported or lacks grantUriPermissions, so
 * other apps reach it only through granted URIs. openFile, getType and query all resolve the file
 * the same way, from the URI's path, and every write operation throws.
 */
package rs.elnonia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/// Shares files read-only with apps granted a URI for them.
public final class WaftFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing to set up; each call resolves its file on demand.
        return true;
    }

    /// Refuses a manifest entry that exports the provider or does not grant URI
    /// permissions: access goes only through granted URIs.
    @Override
    public void attachInfo(final Context context, final ProviderInfo info) {
        super.attachInfo(context, info);
        // A refusal here throws during provider setup, before any request can be served.
        if (info.exported)
            throw new SecurityException("Waft's file provider must not be exported");
        if (!info.grantUriPermissions)
            throw new SecurityException("Waft's file provider must grant URI permissions");
    }

    /// Opens the URI's file for reading; a missing file throws `FileNotFoundException`.
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "rw", "w" and even "rt" are refused.
        if (!"r".equals(mode))
            throw new SecurityException("Waft's file provider shares files to read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(final Uri uri) {
        // The extension is taken after the last dot and lowercased, so "Photo.JPG" asks
        // MimeTypeMap for "jpg" and gets image/jpeg.
        final String name = file(uri).getName();
        final int dot = name.lastIndexOf('.');
        // An unknown extension falls back to a generic binary type.
        if (dot >= 0) {
            final String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime != null)
                return mime;
        }
        return "application/octet-stream";
    }

    /// The file's `OpenableColumns`: its display name and size.
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
            final String order) {
        final File f = file(uri);
        final List<String> columns = new ArrayList<>();
        final List<Object> values = new ArrayList<>();
        // A null projection means both supported columns; unknown column names are skipped, so the
        // cursor can have fewer columns than were asked for.
        for (final String c : (projection != null ?
            projection :
            new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE })) {
            if (OpenableColumns.DISPLAY_NAME.equals(c)) {
                columns.add(c);
                values.add(f.getName());
            } else if (OpenableColumns.SIZE.equals(c)) {
                columns.add(c);
                // The file's length in bytes.
                values.add(f.length());
            }
        }
        // Always exactly one row, whose values line up with the collected columns; with no
        // supported column it is an empty row.
        final MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Waft's file provider shares files to read only");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] args) {
        throw new UnsupportedOperationException("Waft's file provider shares files to read only");
    }

    @Override
    public int delete(final Uri uri, final String where, final String[] args) {
        throw new UnsupportedOperationException("Waft's file provider shares files to read only");
    }

    private static File file(final Uri uri) {
        // The URI's path is the file's path.
        return new File(uri.getPath());
    }
}
