package start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's contacts provider (com.android.contacts): phone rows of number, display name and
 * data12, the number's hash as the device's contacts store it. It answers the data query by the
 * hash's prefix and the phone lookup by number.
 */
public class HostContacts extends ContentProvider {
    public static final List<String[]> rows = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        boolean lookup = uri.getPath().startsWith("/phone_lookup");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : rows) {
            if (lookup ? row[0].equals(uri.getLastPathSegment())
                    : selection.contains("data12 LIKE '" + row[2].substring(0, 6) + "%'")) {
                cursor.addRow(new Object[] {lookup ? row[1] : row[0]});
            }
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
