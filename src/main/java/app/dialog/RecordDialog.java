/*
 * Records microphone audio into an .m4a file in the project audio directory, using a four-state
 * machine (none, recording, paused, stopped) that decides which buttons are shown. Every button
 * goes through onControlClicked, which changes the recorder and timer, then the state, and finally
 * calls updateControls to redraw the buttons. A CountDownTimer serves as a stopwatch, and
 * elapsedBase carries the time across pauses. Accepting hands the file to MainActivity and opens
 * the editor. Closing the dialog releases the recorder.
 */
package app.dialog;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.audiotrimmer.AudioFileInfo;
import com.pellania.audiotrimmer.AudioFileUtils;
import com.pellania.audiotrimmer.JNI;
import com.pellania.audiotrimmer.MainActivity;
import com.pellania.audiotrimmer.MyBaseActivity;
import com.pellania.audiotrimmer.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RecordDialog extends AppCompatDialogFragment {

    private View rootView;
    private MainActivity activity;
    private TextView timeView;
    private LinearLayout timeContainer;
    private CountDownTimer timer;

    /**
     * updateControls switches on these values. STATE_NONE holds only until the first take starts,
     * and STATE_PAUSED is reached only on API 24 (N) and later.
     */
    private final int STATE_NONE = -1;
    private final int STATE_RECORDING = 0;
    private final int STATE_PAUSED = 1;
    private final int STATE_STOPPED = 2;

    private MediaRecorder recorder = null;
    private File outputFile = null;
    /**
     * elapsedBase is the time counted before the current timer run started. elapsedMillis is the
     * latest total. lastSecond limits text updates to once per whole second.
     */
    private long elapsedBase = 0;
    private int lastSecond = -1;
    private long elapsedMillis = 0;
    private int state = STATE_NONE;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = getView();
        // The host must be a MainActivity, because its playTrack, songs, setPendingSong and
        // openEditor are used when the buttons are handled.
        activity = (MainActivity) getActivity();

        timeView = view.findViewById(R.id.recorded_time);
        timeContainer = view.findViewById(R.id.recorded_time_container);

        View.OnClickListener listener = this::onControlClicked;
        view.findViewById(R.id.accept_recording).setOnClickListener(listener);
        view.findViewById(R.id.play_recording).setOnClickListener(listener);
        view.findViewById(R.id.stop_recording).setOnClickListener(listener);
        view.findViewById(R.id.start_recording).setOnClickListener(listener);
        view.findViewById(R.id.resume_recording).setOnClickListener(listener);
        view.findViewById(R.id.pause_recording).setOnClickListener(listener);

        // The output path is chosen once per dialog from "recording_" plus the "nRec" preference
        // (default 1). Every new take reuses this path, and prepareRecorder deletes the earlier
        // file first.
        String recName = "recording_" + AudioFileUtils.getIntPref(activity, "nRec", 1);
        File projDir = AudioFileUtils.getProjectAudioDir(activity);
        String fileName = AudioFileUtils.makeUniqueFilePath(projDir.getAbsolutePath(), recName, ".m4a");
        outputFile = new File(projDir, fileName);
        updateControls();
    }

    private void onControlClicked(View view) {
        int id = view.getId();
        if(id == R.id.start_recording) {
            // State becomes STATE_RECORDING only after prepare, start and the timer all succeed.
            // If any step throws, the exception is printed and the state and buttons stay as they
            // were.
            try {
                prepareRecorder();
                recorder.prepare();
                recorder.start();
                startTimer();
                state = STATE_RECORDING;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(id == R.id.stop_recording) {
            recorder.stop();
            onRecordingStopped();
            state = STATE_STOPPED;
        } else if(id == R.id.pause_recording) {
            if(recorder != null) {
                // MediaRecorder pause exists only from API 24 (N). On older devices the pause
                // button ends the take instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    recorder.pause();
                    pauseTimer();
                    state = STATE_PAUSED;
                } else {
                    recorder.stop();
                    onRecordingStopped();
                    state = STATE_STOPPED;
                }
            }
        } else if(id == R.id.resume_recording) {
            // On devices older than N this does nothing. The resume button is only shown in
            // STATE_PAUSED, which those devices never reach.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recorder.resume();
                resumeTimer();
                state = STATE_RECORDING;
            }

        } else if(id == R.id.play_recording) {
            if(outputFile.exists()) {
                AudioFileInfo track = MyBaseActivity.createTrackFromPath(outputFile.getAbsolutePath());
                activity.playTrack(track, true);
            }
        } else if(id == R.id.accept_recording) {
            // Accept is visible only in STATE_STOPPED, so the dismiss below keeps the file and
            // onDismiss only releases the recorder.
            dismiss();
            if(outputFile.exists()) {
                // If a song is loaded, it is marked unloaded. When its file name equals the fixed
                // temporary recording name, its native resource is released through JNI before the
                // new recording becomes the pending song.
                if(activity.songs.size() > 0) {
                    activity.songs.get(0).loaded = false;
                    String tempPath = activity.songs.get(0).path;
                    String tempName = AudioFileUtils.getFileName(tempPath);
                    if(tempName.equals("temp_recording_sj2431nfj3.m4a")) {
                        JNI.releaseResource(tempPath);
                    }
                }
                activity.setPendingSong(outputFile.getAbsolutePath());
            }
            // The editor is opened with the output path whether or not the file exists.
            activity.openEditor(outputFile.getAbsolutePath(), getString(R.string.app_name));
        }
        // Runs after every click, including one whose start failed and the accept that dismissed
        // the dialog.
        updateControls();
    }

    /**
     * A fresh timer counts on from the elapsedBase that pauseTimer saved, so the display continues
     * where it stopped.
     */
    private void resumeTimer() {
        createTimer();
        timer.start();
    }

    /**
     * Any previous recorder is released and the old file deleted, so each take starts clean. Setup
     * follows MediaRecorder's required order (source, then format, then encoder, then output file)
     * and records AAC in MPEG-4, mono, at 44.1 kHz and 128 kbps.
     */
    private void prepareRecorder() {
        if(recorder != null) {
            recorder.release();
            recorder = null;
        }
        if(outputFile.exists()) outputFile.delete();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioChannels(1);
        recorder.setAudioEncodingBitRate(128*1000);
        recorder.setOutputFile(outputFile.getAbsolutePath());
    }

    // A very long countdown used as a stopwatch; elapsed time is added to elapsedBase
    private void createTimer() {
        timer = new CountDownTimer(10000000L, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, with elapsedBase 5000 and millisUntilFinished 9,997,000, the total
                // is 5000 + 3000 = 8000 ms and currSec is 8. The text changes only when that
                // second differs from lastSecond.
                elapsedMillis = elapsedBase + (10000000L-millisUntilFinished);
                int currSec = (int) (elapsedMillis/1000f);
                if(currSec != lastSecond) {
                    lastSecond = currSec;
                    timeView.setText(formatElapsed(elapsedMillis));
                }
            }

            @Override
            public void onFinish() {

            }
        };
    }

    /**
     * Resetting lastSecond to -1 makes the first tick of a new take always write the time.
     */
    private void startTimer() {
        elapsedBase = 0L;
        lastSecond = -1;
        createTimer();
        timer.start();
    }

    /**
     * Stopping keeps the final length in elapsedBase and the time on screen.
     */
    private void onRecordingStopped() {
        pauseTimer();
    }

    private void updateControls() {
        ImageButton accept = rootView.findViewById(R.id.accept_recording);
        ImageButton play = rootView.findViewById(R.id.play_recording);
        ImageButton stop = rootView.findViewById(R.id.stop_recording);
        ImageButton start = rootView.findViewById(R.id.start_recording);
        ImageButton resume = rootView.findViewById(R.id.resume_recording);
        ImageButton pause = rootView.findViewById(R.id.pause_recording);

        // STATE_PAUSED leaves the text colour and background unchanged, so the recording look
        // stays while paused.
        switch(state) {
            case STATE_NONE -> {
                accept.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
                stop.setVisibility(View.GONE);
                start.setVisibility(View.VISIBLE);
                resume.setVisibility(View.GONE);
                pause.setVisibility(View.GONE);
                timeView.setTextColor(0xFFAAAAAA);
                timeContainer.setBackgroundResource(R.drawable.selector_record_circle_off);
            }

            case STATE_RECORDING -> {
                accept.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                start.setVisibility(View.GONE);
                resume.setVisibility(View.GONE);
                // The pause button appears only where recorder.pause exists (API 24 and later).
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pause.setVisibility(View.VISIBLE);
                } else {
                    pause.setVisibility(View.GONE);
                }
                timeView.setTextColor(0xFFEEEEEE);
                timeContainer.setBackgroundResource(R.drawable.selector_record_circle_on);
            }

            case STATE_PAUSED -> {
                accept.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                play.setVisibility(View.GONE);
                start.setVisibility(View.GONE);
                resume.setVisibility(View.VISIBLE);
                pause.setVisibility(View.GONE);
            }
            case STATE_STOPPED -> {
                accept.setVisibility(View.VISIBLE);
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.GONE);
                start.setVisibility(View.VISIBLE);
                resume.setVisibility(View.GONE);
                pause.setVisibility(View.GONE);
                timeView.setTextColor(0xFFAAAAAA);
                timeContainer.setBackgroundResource(R.drawable.selector_record_circle_off);
            }

        }
    }

    /**
     * Minutes and seconds are remainders after the larger units. For 3,725,000 ms this gives 1 h,
     * 62 - 60 = 2 min and 3725 - 3720 = 5 s, shown as "01:02:05". Below one hour, 65,000 ms shows
     * as "01:05".
     */
    private String formatElapsed(long elapsedMillis) {
        String retVal;
        if(elapsedMillis >= 3600L*1000) retVal = String.format(Locale.US, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(elapsedMillis),
                TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedMillis)),
                TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)));
        else retVal = String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedMillis)),
                TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)));
        return retVal;
    }

    private void pauseTimer() {
        // The total is saved before the timer is cancelled, so the next timer continues from it.
        // With no timer running, only the save happens.
        elapsedBase = elapsedMillis;
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closing during a take stops it, with its timer, and deletes the file, so only stopped
        // recordings are left on disk.
        if(state == STATE_RECORDING || state == STATE_PAUSED) {
            if(recorder != null) {
                recorder.stop();
                state = STATE_STOPPED;
            }
            pauseTimer();
            if(outputFile.exists()) outputFile.delete();
        }
        // The microphone is let go once the dialog is closed.
        if(recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
