/*
 * Renders one audio file per intent through JNI, saves the result to the media store or to app
 * storage, and reports on it by local broadcasts and a foreground notification. onHandleIntent
 * posts the progress notification and goes foreground, then readParams parses the extras, takes a
 * wake lock and runs runConversion synchronously. The render listener sets outputUri and the
 * shared failed flag, and onHandleIntent reads them afterwards to choose the final broadcast and
 * whether to show a completion notification. The static pause, resume and stopConversion act on a
 * running render from outside without needing the instance.
 */
package com.pellania.audiotrimmer;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

/**
 * An {@link IntentService} subclass that renders an audio file on a separate handler thread.
 */
public class AudioCreatorService extends IntentService {
    /**
     * Read only when the render ends: a completion notification is posted just when this is false
     * and the render did not fail.
     */
    public static boolean activityVisible = true;
    /**
     * This is static so pause() and resume() work without an instance; onProgress polls it on the
     * rendering thread, so it is volatile.
     */
    private static volatile boolean paused = false;
    /**
     * Written by the render listener and by runConversion, then read by onHandleIntent to choose
     * between the finished and failed broadcasts.
     */
    private boolean failed = false;
    /**
     * Starts at -1, so the first reported value, even 0, counts as a change and updates the
     * notification.
     */
    int lastProgress = -1;
    /**
     * Created together in createProgressNotification; callers that notify check the builder for
     * null and create both if needed.
     */
    androidx.core.app.NotificationCompat.Builder notificationBuilder = null;
    NotificationManager notificationManager = null;
    PowerManager.WakeLock wakeLock = null;

    /**
     * Filled by readParams from the intent's parameter list before each render.
     */
    String filePath = "";
    String songTitle = "";
    String mimeType = "";
    int audioType = 0;
    String artistName = "";
    /**
     * Set by onSuccess; if it stays null, broadcastFinished sends a null URI string.
     */
    Uri outputUri = null;

    public AudioCreatorService() {
        super("AudioConverter");
    }

    /**
     * The negative codes -1000 (finished), -2000 (cancelled) and -3000 (failed) share the
     * audio_progress key with ordinary progress values, so a receiver tells them apart by value
     * alone.
     */
    private void broadcastFinished() {
        Intent intent = new Intent("int_from_converter");
        Bundle bundle = new Bundle();
        String result = outputUri != null ? outputUri.toString() : null;
        bundle.putInt("audio_progress", -1000);
        bundle.putString("created_audio_uri", result);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastFailed() {
        Intent intent = new Intent("int_from_converter");
        Bundle bundle = new Bundle();
        bundle.putInt("audio_progress", -3000);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCancelled() {
        Intent intent = new Intent("int_from_converter");
        Bundle bundle = new Bundle();
        bundle.putInt("audio_progress", -2000);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(int progress) {
        Intent intent = new Intent("int_from_converter");
        Bundle bundle = new Bundle();
        bundle.putInt("audio_progress", progress);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The channel uses low importance and no sound, so frequent progress updates stay silent; its
     * ID must match the one given to the builder in createProgressNotification.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String name = getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_LOW;
        String description = getString(R.string.rendering);
        String CHANNEL_ID = "my_channel_01";
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        mChannel.setSound(null, null);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Besides parsing, this runs the whole render: it takes the wake lock, blocks in
     * runConversion, then clears the editor's rendering flag and releases the lock, in that order.
     */
    private void readParams(Intent intent) {
        // The list must hold at least five strings in this order: path, title, MIME type, audio
        // type, artist. A missing or shorter list throws.
        ArrayList<String> params = intent.getStringArrayListExtra("audioParams");
        filePath = params.get(0);
        songTitle = params.get(1);
        mimeType = params.get(2);
        String audioTypeText = params.get(3);
        artistName = params.get(4);
        try {
            // A non-numeric type leaves audioType at its previous value, which is 0 for a new
            // instance.
            audioType = Integer.parseInt(audioTypeText);
        } catch (Exception ignored) { }
        // Reset so that a failure from an earlier intent handled by this instance does not mark
        // this one as failed.
        failed = false;
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MusicTrimmer:CreatorWakeLock");
            // The timeout makes the system drop the lock after 45 minutes even if releaseWakeLock
            // is never reached.
            wakeLock.acquire(45*60*1000L /*45 minutes*/);
        }
        runConversion();
        EditorActivity.setRendering(getApplicationContext(), false);
        releaseWakeLock();
    }

    /**
     * Turns the notification into a tappable completion message whose intent carries 2 under
     * int_from_converter, where the progress notification carries 1.
     */
    private void showCompletionNotification() {
        if(notificationBuilder == null) {
            createProgressNotification();
        }
        Intent intent = new Intent(this, EditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("int_from_converter", 2);
        intent.putExtras(bundle);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder = notificationBuilder.setAutoCancel(true);
        notificationBuilder = notificationBuilder.setContentTitle(getResources().getString(R.string.completed));
        notificationBuilder = notificationBuilder.setContentText(getResources().getString(R.string.successfully_completed));
        // Passing 0 as the maximum removes the progress bar from the notification.
        notificationBuilder.setProgress(0, 0, false);
        notificationManager.notify(EditorActivity.RENDERING_ID, notificationBuilder.build());
    }

    public static void pause() {
        paused = true;
    }

    /**
     * A lock whose timeout already ran out is no longer held and is skipped; the field is cleared
     * only after a successful release.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                wakeLock = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void resume() {
        paused = false;
    }

    /**
     * Builds the notification shown while rendering and must run before anything calls notify,
     * since it also fetches the NotificationManager.
     */
    private void createProgressNotification() {
        Intent intent = new Intent(this, EditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("int_from_converter", 1);
        intent.putExtras(bundle);
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notification channels exist from Android O on
            createNotificationChannel();
        }
        notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_stat_rendering) // notification icon
                .setContentIntent(pendingIntent) // pending intent to be executed when the notification is clicked
                .setContentTitle("") // title for the notification
                .setContentText(getResources().getString(R.string.rendering) + "0%") // message for the notification
                .setProgress(100, 0, false);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Builds a listener whose callbacks broadcast progress and store the result, then calls
     * runRender, which returns only after the render ends.
     */
    private void runConversion() {
        JNI jni = new JNI(getApplicationContext());
        JNI.ResultListener listener = new JNI.ResultListener() {

            @Override
            public void onCancelled() {
                // Marking failure here means onHandleIntent follows the cancelled broadcast with a
                // failed one and posts no completion notification.
                failed = true;
                broadcastCancelled();
            }

            @Override
            public void onFinished(String result) {
                failed = true;
            }

            // Pausing works by blocking the caller of this callback, checking the flag every 50 ms
            // until resume or stopConversion clears it.
            @Override
            public void onProgress(int progress) {
                broadcastProgress(progress);
                updateProgressNotification(progress);
                while (paused) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Exports the rendered file from the cache to the media store; if no media record
            // comes back, the file is moved into the app's audio folder and renamed to the song
            // title instead.
            @Override
            public void onSuccess(String result) {
                Context context = getApplicationContext();
                String appFolder = context.getString(R.string.app_name);
                File audioInCache = new File(result);
                String saveDirPath = AudioFileUtils.buildDirPath(appFolder, audioType);
                outputUri = AudioFileUtils.exportToMediaStore(
                        context, audioInCache, saveDirPath, appFolder, songTitle, artistName, mimeType, audioType
                );
                if(outputUri == null) {
                    //If a media record wasn't created, then saves in the app private storage
                    File internalStorageDir = AudioFileUtils.getAudiosDir(context);
                    File finalAudio = new File(internalStorageDir, audioInCache.getName());
                    AudioFileUtils.moveFile(audioInCache, finalAudio);
                    outputUri = AudioFileUtils.renameFile(context, saveDirPath, finalAudio.getAbsolutePath(), songTitle);
                }
                // Reports 100 only after the file is in place, so receivers see completion when
                // the output is ready.
                broadcastProgress(100);
                updateProgressNotification(100);
            }

        };
        // runRender's return value (a stop) joins a failure the listener saw, and onHandleIntent
        // reads true as failure.
        failed = jni.runRender(filePath, listener) || failed;
        try {
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopConversion() {
        JNI.stopAll();
        // A render held by pause() must get out of onProgress to see the stop.
        paused = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The builder must exist before startForeground, and the ID 198234 matches the one
        // updateProgressNotification uses, so updates replace this notification.
        createProgressNotification();
        startForeground(198234, notificationBuilder.build());
        readParams(intent);
        if (failed) {
            broadcastFailed();
        } else {
            broadcastFinished();
        }
        // A visible activity already learns of the result from the broadcast, so the notification
        // is only for when it is hidden.
        if (!activityVisible && !failed) {
            showCompletionNotification();
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops any render, clears the rendering flag and releases the lock when the task goes away,
     * because onHandleIntent's own cleanup may then never run.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //Called when the app's task is removed from the Recents screen
        stopConversion();
        EditorActivity.setRendering(getApplicationContext(), false);
        stopForeground(true);
        releaseWakeLock();
    }

    /**
     * For example, reports of 5, 5 and 6 post the notification twice, since the repeated 5 is
     * skipped.
     */
    public void updateProgressNotification(int progress) {
        //Update only when the progress value changed
        if(progress != lastProgress) {
            if(notificationBuilder == null) {
                createProgressNotification();
            }
            notificationBuilder = notificationBuilder.setContentTitle(songTitle);
            notificationBuilder = notificationBuilder.setContentText(getResources().getString(R.string.rendering) + progress + "%");
            notificationBuilder.setProgress(100, progress, false);
            notificationManager.notify(198234, notificationBuilder.build());
            lastProgress = progress;
        }
    }
}
