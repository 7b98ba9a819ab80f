// Stand-in for Android's MediaStore provider (authority "media", the audio collection only), which
// Robolectric lacks. One SQLite table of MediaStore.Audio.Media columns for the volumes "internal"
// and "external" (any other volume name, e.g. external_primary, counts as external). fill() adds a
// folder's audio files the way the media scanner would.
package com.pellania.audiotrimmer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Keeps audio rows in one SQLite table and fills unset columns from the file itself, both at
 * insert and after a write through openFile; where() limits every query, update and delete to the
 * URI's volume and id.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] MIME = {"mp3", "audio/mpeg", "wav", "audio/x-wav", "m4a", "audio/mp4",
            "ogg", "audio/ogg", "flac", "audio/flac", "aac", "audio/aac", "amr", "audio/amr", "opus", "audio/opus"};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so rows vanish with this provider, unlike the
        // device's persistent media database.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, title_key TEXT, artist TEXT, album TEXT, track,"
                        + " relative_path TEXT, owner_package_name TEXT, mime_type TEXT, is_music INTEGER DEFAULT 0,"
                        + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                        + " _size INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** Adds a row for each audio file under folder (subfolders included), as the media scanner would. */
    public static void fill(Context context, File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                fill(context, f);
            } else if (mime(f.getName()) != null) {
                ContentValues v = new ContentValues();
                v.put(Media.DATA, f.getAbsolutePath());
                context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
            }
        }
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (int i = 0; i < MIME.length; i += 2) if (MIME[i].equals(ext)) return MIME[i + 1];
        return null;
    }

    /** Milliseconds: from the WAV header, else from the length at 128 kbit/s. */
    private static long duration(File f) {
        try {
            AudioFileFormat ff = AudioSystem.getAudioFileFormat(f);
            if (ff.getFrameLength() > 0) return (long) (ff.getFrameLength() * 1000L / ff.getFormat().getFrameRate());
        } catch (Exception | LinkageError e) {
            // not a format javax.sound reads
        }
        // A device reads the real duration from the file's metadata, but this stub assumes 128
        // kbit/s for anything javax.sound can't read: a 1,600,000-byte file gives 1,600,000 × 8 /
        // 128 = 100,000 ms.
        return f.length() * 8 / 128;
    }

    /** What the scanner reads from a file, put where the caller gave no value. */
    private static void scan(ContentValues v, File f) {
        String name = f.getName();
        String path = f.getAbsolutePath().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        put(v, Media.DISPLAY_NAME, name);
        put(v, Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
        put(v, Media.ALBUM, f.getParentFile().getName());
        put(v, Media.MIME_TYPE, mime(name));
        put(v, Media.SIZE, f.length());
        put(v, Media.DURATION, duration(f));
        put(v, Media.DATE_ADDED, f.lastModified() / 1000);
        put(v, Media.DATE_MODIFIED, f.lastModified() / 1000);
        if (!v.containsKey(Media.IS_MUSIC) && !v.containsKey(Media.IS_RINGTONE)
                && !v.containsKey(Media.IS_ALARM) && !v.containsKey(Media.IS_NOTIFICATION)) {
            boolean ring = path.contains("/ringtones/"), alarm = path.contains("/alarms/");
            boolean note = path.contains("/notifications/");
            v.put(Media.IS_RINGTONE, ring);
            v.put(Media.IS_ALARM, alarm);
            v.put(Media.IS_NOTIFICATION, note);
            v.put(Media.IS_MUSIC, !ring && !alarm && !note);
        }
    }

    private static void put(ContentValues v, String key, Object value) {
        if (!v.containsKey(key)) v.putObject(key, value);
    }

    /** The sort key that MediaStore keeps for the title. */
    private static void titleKey(ContentValues v) {
        String t = v.getAsString(Media.TITLE);
        // Here the key is just the lowercased title, while MediaStore builds it with Audio.keyFor,
        // which also drops leading articles such as "the" and yields a collation key, so sort
        // orders by this column can differ.
        if (t != null) v.put(Media.TITLE_KEY, t.toLowerCase(Locale.ROOT));
    }

    private static String volume(Uri uri) {
        return "internal".equals(uri.getPathSegments().get(0)) ? "internal" : "external";
    }

    /** Element 0 is the where clause (volume, id of an item URI, the caller's selection), the rest its arguments. */
    private static String[] where(Uri uri, String selection, String[] args) {
        List<String> p = new ArrayList<>();
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 3 || !"audio".equals(seg.get(1)) || !"media".equals(seg.get(2))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String w = "volume_name=?";
        p.add(volume(uri));
        if (seg.size() > 3) {
            w += " AND _id=?";
            p.add(seg.get(3));
        }
        if (selection != null && !selection.isEmpty()) w += " AND (" + selection + ")";
        if (args != null) p.addAll(Arrays.asList(args));
        p.add(0, w);
        return p.toArray(new String[0]);
    }

    private static String[] rest(String[] w) {
        return Arrays.copyOfRange(w, 1, w.length);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(Media.getContentUri(volume(uri)), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] w = where(uri, selection, args);
        return db.query("audio", projection, w[0], rest(w), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() <= 3) return "vnd.android.cursor.dir/audio";
        try (Cursor c = query(uri, new String[] {Media.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (v.getAsString(Media.DATA) == null) {
            // Android Q+: the file goes to <external storage>/<relative path>/<display name>.
            put(v, Media.RELATIVE_PATH, "Music/");
            File f = new File(new File(Environment.getExternalStorageDirectory(), v.getAsString(Media.RELATIVE_PATH)),
                    v.getAsString(Media.DISPLAY_NAME));
            try {
                f.getParentFile().mkdirs();
                f.createNewFile();
            } catch (IOException e) {
                return null;
            }
            v.put(Media.DATA, f.getAbsolutePath());
        }
        scan(v, new File(v.getAsString(Media.DATA)));
        titleKey(v);
        v.put("volume_name", volume(uri));
        long id = db.insert("audio", null, v);
        if (id < 0) return null;
        Uri item = ContentUris.withAppendedId(Media.getContentUri(volume(uri)), id);
        notifyChange(item);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues v = new ContentValues(values);
        titleKey(v);
        String[] w = where(uri, selection, args);
        int n = db.update("audio", v, w[0], rest(w));
        if (n > 0) notifyChange(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] w = where(uri, selection, args);
        List<String> paths = new ArrayList<>();
        try (Cursor c = db.query("audio", new String[] {Media.DATA}, w[0], rest(w), null, null, null)) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        int n = db.delete("audio", w[0], rest(w));
        // As MediaStore does, deleting a row deletes its file.
        for (String p : paths) if (p != null) new File(p).delete();
        if (n > 0) notifyChange(uri);
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = query(uri, new String[] {Media.DATA}, null, null, null)) {
            if (c.moveToFirst()) path = c.getString(0);
        }
        if (path == null) throw new FileNotFoundException(uri.toString());
        File f = new File(path);
        int m = ParcelFileDescriptor.parseMode(mode);
        if (!mode.contains("w")) return ParcelFileDescriptor.open(f, m);
        try {
            // After a write, the row gets the file's new size and duration, as the scanner would.
            return ParcelFileDescriptor.open(f, m, new Handler(Looper.getMainLooper()), e -> {
                ContentValues v = new ContentValues();
                v.put(Media.SIZE, f.length());
                v.put(Media.DURATION, duration(f));
                v.put(Media.DATE_MODIFIED, f.lastModified() / 1000);
                update(uri, v, null, null);
            });
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
