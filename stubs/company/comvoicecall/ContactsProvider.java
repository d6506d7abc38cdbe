package company.comvoicecall;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

/**
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric
 * lacks. One in-memory SQLite table of Data rows (contact_id, mimetype, data1) answers the three
 * queries MyCallListener.accessContact makes: PhoneLookup by number, Contacts by _id, and Data.
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Puts one contact into the address book as Data rows, as the phone's contacts app would. */
    public static void add(ContentResolver resolver, long id, String number, String name, String nickname) {
        insert(resolver, id, StructuredName.CONTENT_ITEM_TYPE, name);
        insert(resolver, id, Phone.CONTENT_ITEM_TYPE, number);
        if (nickname != null) {
            insert(resolver, id, Nickname.CONTENT_ITEM_TYPE, nickname);
        }
    }

    private static void insert(ContentResolver resolver, long id, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put(Data.CONTACT_ID, id);
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DATA1, data1);
        resolver.insert(Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the real PhoneLookup, the number must equal data1 exactly and the projection is
        // ignored, so only display_name and _id come back.
        if (uri.getPathSegments().get(0).equals(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.getPathSegments().get(0))) {
            // The contact whose phone row holds the number, with the name of its name row.
            return db.rawQuery("SELECT name.data1 AS " + ContactsContract.PhoneLookup.DISPLAY_NAME
                            + ", phone.contact_id AS _id FROM data phone JOIN data name"
                            + " ON name.contact_id = phone.contact_id AND name.mimetype = ?"
                            + " WHERE phone.mimetype = ? AND phone.data1 = ?",
                    new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()});
        }
        String table = uri.equals(ContactsContract.Contacts.CONTENT_URI)
                ? "(SELECT DISTINCT contact_id AS _id FROM data)" : "data";
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Rows are never deleted or updated here, unlike the real provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
