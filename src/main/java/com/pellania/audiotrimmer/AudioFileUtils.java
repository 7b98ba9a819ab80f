/*
 * Static helpers for an Android audio app: preferences, toasts, name and size formatting, file
 * copies and moves, picking output folders, and publishing, renaming and deleting audio through
 * MediaStore. Where output goes depends on isScopedStorageAvailable. From API 29, files sit in the
 * app's own my_audios folder and exportToMediaStore copies their bytes into a new MediaStore row.
 * Below API 29, files go under a public standard folder and their existing path is registered as a
 * row. When MediaStore refuses a delete or rename on API 30+, the code casts the Context to
 * MyBaseActivity and launches a system consent request through its launchers, so those calls need
 * an activity context.
 */
package com.pellania.audiotrimmer;

import android.Manifest;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;

/**
 * All members are static, and being abstract the class cannot be instantiated directly.
 */
public abstract class AudioFileUtils {

    /**
     * Preference key under which setCreatedAudioType stores its int; read it back with getIntPref
     * using the same key.
     */
    static final String CREATED_AUDIO_TYPE = "created_audio_type";

    /**
     * Fills a scratch Point through Display.getSize and returns a separate Point with the same
     * width and height in pixels.
     */
    static Point getDisplaySize(Display display) {
        Point p = new Point();
        display.getSize(p);
        return new Point(p.x, p.y);
    }

    /**
     * Resources.getColor(int, Theme) exists only from API 23; older versions fall back to the
     * one-argument form, and a null theme is passed.
     */
    public static int getColorCompat(Context ctx, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ctx.getResources().getColor(id, null);
        } else {
            return ctx.getResources().getColor(id);
        }
    }

    /**
     * Creates the folder and any missing parents on first use; an existing folder is returned as
     * is.
     */
    public static File getProjectAudioDir(Context context) {
        File ret = new File(context.getFilesDir(), "currProj/audio");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    /**
     * Optional sign, optional integer digits, optional dot, then at least one digit: "-3.5" and
     * ".5" match, while "5.", "1e3" and "" do not.
     */
    static boolean isNumeric(String str) {
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * "song.mp3" gives "song" and "a.b.mp3" gives "a.b"; a name with no dot comes back unchanged.
     */
    static String stripExtension(String name) {
        int idx = name.lastIndexOf(".");
        return idx != -1 ? name.substring(0, idx) : name;
    }

    static String getExtension(String name) {
        // With no dot, lastIndexOf gives -1 and the +1 makes it 0, so the whole name is returned;
        // "clip.m4a" gives "m4a".
        return name.substring(name.lastIndexOf(".") + 1);
    }

    public static String getFileName(String path) {
        // A path with no slash is returned whole.
        return path.substring(path.lastIndexOf("/") + 1);
    }

    static String getStringPref(Context context, String pref, String def) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(pref, def);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so no
     * success flag is reported.
     */
    static void setStringPref(Context context, String pref, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(pref, value);
        editor.apply();
    }

    static void setBooleanPref(Context context, String pref, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(pref, value);
        editor.apply();
    }

    /**
     * Stored under CREATED_AUDIO_TYPE in the default shared preferences, next to the other keys
     * written here.
     */
    static void setCreatedAudioType(Context context, int type) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(CREATED_AUDIO_TYPE, type);
        editor.apply();
    }

    static boolean getBooleanPref(Context context, String pref, boolean def) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(pref, def);
    }

    public static void showToastRes(Context context, int id, boolean shortLength) {
        showToast(context, context.getString(id), shortLength);
    }

    public static void showToast(Context context, String s, boolean shortLength) {
        Toast toast = Toast.makeText(context, s, shortLength ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        // The dimension resource is converted to whole pixels, so the toast sits that far below
        // the top edge.
        int yOffset = context.getResources().getDimensionPixelOffset(R.dimen.sixty_four_dps);
        toast.setGravity(Gravity.TOP, 0, yOffset);
        toast.show();
    }

    public static int getIntPref(Context context, String prefName, int def) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt(prefName, def);
    }

    public static float dpToPx(Context context, float valueInDp) {
        // Density is the pixels-per-dp factor; 16 dp at density 2.0 gives 32 px.
        float sd = context.getResources().getDisplayMetrics().density;
        return valueInDp * sd;
    }

    /**
     * "/music/song.v2.mp3" gives "song.v2"; when the name has no dot the index becomes the length
     * and the whole name is kept.
     */
    static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        int idx = name.lastIndexOf(".");
        if (idx == -1) {
            idx = name.length();
        }
        return name.substring(0, idx);
    }

    /**
     * Thresholds are binary powers: 1023 gives "1023 bytes" and 1536 gives "1.5 KB". Locale.US
     * keeps a dot as the decimal separator on every device locale.
     */
    static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " bytes";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / (1024f * 1024f));
        } else {
            return String.format(Locale.US, "%.1f GB", size / (1024f * 1024f * 1024f));
        }
    }

    static String formatDateTime(long seconds) {
        // Input is in seconds and is scaled to milliseconds for DateFormat; "hh" formats the hour
        // on a 12-hour clock.
        return DateFormat.format("dd/MM/yyyy hh:mm:ss", seconds * 1000).toString();
    }

    /**
     * Copies only when the two parent folders differ, so a move within one folder does nothing.
     * The source is deleted only after a successful copy, so a failed copy leaves the original in
     * place.
     */
    static void moveFile(File src, File dest) {
        if (!Objects.equals(dest.getParentFile(), src.getParentFile())) {
            if (copyFile(src, dest)) {
                src.delete();
            }
        }
    }

    /**
     * Creates missing parent folders, then copies the whole source into the destination starting
     * at position 0. Opening a FileOutputStream truncates an existing destination. Any exception
     * is printed and reported as false.
     */
    private static boolean copyFile(File src, File dst) {
        File dir = dst.getParentFile();
        Objects.requireNonNull(dir);
        if (!dir.exists()) {
            dst.getParentFile().mkdirs();
        }
        try {
            if (!dst.exists()) {
                dst.createNewFile();
            }
            // Both channels are closed on every path.
            try (FileChannel source = new FileInputStream(src).getChannel();
                 FileChannel destination = new FileOutputStream(dst).getChannel()) {
                destination.transferFrom(source, 0, source.size());
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. Neither stream is closed here; the caller
     * owns both. A null stream throws inside the try and yields false.
     */
    private static boolean copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer, 0, buffer.length)) >= 0) output.write(buffer, 0, count);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    static File getAppStorageDir(Context context) {
        // Uses the app-specific external folder only while external storage is mounted, otherwise
        // the internal files folder.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return context.getExternalFilesDir(null);
        }
        return context.getFilesDir();
    }

    /**
     * Maps 0 to music, 1 to alarms and 2 to notifications; every other value, including 3, falls
     * through to ringtones. These are the same codes insertIntoMediaStore uses for its IS_ flags.
     */
    static String getStandardDirName(int type) {
        switch (type) {
            case 0:
                return Environment.DIRECTORY_MUSIC;
            case 1:
                return Environment.DIRECTORY_ALARMS;
            case 2:
                return Environment.DIRECTORY_NOTIFICATIONS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    static boolean isScopedStorageAvailable() {
        // True on API 29 and later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    static String buildDirPath(String basePath, int type) {
        // Type 1 with base "Trims" gives "Alarms/Trims/"; the trailing slash is always present.
        return getStandardDirName(type) + "/" + basePath + "/";
    }

    static File getAudiosDir(Context context) {
        // External app folder when available, else internal; mkdir is enough here because the
        // parent folder already exists.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File file = new File(dir, "my_audios");

        if (!file.exists()) {
            file.mkdir();
        }

        return file;
    }

    /**
     * Before scoped storage, and when the public standard folder is writable, output goes to a
     * subfolder named after the app_name string, for example Music/<app_name> for type 0. If that
     * subfolder cannot be made, a fixed fallback name is tried. If the chosen folder still does
     * not exist, or scoped storage is on, or the public folder is not writable, my_audios is used.
     */
    static File getPublicOrAppDir(Context context, int type) {
        String appName = context.getResources().getString(R.string.app_name);
        File filesDir = Environment.getExternalStoragePublicDirectory(getStandardDirName(type));
        if (!filesDir.canWrite() || isScopedStorageAvailable()) {
            filesDir = getAudiosDir(context);
        } else {
            File appDir = new File(filesDir, appName);

            // Short-circuit means mkdir is attempted only when the folder is missing.
            if (!appDir.exists() && !appDir.mkdir()) {
                appDir = new File(filesDir, "AudioTrimmer");
                if (!appDir.exists()) {
                    appDir.mkdir();
                }
            }
            filesDir = appDir;
            if (!filesDir.exists()) {
                filesDir = getAudiosDir(context);
            }
        }
        return filesDir;
    }

    static File getOutputFile(Context context, String filename, int type) {
        // Only builds the path; the file is neither created nor checked for an existing name.
        File dest = getPublicOrAppDir(context, type);
        return new File(dest, filename);
    }

    /**
     * From API 29, inserts a MediaStore row with a display name that is unique in relativePath,
     * copies the file's bytes into that row and then deletes the source file; dirName and
     * defaultType play no part there. Below API 29 the existing file path is registered instead.
     * The result is the new content Uri, or null on failure.
     */
    static Uri exportToMediaStore(Context context, File file, String relativePath, String dirName, String fileName, String artist, String mimeType, int defaultType) {
        if (AudioFileUtils.isScopedStorageAvailable()) {
            // The extension comes from the source file, not from fileName: fileName "Clip" with
            // source "x.m4a" gives "Clip.m4a", or "Clip (1).m4a" if that is already taken.
            String newName = makeUniqueFileName(context, relativePath, fileName, "." + AudioFileUtils.getExtension(file.getAbsolutePath()));
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, newName);
            values.put(MediaStore.Audio.Media.OWNER_PACKAGE_NAME, "com.pellania.audiotrimmer");
            values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath);
            values.put(MediaStore.Audio.Media.ARTIST, artist);

            // RELATIVE_PATH lets the provider place the file; insert returns null when it refuses
            // the row.
            Uri uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream outputStream;
                try {
                    outputStream = contentResolver.openOutputStream(uri);
                    // Opening a file Uri through the ContentResolver reads the local source file.
                    InputStream is = contentResolver.openInputStream(Uri.fromFile(file));
                    boolean copied = copyStream(is, outputStream);
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    // A copy that failed partway keeps the file, and the catch below drops the row.
                    if (!copied) throw new IOException("copy to " + uri + " failed");
                    MediaScannerConnection.scanFile(context, new String[]{new File(uri.getPath()).toString()}, null, null);
                    file.delete();
                    return uri;
                } catch (Exception ex) {
                    // Drops the inserted row so a failed copy leaves no empty or partial entry behind.
                    contentResolver.delete(uri, null, null);
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return insertIntoMediaStore(context, dirName, file, fileName, artist, mimeType, defaultType);
        }
    }

    /**
     * Legacy registration: the file must already exist at its final path, which is written into
     * the DATA column with size, duration and type flags. defaultType 0 to 3 sets exactly one of
     * the IS_MUSIC, IS_ALARM, IS_NOTIFICATION and IS_RINGTONE flags; any other value sets none.
     */
    private static Uri insertIntoMediaStore(Context context, String dirName, File file, String fileName, String artist, String mimeType, int defaultType) {
        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // DATE_ADDED is stored in seconds, so milliseconds are divided by 1000; epoch milliseconds
        // are the same in any time zone.
        long dateAdded = utcCal.getTimeInMillis() / 1000;
        // Zero when the duration cannot be read.
        long duration = getFileDurationMs(context, file);
        long size = file.length();

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, fileName);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, dirName);
        values.put(MediaStore.Audio.Media.SIZE, size);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        if (mimeType != null) {
            values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TRACK, "AudioTrimmer");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, defaultType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, defaultType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, defaultType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, defaultType == 0);

        // The OWNER_PACKAGE_NAME column exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.OWNER_PACKAGE_NAME, "com.pellania.audiotrimmer");
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            String newPath = getMediaDataPath(context, uri);
            // Reads the path back from the new row; if there is none, or no file exists there, the
            // row is deleted and null is returned.
            if (newPath == null || !(new File(newPath)).exists()) {
                resolver.delete(uri, null, null);
                return null;
            }
            // A scan broadcast on the new content Uri follows once the row is confirmed.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(scanIntent);
        }
        return uri;
    }

    /**
     * Returns the duration in milliseconds, or 0 when the file cannot be opened or has no duration
     * tag, since a null string makes parseInt throw.
     */
    private static long getFileDurationMs(Context context, File file) {
        long d = 0;
        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.fromFile(file);
            md.setDataSource(context, uri);
            String strDuration = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            d = Integer.parseInt(strDuration);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseRetriever(md);
        }
        return d;
    }

    /**
     * Returns the DATA column of the first row, closing the cursor on both branches; null when the
     * query returns no cursor or no rows.
     */
    private static String getMediaDataPath(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Audio.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            cursor.close();
            return fullPath;
        } else if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Files whose path contains the app's internal or external files folder are always readable
     * here. Any other file is refused under scoped storage and otherwise checked with
     * File.canRead.
     */
    static boolean canAccessFile(Context context, File file) {
        boolean ret = true;
        File internalFilesDir = context.getFilesDir();
        File externalFilesDir = context.getExternalFilesDir(null);
        String filePath = file.getAbsolutePath();
        if (!filePath.contains(internalFilesDir.getAbsolutePath()) && (externalFilesDir == null || !filePath.contains(externalFilesDir.getAbsolutePath()))) {
            if (isScopedStorageAvailable()) {
                ret = false;
            } else {
                ret = file.canRead();
            }
        }
        return ret;
    }

    /**
     * Returns only a file name, not a full path. Spaces become underscores and every other
     * character that is not a letter, digit or underscore is dropped, then numbered suffixes are
     * tried in path. "My song!" with My_song.mp3 present gives "My_song1.mp3". If all 1000
     * candidates exist, the loop ends with no suffix and the base name is returned.
     */
    public static String makeUniqueFilePath(String path, String name, String extension) {
        name = name.replace(" ", "_");
        StringBuilder cleanName = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetterOrDigit(name.charAt(i)) || name.charAt(i) == '_') {
                cleanName.append(name.charAt(i));
            }
        }
        if (!path.endsWith("/")) {
            path += "/";
        }
        if (!extension.startsWith(".")) {
            extension = "." + extension;
        }
        for (int i = 0; i < 1000; i++) {
            String newPath;
            if (i > 0) {
                newPath = path + cleanName + i + extension;
            } else {
                newPath = path + cleanName + extension;
            }
            File file = new File(newPath);
            if (file.exists()) continue;
            if (i > 0) {
                cleanName.append(i);
            }
            break;
        }
        return cleanName + extension;
    }

    /**
     * Wraps the track in a one-item list, which also meets deleteTracks' need for a non-empty
     * list.
     */
    static int deleteTrack(Context context, AudioFileInfo track) {
        ArrayList<AudioFileInfo> tracks = new ArrayList<>();
        tracks.add(track);
        return deleteTracks(context, tracks);
    }

    /**
     * Tracks without a media id (-1) are deleted straight from disk and counted. The others go
     * into one "_id in (?,?)" delete; ids 12 and 40 give two placeholders with arguments "40",
     * "12", since the loop runs backwards. The first track's isExternal picks the collection for
     * every id.
     */
    private static int deleteTracks(Context context, ArrayList<AudioFileInfo> tracks) {
        int ret = 0;
        ArrayList<String> mediaStoreIds = new ArrayList<>(tracks.size());
        for (int i = tracks.size() - 1; i >= 0; i--) {
            AudioFileInfo audioFile = tracks.get(i);
            long mediaStoreId = audioFile.mediaId;
            if (mediaStoreId != -1) {
                mediaStoreIds.add(String.valueOf(mediaStoreId));
            } else {
                File file = new File(audioFile.filePath);
                if (file.delete()) {
                    ret++;
                }
            }
        }
        String[] idArgs = mediaStoreIds.toArray(new String[mediaStoreIds.size()]);
        String whereClause = MediaStore.MediaColumns._ID + " in " + String.format("(%s)", TextUtils.join(",", Collections.nCopies(idArgs.length, "?")));
        Uri contentUri = tracks.get(0).isExternal ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        ret += context.getContentResolver().delete(contentUri, whereClause, idArgs);

        // Nothing deleted directly: ask the user to confirm the deletion
        if (ret == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Only the first track is put into the consent request. Returning 1 means the
                // request was launched, not that anything was deleted; a context that is not a
                // MyBaseActivity throws here and the method returns 0.
                Uri reqUri = tracks.get(0).toMediaStoreUri();
                ArrayList<Uri> reqUris = new ArrayList<>();
                reqUris.add(reqUri);
                ContentResolver contentResolver = context.getContentResolver();
                PendingIntent pi = MediaStore.createDeleteRequest(contentResolver, reqUris);
                IntentSenderRequest deleteRequest = new IntentSenderRequest.Builder(pi.getIntentSender()).build();
                ((MyBaseActivity) context).deleteRequestLauncher.launch(deleteRequest);

                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Sets the title column of the row with this id in the external audio collection. Returns the
     * rows updated, or 1 once a write-consent request is launched, either after a zero-row update
     * on API 30+ or after a RecoverableSecurityException. The change then depends on the user's
     * answer through writeRequestLauncher.
     */
    static int renameMediaStoreItem(final Context context, final String newName, long id) {
        // Set up a ContentValues object with the updated display name
        ContentValues contentValues = new ContentValues();
        contentValues.put(MyBaseActivity.TITLE_COLUMN, newName);

        // Get the URI of the item to update using the ID
        Uri itemUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

        try {
            int ret = context.getContentResolver().update(itemUri, contentValues, null, null);
            if (ret == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    final ArrayList<Uri> reqUris = new ArrayList<>();
                    reqUris.add(itemUri);
                    ContentResolver contentResolver = context.getContentResolver();
                    PendingIntent pi = MediaStore.createWriteRequest(contentResolver, reqUris);
                    IntentSenderRequest writeRequest = new IntentSenderRequest.Builder(pi.getIntentSender()).build();
                    ((MyBaseActivity) context).writeRequestLauncher.launch(writeRequest);

                    return 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ret;
        } catch (Exception e) {
            // Ask the user for write access when the update is not permitted
            if (e instanceof RecoverableSecurityException) {
                try {
                    ArrayList<Uri> reqUris = new ArrayList<>();
                    reqUris.add(itemUri);
                    ContentResolver contentResolver = context.getContentResolver();

                    PendingIntent pi = MediaStore.createWriteRequest(contentResolver, reqUris);
                    IntentSenderRequest writeRequest = new IntentSenderRequest.Builder(pi.getIntentSender()).build();
                    ((MyBaseActivity) context).writeRequestLauncher.launch(writeRequest);

                    return 1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return 0;
    }

    // Appends " (n)" to the name until no MediaStore entry with that name exists in the given path
    private static String makeUniqueFileName(Context context, String relativePath, String fileName, String extension) {
        int count = 0;
        String suffix = "";
        // Each candidate costs one query: "Clip" and ".mp3" try "Clip.mp3", then "Clip (1).mp3",
        // "Clip (2).mp3". Below API 29 existsInMediaStore is false, so the first candidate is
        // returned.
        while (existsInMediaStore(context, relativePath, fileName + suffix + extension)) {
            count++;
            suffix = " (" + count + ")";
        }
        return fileName + suffix + extension;
    }

    /**
     * True when any row matches both RELATIVE_PATH and DISPLAY_NAME exactly. Always false below
     * API 29, where those columns do not exist, and false when the query returns no cursor.
     */
    private static boolean existsInMediaStore(Context context, String relativePath, String fileName) {
        boolean ret = false;
        if (isScopedStorageAvailable()) {
            String[] projection = new String[]{MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DISPLAY_NAME};

            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            final ArrayList<String> selectionArgList = new ArrayList<>();
            String selection = "((" + MediaStore.Audio.AudioColumns.RELATIVE_PATH + " = ?)"
                    + " AND (" + MediaStore.Audio.AudioColumns.DISPLAY_NAME + " = ?))";

            selectionArgList.add(relativePath);
            selectionArgList.add(fileName);
            String[] selectionArgs = selectionArgList.toArray(new String[0]);
            Cursor c = context.getContentResolver().query(collection, projection, selection, selectionArgs, null);
            if (c != null) {
                ret = c.moveToFirst();
                c.close();
            }
        }
        return ret;
    }

    /**
     * Renames within the file's own folder and returns a file Uri for the new name, or for the
     * original file if both attempts fail. The first name is unique in MediaStore for
     * relativePath. If renameTo fails, a sanitized name unique on disk is tried: "/x/a.mp3" with
     * "My clip" tries "My clip.mp3", then "My_clip.mp3" or "My_clip1.mp3".
     */
    static Uri renameFile(Context context, String relativePath, String filePath, String newName) {
        String extension = getExtension(filePath);
        Uri newUri = Uri.fromFile(new File(filePath));
        try {
            File from = new File(filePath);
            String fileName = makeUniqueFileName(context, relativePath, newName, "." + extension);
            File to = new File(from.getParentFile(), fileName);
            if (!from.renameTo(to)) {
                // stripExtension removes the extension makeUniqueFileName added, because
                // makeUniqueFilePath appends it again with its own dot.
                to = new File(from.getParentFile(), makeUniqueFilePath(from.getParent(), stripExtension(fileName), extension));
                if (from.renameTo(to)) {
                    newUri = Uri.fromFile(to);
                }
            } else {
                newUri = Uri.fromFile(to);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newUri;
    }

    /**
     * Empties the folder but keeps it; a path that is not a directory is left alone.
     */
    static void deleteDirectoryContents(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty folder; the folder itself is
     * removed last.
     */
    private static void deleteDirectory(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
            directory.delete();
        }
    }

    /**
     * Picks the permission for this API level: READ_MEDIA_AUDIO from 33, READ_EXTERNAL_STORAGE on
     * 30 to 32, and WRITE_EXTERNAL_STORAGE below 30. Returns an empty string when that permission
     * is granted.
     */
    static String getMissingAudioPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_DENIED) {
                return Manifest.permission.READ_MEDIA_AUDIO;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        return "";
    }

    public static String getStorageRationale(Context context) {
        // Uses the same API thresholds as getMissingAudioPermission, so the text matches the
        // permission being asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.getString(R.string.storage_rationale_permission_33);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return context.getString(R.string.storage_rationale_permission_30);
        }
        return context.getString(R.string.storage_rationale_permission);
    }

    public static String getTapStoragePermissionMessage(Context context) {
        // Same API split as getStorageRationale, choosing the tap-to-grant message for the
        // permission in use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.getString(R.string.tap_storage_permission_33);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return context.getString(R.string.tap_storage_permission_30);
        }
        return context.getString(R.string.tap_storage_permission);
    }

    /**
     * The first set flag wins, in the order ringtone, music, alarm, notification: a track marked
     * as both music and alarm gives "music". With no flag set the result is empty.
     */
    static String getTrackTypeName(AudioFileInfo track) {
        if (track.isRingtone) {
            return "ringtone";
        } else if (track.isMusic) {
            return "music";
        } else if (track.isAlarm) {
            return "alarm";
        } else if (track.isNotification) {
            return "notification";
        }
        return "";
    }

    /**
     * Reads the duration through the track's MediaStore Uri and converts milliseconds to seconds,
     * so 2500 ms gives 2.5. Returns 0 on any failure.
     */
    static float getTrackDurationSeconds(Context context, AudioFileInfo track) {
        float ret = 0;
        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            md.setDataSource(context, track.toMediaStoreUri());
            ret = (Integer.parseInt(md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0f);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseRetriever(md);
        }
        return ret;
    }

    /**
     * Frees the retriever's native resources, whether or not its metadata could be read.
     */
    private static void releaseRetriever(MediaMetadataRetriever md) {
        try {
            // MediaMetadataRetriever.release declares IOException from API 29, hence the catch.
            md.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static String generateRandomName() {
        // The number is drawn from 0 to 999999, for example "Audio_48213"; nothing checks it
        // against existing files.
        return "Audio_" + (new Random()).nextInt(1000000);
    }
}
