/*
 * Binds the host fragment's play button, seek bar and two time labels to a WaveEditorController.
 * Position and duration are kept in seconds, while the slider works in milliseconds, with its
 * maximum at duration × 1000. Player callbacks move the slider and label through onPositionUpdate.
 * Slider drags convert back to seconds and seek the player, and a drag that starts during playback
 * pauses it and resumes on release. lastProgress and lastShownSecond cache what the views show, so
 * unchanged values skip view writes, and -1 forces the next write. Play and seek act only after
 * attachPlayer has supplied a player.
 */
package com.pellania.audiotrimmer;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.pellania.audiotrimmer.audio.AudioPlayer;
import com.pellania.audiotrimmer.audio.WaveEditorController;

import java.util.Locale;

public class PlayerController {
    private final EditionFragment host;

    private ImageButton playButton;
    private SeekBar slider;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private WaveEditorController player = null;
    private float position = 0f;
    private int lastShownSecond = -1;
    private int lastProgress = 0;
    private float duration = 0f;
    private boolean seeking = false;

    /**
     * If the host has no view yet, nothing is bound and no listeners are set.
     */
    PlayerController(EditionFragment host) {
        this.host = host;
        View root = host.getView();
        if (root == null) return;
        playButton = root.findViewById(R.id.player_play);
        playButton.setOnClickListener(this::onPlayClick);
        currentTimeView = root.findViewById(R.id.player_curr_time);
        totalTimeView = root.findViewById(R.id.player_total_time);
        slider = root.findViewById(R.id.player_slider);
        // Forces left-to-right layout, so the slider fills from the left even in right-to-left
        // locales and progress maps to time the same way.
        ViewCompat.setLayoutDirection(slider, ViewCompat.LAYOUT_DIRECTION_LTR);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // seeking is true only when this drag paused playback, so release restarts
                // playback from the dragged position. A drag made while stopped only asks the
                // player to recenter.
                if(seeking) {
                    togglePlayback();
                    seeking = false;
                } else if(player != null) {
                    player.beginRecenter();
                }
                // Seeks the player once more to the final drag position. forceProgress is false
                // because the slider already shows it.
                setPosition(position, false);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(player != null && isPlaying()) {
                    togglePlayback();
                    seeking = true;
                }
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // With duration 120 s the maximum is 120000, so progress 30000 gives 120 ×
                    // 0.25 = 30.0 s.
                    position = duration * (progress/(1f * slider.getMax()));
                    setPosition(position, false);
                }
            }
        });
    }

    private void onPlayClick(View v) {
        if (v.getId() == R.id.player_play) {
            if (player != null) {
                // Clearing stopAtEnd makes a manual play run on rather than stop at the end point
                // the player would otherwise keep.
                player.stopAtEnd = false;
                togglePlayback();
            }
        }
    }

    private void updatePlayIcon(boolean isPlaying) {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_pause_32dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_32dp);
        }
    }

    private void updateCurrentTimeText() {
        // Rounded to whole seconds, then split into minutes and seconds: 75.4 shows as "1:15" and
        // 59.7 as "1:0". Seconds are not zero-padded, so 65 shows as "1:5".
        int shownSecond = Math.round(position);
        int minutes = shownSecond / 60;
        int seconds = shownSecond % 60;
        // lastShownSecond starts at -1, so the first call always writes the label. After that the
        // label is rewritten only when the shown time changes.
        if (shownSecond != lastShownSecond) {
            lastShownSecond = shownSecond;
            currentTimeView.setText(String.format(Locale.ENGLISH, "%d:%d", minutes, seconds));
        }
    }

    private void updateSliderProgress() {
        // Seconds become slider milliseconds: 12.345 s gives progress 12345, and only a changed
        // value is written.
        int progress = (int) (position * 1000f);
        if (progress != lastProgress) {
            lastProgress = progress;
            slider.setProgress(progress);
        }
    }

    private void updateTotalTimeText() {
        int shownSecond = Math.round(duration);
        int minutes = shownSecond / 60;
        int seconds = shownSecond % 60;
        totalTimeView.setText(String.format(Locale.ENGLISH, "%d:%d", minutes, seconds));
    }

    void disableControls() {
        // Resets the slider and both labels to zero and dims the player menu to 0.3 alpha.
        playButton.setEnabled(false);
        slider.setProgress(0);
        slider.setEnabled(false);
        currentTimeView.setText(R.string._0_0);
        totalTimeView.setText(R.string._0_0);
        // The slider and label no longer show the cached values, so the next update writes both.
        lastProgress = -1;
        lastShownSecond = -1;
        View root = host.getView();
        // The host may have lost its view, so the dimming is skipped in that case.
        if (root != null) root.findViewById(R.id.player_menu).setAlpha(0.3f);
    }

    void enableControls() {
        playButton.setEnabled(true);
        slider.setEnabled(true);
        View root = host.getView();
        if (root != null) root.findViewById(R.id.player_menu).setAlpha(1f);
    }

    /**
     * Needs an attached player, because seekToSeconds is called without a null check.
     */
    void setPlayerPosition(float pos) {
        this.position = pos;
        updateTotalTimeText();
        updateCurrentTimeText();
        lastProgress = -1; // force slider update
        updateSliderProgress();
        player.seekToSeconds(pos);
    }

    boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    // Single play/stop toggle at the current slider position.
    void togglePlayback() {
        // If sitting at the very end, reset to beginning so play isn't instant silence.
        if (position > duration - 0.5f) {
            // With duration 10 s, 9.6 s counts as the end and playback restarts at 0, while 9.4 s
            // plays from 9.4.
            position = 0f;
        }
        if (isPlaying()) {
            player.togglePlaybackAt(position);
            updatePlayIcon(false);
        } else {
            player.togglePlaybackAt(position);
            // Only a start marks a pending load on the player. Stopping does not.
            player.markPendingLoad();
            updatePlayIcon(true);
        }
    }

    /**
     * Sets the position and then toggles, so a playing track stops and a stopped one starts from
     * pos.
     */
    void seekTo(float pos) {
        this.position = pos;
        togglePlayback();
    }

    /**
     * Duration comes from the player's getDurationSeconds. The slider is rescaled to it, and the
     * position restarts at 0.
     */
    void attachPlayer(WaveEditorController player) {
        this.player = player;
        player.setPlaybackListener(new WaveEditorController.PlaybackListener() {
            @Override public void onPlaybackProgress(float fraction) {
                onPositionUpdate(fraction);
            }

            @Override public void onFinished() {
                // On finish the position jumps to the full duration, so the next togglePlayback
                // falls inside the end check and restarts from 0.
                position = PlayerController.this.player.getDurationSeconds();
                onPositionUpdate(position);
                updatePlayIcon(false);
            }
        });
        duration = player.getDurationSeconds();
        // A 95.5 s track gives a slider maximum of 95500.
        slider.setMax((int) (duration * 1000f));
        position = 0f;
        slider.setProgress(0);
        lastProgress = 0;
        lastShownSecond = -1;
        updateCurrentTimeText();
        updateTotalTimeText();
    }

    /**
     * This method only stops playback. The listener is called directly when there is no player or
     * nothing is playing; otherwise it is handed to stopPlayback.
     */
    public void stopPlayback(AudioPlayer.OnStopListener listener) {
        updatePlayIcon(false);
        if (player == null) {
            if (listener != null) listener.onStopped();
            return;
        }
        if (isPlaying()) {
            player.stopPlayback(listener);
        } else if (listener != null) {
            listener.onStopped();
        }
    }

    /**
     * Called from the player's progress callback. It updates the label and slider but does not
     * seek, because the player already sits at this position.
     */
    public void onPositionUpdate(float pos) {
        this.position = pos;
        updateCurrentTimeText();
        updateSliderProgress();
    }

    /**
     * Drags pass false, since the user is already moving the slider. Other callers pass true to
     * move it as well.
     */
    void setPosition(float pos, boolean forceProgress) {
        this.position = pos;
        updateCurrentTimeText();
        if (player != null) player.seekToSeconds(pos);
        if (forceProgress) {
            lastProgress = -1; // force update
            updateSliderProgress();
        }
    }

    void setDuration(float duration) {
        this.duration = duration;
        slider.setMax((int) (duration * 1000f));
        // Clamps a position past the new end. With duration 8 s, a position of 9 s becomes 8 s and
        // the slider moves to 8000.
        if (position > duration) {
            position = duration;
            slider.setProgress((int) (duration * 1000f));
        }
        updateTotalTimeText();
        updateTotalTimeText();
        updateCurrentTimeText();
    }
}
