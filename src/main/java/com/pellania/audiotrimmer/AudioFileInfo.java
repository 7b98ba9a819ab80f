/*
 * Describes one audio item, either a MediaStore row or a plain file, and turns it into a Uri for
 * sharing or playback. toShareUri and toPlayUri choose between a file Uri, a FileProvider content
 * Uri and toMediaStoreUri. The choice depends on mediaId, the API level and whether
 * AudioFileUtils.canAccessFile accepts the path. A mediaId of -1 marks an item with no MediaStore
 * row, and for such an item toMediaStoreUri falls back to a file Uri of filePath.
 */
package com.pellania.audiotrimmer;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class AudioFileInfo {
    public final boolean flagged;
    public final boolean isAlarm;
    public final boolean isNotification;
    public final boolean isExternal;
    public final boolean isRingtone;
    public final boolean isMusic;
    public final long mediaId;
    public final long sizeBytes;
    public final long dateModified;
    /**
     * filePath is the only field that is not final, so it can change after construction while
     * every other value stays fixed.
     */
    public String filePath;
    public final String title;
    public final String album;
    public final String artist;

    public AudioFileInfo(String title,
                         String artist,
                         String album,
                         boolean isRingtone,
                         boolean isMusic,
                         boolean isAlarm,
                         boolean isNotification,
                         long mediaId,
                         boolean isExternal,
                         String filePath,
                         long sizeBytes,
                         long dateModified) {
        // flagged is set to false here, and no constructor argument can change it.
        this.flagged = false;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.isRingtone = isRingtone;
        this.isMusic = isMusic;
        this.isAlarm = isAlarm;
        this.isNotification = isNotification;
        this.mediaId = mediaId;
        this.isExternal = isExternal;
        this.filePath = filePath;
        this.sizeBytes = sizeBytes;
        this.dateModified = dateModified;
    }

    public Uri toShareUri(Context context) {
        File file = new File(filePath);
        if (AudioFileUtils.canAccessFile(context, file)) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                return Uri.fromFile(new File(filePath));
            }
            try {
                return FileProvider.getUriForFile(context, "com.pellania.audiotrimmer.provider", new File(filePath));
            } catch (Exception ignored) {
                return toMediaStoreUri();
            }
        }
        return toMediaStoreUri();
    }

    public Uri toPlayUri(Context context) {
        // A real MediaStore id wins over the file path, so only items with mediaId -1 reach the
        // file checks.
        if (this.mediaId != -1) return toMediaStoreUri();
        File file = new File(filePath);
        if (AudioFileUtils.canAccessFile(context, file)) {
            return toShareUri(context);
        }
        return toMediaStoreUri();
    }

    public Uri toMediaStoreUri() {
        if (this.mediaId != -1L) {
            Uri baseUri = isExternal
                    ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            return ContentUris.withAppendedId(baseUri, this.mediaId);
        }
        return Uri.fromFile(new File(filePath));
    }

    @Override
    public String toString() {
        // Fields are joined with "|" in the constructor's argument order, and flagged is left out.
        return this.title + "|" + this.artist + "|" + this.album + "|" + this.isRingtone + "|" +
                this.isMusic + "|" + this.isAlarm + "|" + this.isNotification + "|" +
                this.mediaId + "|" + this.isExternal + "|" + this.filePath + "|" +
                this.sizeBytes + "|" + this.dateModified;
    }
}
