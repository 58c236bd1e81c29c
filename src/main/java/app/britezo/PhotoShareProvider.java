/*
 * Shares JPEG photos from the app cache's "shared-photos" folder with other apps as a read-only
 * content provider. Every read goes through photo(), which accepts only a single path segment of
 * 36 lowercase hex or dash characters plus ".jpg" naming an existing file and treats anything else
 * as not found. query answers the display name and size columns; writes throw.
 */
package app.britezo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class PhotoShareProvider extends ContentProvider {
    /**
     * A name such as a 36-character UUID string plus ".jpg" passes; nested paths, "..", or
     * uppercase letters fail the segment count or the pattern.
     */
    private File photo(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (uri.getPathSegments().size() != 1 || name == null
            || !name.matches("[0-9a-f-]{36}\\.jpg")) throw new FileNotFoundException();
        File file = new File(new File(getContext().getCacheDir(), "shared-photos"), name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        // Only exactly "r" is accepted; "w", "rw" or "rwt" are rejected.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(photo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args,
                                  String sort) {
        // Null columns means the caller wants defaults, so the two openable columns are supplied.
        if (columns == null) columns = new String[] {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        };
        MatrixCursor cursor = new MatrixCursor(columns);
        try {
            File file = photo(uri);
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                    // A fixed display name is reported, so receivers never see the cache file
                    // name.
                    row[index] = "Pocket-Poise-Photo.jpg";
                }
                // Any other requested column stays null in the row.
                if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
            }
            cursor.addRow(row);
        } catch (FileNotFoundException ignored) {
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}
