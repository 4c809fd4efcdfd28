/*
 * Answers phone_lookup queries from numbers given to add, registered under the contacts authority.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts): answers the
 * phone_lookup query with the display_name of the contact given for that number, and with no row
 * for a number it was not given.
 */
public class Contacts extends ContentProvider {

    private final Map<String, String> names = new HashMap<>();

    public static Contacts install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        return Robolectric.buildContentProvider(Contacts.class).create(info).get();
    }

    public void add(String name, String number) {
        names.put(number, name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the real provider, ignores projection and selection and matches the number only
        // as an exact string.
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
        if (uri.getPathSegments().size() == 2 && "phone_lookup".equals(uri.getPathSegments().get(0))
                && names.containsKey(uri.getLastPathSegment())) {
            cursor.addRow(new Object[]{names.get(uri.getLastPathSegment())});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
