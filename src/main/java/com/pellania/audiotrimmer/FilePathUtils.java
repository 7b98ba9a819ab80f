/*
 * Tries to turn a document Uri from the Storage Access Framework into a file system path, and
 * returns null when it cannot. getPathFromUri sorts the Uri by its provider authority. External
 * storage ids become a path under the external storage directory. Download ids are looked up in
 * three downloads content Uris, then by display name in the public Downloads folder. Media ids are
 * looked up in the matching MediaStore table. These lookups go through queryDataColumn, which
 * reads the DATA column of the first matching row.
 */
package com.pellania.audiotrimmer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;

abstract class FilePathUtils {
    /**
     * Returns the DATA column of the first row, or null when the cursor is null or empty or when
     * any step throws. The inner finally closes the cursor even if reading the column fails.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        String result;
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                String path;
                try {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        path = cursor.getString(index);
                    } else {
                        path = null;
                    }
                } finally {
                    cursor.close();
                }
                result = path;
            } else {
                result = null;
            }
        } catch (Exception ignored) {
            result = null;
        }
        return result;
    }

    static String getPathFromUri(Context context, Uri uri) {
        // Uris that are not documents, and documents from other providers, end at the final return
        // null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] split = documentId.split(":");
                String uriType = split[0];
                // For example, the id "primary:Music/a.mp3" gives the external storage directory
                // plus "/Music/a.mp3". Any other volume name falls through to null.
                if ("primary".equalsIgnoreCase(uriType)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else {
                if (isDownloadsDocument(uri)) {
                    String id = DocumentsContract.getDocumentId(uri);
                    // A non-numeric id is split at ":". If its second part is an absolute path, as
                    // in "x:/sdcard/Download/a.mp3", that path is returned only when the file
                    // exists. If the second part is numeric, it replaces id for the queries below.
                    if (!AudioFileUtils.isNumeric(id)) {
                        String subid = id.split(":")[1];
                        if (subid.startsWith("/")) {
                            File file = new File(subid);
                            return file.exists() ? subid : null;
                        }
                        if (AudioFileUtils.isNumeric(subid)) {
                            id = subid;
                        }
                    }
                    Uri[] uris = {
                            Uri.parse("content://downloads/public_downloads"),
                            Uri.parse("content://downloads/my_downloads"),
                            Uri.parse("content://downloads/all_downloads")
                    };
                    String result = null;
                    // The three downloads Uris are tried in order with the id appended, and the
                    // first non-null path wins. When all three give null, getDownloadsPath matches
                    // by display name instead.
                    for (int i = 0; i < 3; i++) {
                        result = queryDataColumn(context,
                                ContentUris.withAppendedId(uris[i], Long.parseLong(id)),
                                null,
                                null);
                        if (result != null) {
                            break;
                        }
                    }
                    return result == null ? getDownloadsPath(uri, context) : result;
                } else {
                    if (isMediaDocument(uri)) {
                        Uri contentUri;
                        String[] split = DocumentsContract.getDocumentId(uri).split(":");
                        String type = split[0];
                        // The part before the colon picks the MediaStore table, and the part after
                        // it is matched against _id, so "audio:17" queries the audio table for row
                        // 17.
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            contentUri = null;
                        }
                        return queryDataColumn(
                                context,
                                contentUri,
                                "_id=?",
                                new String[]{split[1]});
                    }
                }
            }
        }
        return null;
    }

    // Looks the document's display name up in the public Downloads folder
    private static String getDownloadsPath(Uri uri, Context context) {
        // Only Uris whose text contains "providers.downloads" are looked up; all others return
        // null at once.
        if (!uri.toString().contains("providers.downloads")) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        try {
            cursor = resolver.query(uri, null, null, null, null);
        } catch (Exception ignored) {
            return null;
        }
        String name = null;
        if (cursor != null) {
            try {
                int i = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // A failure while reading the name is caught and leaves name null, so the method
                // returns null.
                cursor.moveToFirst();
                name = cursor.getString(i);
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
            }
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (name != null) {
            File downloadsFile = new File(downloads, name);
            // The name counts only when a file of that name already exists directly in the public
            // Downloads folder.
            if (downloadsFile.exists()) {
                return downloadsFile.getAbsolutePath();
            }
            return null;
        }
        return null;
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
