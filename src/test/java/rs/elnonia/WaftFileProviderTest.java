/*
 * Exercises WaftFileProvider through the application's ContentResolver. The uri helper writes a
 * file into the app's files directory and builds a content URI on the provider's authority; the
 * URI path is the file's full path. The tests read the bytes back, resolve MIME types from the
 * file extension and query OpenableColumns. They also check that write modes and all insert,
 * update and delete calls are refused. Finally, attachInfo must refuse a provider declaration that
 * is exported, and one that grants no URI permissions.
 */
package rs.elnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaftFileProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private Uri uri(final String name, final byte[] bytes) throws IOException {
        final File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        // The path segment is the file's absolute path, so the provider can map the URI back to
        // the same file under the authority.
        return new Uri.Builder().scheme("content").authority("dev.fenleto.app.files").path(file.getPath()).build();
    }

    @Test
    public void aSharedFileIsReadTypedAndDescribed() throws IOException {
        final Uri uri = uri("Photo.JPG", new byte[] { 1, 2, 3 });
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
        }
        // An upper-case .JPG extension still maps to image/jpeg, so the extension lookup does not
        // depend on case.
        assertEquals("image/jpeg", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // DISPLAY_NAME is the file name exactly as written, with its case kept, and SIZE is
            // the byte count, 3.
            assertEquals("Photo.JPG", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void unknownTypesAndColumnsFallBack() throws IOException {
        // An unknown extension and a name without any extension both fall back to
        // application/octet-stream.
        assertEquals("application/octet-stream", resolver.getType(uri("data.qqq", new byte[0])));
        final Uri bare = uri("README", new byte[5]);
        assertEquals("application/octet-stream", resolver.getType(bare));
        // The query asks for "_data" as well as SIZE; the cursor returns only SIZE, so that is
        // column 0, holding the 5 bytes written.
        try (Cursor cursor = resolver.query(bare, new String[] { "_data", OpenableColumns.SIZE }, null, null, null)) {
            assertArrayEquals(new String[] { OpenableColumns.SIZE }, cursor.getColumnNames());
            cursor.moveToFirst();
            assertEquals(5, cursor.getLong(0));
        }
    }

    @Test
    public void writesAreRefused() throws IOException {
        final Uri uri = uri("notes.txt", new byte[] { 'a' });
        // Opening a descriptor in "w" or "rw" mode throws a SecurityException, while insert,
        // update and delete throw UnsupportedOperationException.
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(uri, "w"));
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(uri, "rw"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }

    @Test
    public void anExportedOrNonGrantingDeclarationIsRefused() {
        final ProviderInfo exported = new ProviderInfo();
        exported.exported = true;
        exported.grantUriPermissions = true;
        // Exported is refused even when grants are allowed, and a default ProviderInfo (not
        // exported and not granting) is refused too.
        assertThrows(SecurityException.class, () -> new WaftFileProvider().attachInfo(context, exported));
        final ProviderInfo closed = new ProviderInfo();
        assertThrows(SecurityException.class, () -> new WaftFileProvider().attachInfo(context, closed));
    }
}
