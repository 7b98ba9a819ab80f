/*
 * Plays one AudioFileInfo in a dialog with a play/pause button, a seek bar and time labels. The
 * caller sets the audio info, total length and listener before the view is created. onViewCreated
 * wires the controls, shows the total time and posts preparePlayer, which prepares a MediaPlayer
 * on the MediaStore Uri synchronously and starts it. While playing, updateRunnable reposts itself
 * every 10 ms to keep the seek bar, which counts milliseconds, and the time label in step.
 * Dismissal releases the player and tells the listener.
 */
package com.pellania.audiotrimmer;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

public class PlayerDialogFragment extends AppCompatDialogFragment {
    public interface PlayerCallback {
        void onError();
        void onDismiss();
    }

    private MyBaseActivity activity;
    private View rootView;
    private AudioFileInfo audioInfo;
    private MediaPlayer player;
    private PlayerCallback listener;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Holds the last rounded second written to currentTimeView. It starts at 0, so a time of 0
     * does not rewrite the label.
     */
    private int lastSecond;
    /**
     * Records whether audio was playing when a drag began, so playback resumes only in that case.
     */
    private boolean wasPlayingBeforeSeek = false;
    /**
     * Must be set through setTotalSeconds before the view is created, because onViewCreated reads
     * it once.
     */
    private float totalSeconds = 0f;
    private final Runnable updateRunnable = this::updateProgress;

    public PlayerDialogFragment() {
        listener = null;
        player = null;
    }

    private void updateProgress() {
        // After onDismiss sets player to null, a runnable still queued returns here instead of
        // touching a released player.
        if (player == null) return;
        float seconds = player.getCurrentPosition() / 1000f;
        updateSeekProgress(seconds);
        updateCurrentTime(seconds);
        // Once playback pauses or completes, the loop stops; startPlayback posts a new update to
        // restart it.
        if (player.isPlaying()) {
            scheduleUpdate();
        }
    }

    private void onPlayPauseClick(View view) {
        if (view.getId() == R.id.player_play_pause && player != null) {
            if (player.isPlaying()) pausePlayback();
            else startPlayback();
        }
    }

    private void onPlaybackComplete(MediaPlayer mp) {
        // The player stays prepared, so after rewinding to 0 a later press of play starts again
        // from the beginning.
        player.pause();
        player.seekTo(0);
        updateCurrentTime(0f);
        updateSeekProgress(0f);
        updatePlayPauseIcon(false);
    }

    /**
     * Returning true keeps MediaPlayer from calling the completion listener, whose pause and seekTo
     * are invalid in the error state. As when preparing fails, the caller hears onError.
     */
    private boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
        AudioFileUtils.showToastRes(activity, R.string.something_went_wrong, false);
        if (listener != null) {
            dismiss();
            listener.onError();
        }
        return true;
    }

    private void preparePlayer() {
        player = new MediaPlayer();
        try {
            // toMediaStoreUri is used here, so an item with mediaId -1 plays from a file Uri of
            // its path. prepare blocks until the player is ready, and the listeners are attached
            // only after it succeeds.
            player.setDataSource(activity, audioInfo.toMediaStoreUri());
            player.prepare();
            player.setOnCompletionListener(this::onPlaybackComplete);
            player.setOnErrorListener(this::onPlaybackError);
            startPlayback();
        } catch (Exception ignored) {
            // A setup failure dismisses the dialog and reports onError only when a listener is
            // set. Without a listener, dismiss is not called.
            if (listener != null) {
                dismiss();
                listener.onError();
            }
        }
    }

    private void scheduleUpdate() {
        rootView.postDelayed(updateRunnable, 10L);
    }

    private void pausePlayback() {
        if (player != null) {
            player.pause();
            updatePlayPauseIcon(false);
        }
    }

    private void startPlayback() {
        if (player != null) {
            player.start();
            updatePlayPauseIcon(true);
            scheduleUpdate();
        }
    }

    private void updatePlayPauseIcon(boolean playing) {
        ImageButton button = rootView.findViewById(R.id.player_play_pause);
        if (playing) {
            button.setImageResource(R.drawable.ic_pause_24dp);
        } else {
            button.setImageResource(R.drawable.ic_play_24dp);
        }
    }

    /**
     * Formats as minutes:seconds with no zero padding. For example, 65.4 s rounds to 65, which
     * gives minutes 1 and secs 5, shown as "1:5". The label is rewritten only when the rounded
     * second changes.
     */
    private void updateCurrentTime(float seconds) {
        int shown = Math.round(seconds);
        int minutes = shown / 60;
        int secs = shown % 60;
        if (shown != this.lastSecond) {
            currentTimeView.setText(
                    String.format(Locale.ENGLISH,
                            "%d:%d",
                            minutes,
                            secs)
            );
            this.lastSecond = shown;
        }
    }

    private void updateSeekProgress(float seconds) {
        // Seek bar units are milliseconds, so 2.5 s becomes progress 2500. The set call is skipped
        // when the value is unchanged.
        int progress = (int) (seconds * 1000f);
        if (seekBar.getProgress() != progress) {
            seekBar.setProgress(progress);
        }
    }

    private void setTotalTime(float seconds) {
        int shown = Math.round(seconds);
        int minutes = shown / 60;
        int secs = shown % 60;
        // For example, 185.6 s sets the seek bar max to 185600 and rounds to 186 for the label,
        // shown as "3:6".
        seekBar.setMax((int) (seconds * 1000f));
        ((TextView) rootView.findViewById(R.id.player_tot_time)).setText(
                String.format(Locale.ENGLISH,
                        "%d:%d",
                        minutes,
                        secs)
        );
    }

    public void setTotalSeconds(float totalSeconds) {
        this.totalSeconds = totalSeconds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_custom_player, container, false);
    }

    public void setListener(PlayerCallback listener) {
        this.listener = listener;
    }

    public void setAudioInfo(AudioFileInfo audioFileInfo) {
        this.audioInfo = audioFileInfo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        activity = (MyBaseActivity) getActivity();
        if (audioInfo == null) {
            // With no audio info there is nothing to play. Setup is skipped and dismiss runs on a later
            // pass of the message queue.
            view.post(this::dismiss);
            return;
        }
        currentTimeView = view.findViewById(R.id.player_curr_time);
        view.findViewById(R.id.player_play_pause).setOnClickListener(this::onPlayPauseClick);
        seekBar = view.findViewById(R.id.player_slider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here; progress set by updateSeekProgress is not
                // echoed back.
                if (fromUser) updateCurrentTime(progress / 1000f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    wasPlayingBeforeSeek = player.isPlaying();
                }
                // Pausing during the drag stops the update loop, so it does not move the thumb
                // under the finger.
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    int progress = seekBar.getProgress();
                    // Progress is in milliseconds, the unit seekTo takes.
                    player.seekTo(progress);
                }
                if (wasPlayingBeforeSeek) startPlayback();
            }
        });
        ((TextView) view.findViewById(R.id.player_title)).setText(audioInfo.title);
        setTotalTime(totalSeconds);
        view.post(() -> preparePlayer());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (player != null) {
            // Nulling player after release also stops any queued updateProgress call, and the
            // listener hears onDismiss whenever the dialog is dismissed.
            player.stop();
            player.release();
            player = null;
        }
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
