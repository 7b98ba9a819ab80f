// Stand-in for Android's Contacts provider (authority "com.android.contacts", the contacts table
// only), which Robolectric lacks: SQLite rows with display name, starred, times contacted, last time
// contacted and custom ringtone, served at content://com.android.contacts/contacts[/id].
package com.pellania.audiotrimmer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps contact rows in one SQLite table and serves them through the resolver: where() turns each
 * URI and selection into a where clause, and each change notifies Contacts.CONTENT_URI.
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so rows vanish with this provider, unlike a
        // device's stored contacts.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                        + " last_time_contacted INTEGER DEFAULT 0, custom_ringtone TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** Adds a contact through the resolver and returns its URI. */
    public static Uri add(Context context, String name, boolean starred, int timesContacted) {
        ContentValues v = new ContentValues();
        v.put(Contacts.DISPLAY_NAME, name);
        v.put(Contacts.STARRED, starred);
        v.put(Contacts.TIMES_CONTACTED, timesContacted);
        return context.getContentResolver().insert(Contacts.CONTENT_URI, v);
    }

    /** Element 0 is the where clause (id of an item URI, the caller's selection), the rest its arguments. */
    private static String[] where(Uri uri, String selection, String[] args) {
        List<String> seg = uri.getPathSegments();
        if (seg.isEmpty() || !"contacts".equals(seg.get(0))) throw new IllegalArgumentException("Unknown URI " + uri);
        List<String> p = new ArrayList<>();
        String w = "1";
        if (seg.size() > 1) {
            w = "_id=?";
            p.add(seg.get(1));
        }
        if (selection != null && !selection.isEmpty()) w += " AND (" + selection + ")";
        if (args != null) p.addAll(Arrays.asList(args));
        p.add(0, w);
        return p.toArray(new String[0]);
    }

    private static String[] rest(String[] w) {
        return Arrays.copyOfRange(w, 1, w.length);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] w = where(uri, selection, args);
        return db.query("contacts", projection, w[0], rest(w), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() > 1 ? Contacts.CONTENT_ITEM_TYPE : Contacts.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        where(uri, null, null);
        // Direct inserts are stored here, while the real provider rejects inserts into this table
        // and builds contacts from raw contacts itself.
        long id = db.insert("contacts", null, values);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] w = where(uri, selection, args);
        int n = db.update("contacts", values, w[0], rest(w));
        if (n > 0) getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] w = where(uri, selection, args);
        int n = db.delete("contacts", w[0], rest(w));
        if (n > 0) getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        return n;
    }
}
