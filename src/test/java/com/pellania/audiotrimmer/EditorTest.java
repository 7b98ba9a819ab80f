/*
 * Drives EditorActivity under Robolectric through whole user jobs: opening, playing, zooming,
 * selecting, trimming, fading, undo and redo, menus, leaving, and importing shared audio. It
 * checks the views, the lines drawn on a canvas, and the PCM written to the shadow AudioTrack.
 * Each test generates its input files, opens them through an intent, and then acts through clicks,
 * synthetic gestures and seek-bar taps, idling the main looper after each so posted work runs.
 * Playback is observed by capturing AudioTrack writes while run advances the looper clock in 20 ms
 * steps and redraws the waveform. The assertions rely on 10 px a second at zoom 2 (4410 frames a
 * pixel at 44100 Hz) and on a tone that peaks near 8000.
 */
package com.pellania.audiotrimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.HelpDialog;
import effects.FadeInSegment;
import effects.FadeOutSegment;
import effects.Segment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCanvas.LinePaintHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The editor's jobs, each run from EditorActivity as MainActivity.openEditor starts it. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private Application app;
    private File dir;

    @Before
    public void setUp() {
        app = Host.setUp();
        // Inputs are generated in this folder by Host.wav and Host.mp3.
        dir = new File(app.getFilesDir(), "in");
    }

    @Test
    public void opensWavAndMp3AndRefusesABrokenFile() throws Exception {
        EditorActivity a = open(Host.wav(dir, "tone.wav", 10, 2, 44100));
        assertEquals(10f, a.audioPlayer.getDurationSeconds(), 1e-6);
        assertEquals(10, seconds(a, R.id.player_total_time));
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        assertTrue(a.findViewById(R.id.player_play).isEnabled());
        View banner = a.findViewById(R.id.ad_banner_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getLayoutParams().height > 0);
        // 10 s at zoom 2 is 100 columns of the tone's full gain, then the playback line at 0
        ShadowLegacyCanvas c = frame(a);
        assertEquals(101, c.getLinePaintHistoryCount());
        // A column at full gain spans half the height above and half below the middle, so its line
        // is as tall as the waveform, within 2 px.
        assertEquals(a.audioPlayer.waveform.getHeight(), height(c.getDrawnLine(50)), 2);
        // The line after the 100 columns is the playback line, at x 0.
        assertEquals(0, c.getDrawnLine(100).startX, 0);

        EditorActivity m = open(Host.mp3(dir, "tone.mp3"));
        assertEquals(2f, m.audioPlayer.getDurationSeconds(), 0.1);
        assertEquals(2, seconds(m, R.id.player_total_time));
        // Column 10 lies 1 s in, and a height above 10 px shows the mp3 decoded to real gains.
        assertTrue(height(frame(m).getDrawnLine(10)) > 10);

        File bad = new File(dir, "bad.mp3");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not audio".getBytes());
        }
        // Uses start rather than open, because a file that fails to load would never satisfy
        // Host.loaded.
        EditorActivity b = start(bad.getPath());
        AlertDialog d = dialog(b);
        assertEquals(app.getString(R.string.couldnt_open_audio),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // After the failure there is no player and no source, and play stays disabled.
        assertNull(b.audioPlayer);
        assertTrue(b.audioSources.isEmpty());
        assertFalse(b.findViewById(R.id.player_play).isEnabled());
    }

    @Test
    public void playsPausesSeeksAndTheLineFollows() throws Exception {
        EditorActivity a = open(Host.wav(dir, "tone.wav", 10, 2, 44100));
        ImageButton play = a.findViewById(R.id.player_play);
        play(a);
        assertEquals(R.drawable.ic_pause_32dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        run(a, 1000);
        assertEquals(1, seconds(a, R.id.player_curr_time));
        int x = line(a);
        // About 1 s of frames at 10 px a second. The range 8..11 allows for the player's start-up
        // delay.
        assertTrue(x >= 8 && x <= 11);
        play.performClick();
        assertFalse(a.audioPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_32dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        run(a, 500);
        // While paused, 500 ms more leaves the line where it was.
        assertEquals(x, line(a));

        slide(a.findViewById(R.id.player_slider), .5f);
        assertEquals(5, seconds(a, R.id.player_curr_time));
        // Half of 10 s is 5 s, which is 50 px.
        assertEquals(50, line(a));
        // from 5 s to the end (the seek rounds down to whole codec frames), then it stops there
        assertEquals(441000 - a.audioPlayer.soundData.msToFrameOffset(5000), playToEnd(a).length / 2);
        assertEquals(10, seconds(a, R.id.player_curr_time));
        assertEquals(100, line(a), 1);
        assertEquals(R.drawable.ic_play_32dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        EditorActivity m = open(Host.wav(dir, "mono.wav", 3, 1, 44100));
        short[] pcm = playToEnd(m);
        // Mono gives one short per frame, so 3 s is 132300 shorts.
        assertEquals(3 * 44100, pcm.length);
        // Checks frames 100000..101000 on the single channel reach the tone's peak.
        assertTrue(peak(pcm, 1, 100000, 101000) > 7900);

        // A seek to another minute with the same seconds rewrites the time shown.
        EditorActivity l = open(Host.wav(dir, "long.wav", 70, 1, 22050));
        // 5/70 of a 70 s track is 0:05, and 65/70 is 1:05, which has the same seconds digit in
        // another minute.
        slide(l.findViewById(R.id.player_slider), 5 / 70f);
        assertEquals(5, seconds(l, R.id.player_curr_time));
        slide(l.findViewById(R.id.player_slider), 65 / 70f);
        assertEquals(65, seconds(l, R.id.player_curr_time));
    }

    @Test
    public void tapsZoomsScrollsAndFlings() throws Exception {
        EditorActivity a = open(Host.wav(dir, "tone.wav", 10, 2, 44100));
        View track = a.findViewById(R.id.track_voice);
        // A single point becomes a down and an up at x 60, a tap that puts the playhead at 6 s.
        gesture(track, 50, 60, 10);
        assertEquals(6, seconds(a, R.id.player_curr_time));
        assertEquals(60, line(a));

        a.findViewById(R.id.qm_zoom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The zoom control is the first child of the global slider and starts at the current zoom,
        // 2.
        SeekBar zoom = (SeekBar) ((ViewGroup) a.findViewById(R.id.global_slider)).getChildAt(0);
        assertEquals(2, zoom.getProgress());
        // Tapping the far right end of the bar selects zoom 0, the closest.
        slide(zoom, 1);
        // closest zoom: 40 px a second, and the playhead stays at 6 s
        assertEquals(0, a.audioPlayer.getZoomValue());
        // At zoom 0, 10 s at 40 px a second is 400 px, and the playhead at 6 s is 240 px.
        assertEquals(400, a.audioPlayer.waveform.maxPos());
        assertEquals(240, line(a));
        assertEquals(6, seconds(a, R.id.player_curr_time));

        int start = a.audioPlayer.getViewStart();
        // A slow drag, 100 px left in 500 ms steps, moves the view start right by exactly 100,
        // with no fling.
        gesture(track, 500, 300, 10, 250, 10, 200, 10);
        assertEquals(start + 100, a.audioPlayer.getViewStart());
        // A quick 60 px drag in 10 ms steps flings, so the view keeps moving after the finger
        // lifts.
        gesture(track, 10, 300, 10, 270, 10, 240, 10);
        int flung = a.audioPlayer.getViewStart();
        run(a, 300);
        assertTrue(a.audioPlayer.getViewStart() > flung);
        // Scrolling and flinging leave the playhead where it was.
        assertEquals(240, line(a));
    }

    @Test
    public void selectsDragsMarkersAndPlaysTheSelection() throws Exception {
        EditorActivity a = open(Host.wav(dir, "tone.wav", 10, 2, 44100));
        // Showing the markers brings up the trim button and hides undo.
        click(a, R.id.fil_show_voice_markers);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fil_trim).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fil_undo).getVisibility());
        View end = a.findViewById(R.id.end_marker);
        assertEquals(View.VISIBLE, end.getVisibility());
        // around the middle of what shows: 3.9 s to 6.3 s
        Segment sel = a.audioPlayer.getSelectedSegment();
        assertEquals(39 * 4410, sel.start);
        assertEquals(63 * 4410, sel.end);
        // The end marker is centred on pixel 63, the pixel for 6.3 s.
        assertEquals(63, end.getLeft() + end.getWidth() / 2);

        View track = a.findViewById(R.id.track_voice);
        // A drag that starts on the end marker's x, at y 100, carries the marker 30 px to 9.3 s.
        gesture(track, 50, 63, 100, 73, 100, 93, 100);
        assertEquals(93 * 4410, sel.end);
        assertEquals(93, end.getLeft() + end.getWidth() / 2);

        // A tap puts the playhead at 2 s, and the button then moves the start marker there. The
        // same is then done for the end marker at 7 s.
        gesture(track, 50, 20, 10);
        click(a, R.id.fil_move_start_marker);
        gesture(track, 50, 70, 10);
        click(a, R.id.fil_move_end_marker);
        assertEquals(20 * 4410, sel.start);
        assertEquals(70 * 4410, sel.end);

        click(a, R.id.fil_play_selection);
        // Real time for the player's thread to start, as in play.
        Thread.sleep(150);
        assertEquals(20, line(a));
        // Bounded to 100 rounds of 100 ms, so a player that never stops fails the test.
        for (int i = 0; a.audioPlayer.isPlaying(); i++) {
            assertTrue(i < 100);
            run(a, 100);
        }
        // Playing the selection stops at its end, 70 px (7 s), within 1.
        assertEquals(70, line(a), 1);
        assertEquals(7, seconds(a, R.id.player_curr_time));
    }

    @Test
    public void trimsInsideAndOutside() throws Exception {
        File f = Host.wav(dir, "tone.wav", 10, 2, 44100);
        EditorActivity a = open(f);
        trim(a, R.id.fil_trim_inside);
        // the selection, 3.9 s to 6.3 s, is cut
        int left = 441000 - 24 * 4410;
        assertEquals(left, a.audioPlayer.soundData.numSamples);
        // 335160 / 4410 is 76 px. The label below shows 7.6 s as 8.
        assertEquals(76, a.audioPlayer.waveform.maxPos());
        assertEquals(8, seconds(a, R.id.player_total_time));
        assertEquals(left, playToEnd(a).length / 2);

        EditorActivity b = open(f);
        trim(b, R.id.fil_trim_outside);
        // Trimming outside keeps only the 105840 selected frames, 2.4 s, which the label shows as
        // 2.
        assertEquals(24 * 4410, b.audioPlayer.soundData.numSamples);
        assertEquals(2, seconds(b, R.id.player_total_time));
        short[] pcm = playToEnd(b);
        assertEquals(24 * 4410, pcm.length / 2);
        // with the default fades of a quarter second at both ends
        assertTrue(peak(pcm, 2, 0, 500) < 1000);
        assertTrue(peak(pcm, 2, 50000, 51000) > 7900);
        assertTrue(peak(pcm, 2, 24 * 4410 - 500, 24 * 4410) < 1000);
    }

    @Test
    public void fadesAndDraggedLevelsReachPlayback() throws Exception {
        EditorActivity a = open(Host.wav(dir, "tone.wav", 10, 2, 44100));
        click(a, R.id.fil_show_voice_markers);
        click(a, R.id.fil_fade_in);
        FadeInSegment in = (FadeInSegment) a.audioPlayer.getSelectedSegment();
        // The default fade-in covers the first 0.5 s, frames 0 to 22050.
        assertEquals(0, in.start);
        assertEquals(22050, in.end);
        // its end point, at full level on top, dragged half way down
        View track = a.findViewById(R.id.track_voice);
        gesture(track, 50, 5, 0, 5, 20, 5, 50);
        assertEquals(.5f, in.endLevel, .01);
        // pressed again, it keeps that fade and starts a new selection
        click(a, R.id.fil_fade_in);
        // A second press keeps the fade and starts a fresh selection, which the activity reports
        // as type 1.
        assertEquals(1, a.audioPlayer.getSelectedType());

        click(a, R.id.fil_fade_out);
        FadeOutSegment out = (FadeOutSegment) a.audioPlayer.getSelectedSegment();
        // The default fade-out covers the last 0.5 s.
        assertEquals(441000 - 22050, out.start);
        assertEquals(441000, out.end);
        gesture(track, 50, 95, 0, 95, 20, 95, 50);
        assertEquals(.5f, out.startLevel, .01);
        click(a, R.id.fil_ok);
        // OK commits the edits and leaves the player inactive.
        assertFalse(a.audioPlayer.active);

        short[] pcm = playToEnd(a);
        // The checks are silence at the very start, about half of the 8000 peak just before the
        // fade-in ends, full level in the middle, about half just after the fade-out starts at
        // 418950, and silence at the end.
        assertTrue(peak(pcm, 2, 0, 300) < 200);
        int p = peak(pcm, 2, 20000, 22050);
        assertTrue(p > 3500 && p < 4200);
        assertTrue(peak(pcm, 2, 100000, 101000) > 7900);
        p = peak(pcm, 2, 419000, 420000);
        assertTrue(p > 3500 && p < 4200);
        assertTrue(peak(pcm, 2, 441000 - 300, 441000) < 200);
    }

    @Test
    public void undoesAndRedoesTrimsAndFades() throws Exception {
        // A 4 s stereo tone.
        EditorActivity a = open(Host.wav(dir, "tone.wav", 4, 2, 44100));
        View undo = a.findViewById(R.id.fil_undo), redo = a.findViewById(R.id.fil_redo);
        assertFalse(undo.isEnabled());
        trim(a, R.id.fil_trim_inside);
        click(a, R.id.fil_show_voice_markers);
        click(a, R.id.fil_fade_in);
        click(a, R.id.fil_ok);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        // The trim leaves 3 s.
        int cut = 3 * 44100;
        assertEquals(cut, a.audioPlayer.soundData.numSamples);
        assertTrue(peak(playToEnd(a), 2, 0, 300) < 200);

        // The first undo removes only the fade: the length stays and the start is loud again.
        click(a, R.id.fil_undo);
        assertTrue(redo.isEnabled());
        assertEquals(cut, a.audioPlayer.soundData.numSamples);
        assertTrue(peak(playFromStart(a), 2, 0, 300) > 7900);
        // The second undo removes the trim, restoring 4 s and disabling undo.
        click(a, R.id.fil_undo);
        assertFalse(undo.isEnabled());
        assertEquals(4, seconds(a, R.id.player_total_time));
        assertEquals(4 * 44100, playFromStart(a).length / 2);

        // Redo reapplies the trim and then the fade, in the order they were made.
        click(a, R.id.fil_redo);
        assertEquals(cut, a.audioPlayer.soundData.numSamples);
        assertEquals(cut, playFromStart(a).length / 2);
        click(a, R.id.fil_redo);
        assertFalse(redo.isEnabled());
        assertTrue(peak(playFromStart(a), 2, 0, 300) < 200);
    }

    @Test
    public void menuShowsHelpAndMyCutsAndComesBack() throws Exception {
        ContentValues v = new ContentValues();
        // A MediaStore row whose album is the app's name, so My cuts lists exactly one item.
        v.put(MediaStore.Audio.Media.DATA, Host.wav(new File(dir, "cuts"), "My cut.wav", 1, 2, 44100).getPath());
        v.put(MediaStore.Audio.Media.ALBUM, app.getString(R.string.app_name));
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        EditorActivity a = open(Host.wav(dir, "tone.wav", 10, 2, 44100));
        Menu menu = a.optionsMenu;
        // Back is hidden while the editor is showing.
        assertFalse(menu.findItem(R.id.action_back).isVisible());
        a.onOptionsItemSelected(menu.findItem(R.id.action_help));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment help = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("helpDialog");
        assertTrue(help instanceof HelpDialog && help.getDialog().isShowing());
        help.getDialog().findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting removes the help fragment.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("helpDialog"));

        a.onOptionsItemSelected(menu.findItem(R.id.action_my_cuts));
        // The list fills asynchronously, so the test waits for it.
        Host.waitFor(() -> {
            RecyclerView list = a.findViewById(R.id.list_audios);
            return list != null && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView list = a.findViewById(R.id.list_audios);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.my_cuts), a.getSupportActionBar().getTitle());
        assertTrue(menu.findItem(R.id.action_back).isVisible());

        a.onOptionsItemSelected(menu.findItem(R.id.action_back));
        // Back returns to the edition screen with the same 10 s file still loaded.
        Host.waitFor(() -> a.trackListFragment instanceof EditionFragment && a.findViewById(R.id.track_voice) != null);
        assertEquals(app.getString(R.string.edit_music), a.getSupportActionBar().getTitle());
        assertTrue(Host.loaded(a));
        assertEquals(10, seconds(a, R.id.player_total_time));
        assertTrue(menu.findItem(R.id.action_help).isVisible());
    }

    @Test
    public void leavingWithEditsAsksFirst() throws Exception {
        EditorActivity a = open(Host.wav(dir, "tone.wav", 10, 2, 44100));
        trim(a, R.id.fil_trim_inside);
        // With an unsaved trim, back asks for confirmation. The negative button stays on the
        // screen, and the positive one finishes the activity, drops the player and starts
        // MainActivity.
        a.onBackPressed();
        AlertDialog d = dialog(a);
        assertEquals(app.getString(R.string.exit_confirmation),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertTrue(Host.loaded(a));

        a.onBackPressed();
        dialog(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(a::isFinishing);
        assertNull(a.audioPlayer);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Started with no audio, as another app or the system may: the open-audio screen asks for one. */
    @Test
    public void openAudioScreenAsksForAudioAndCancels() throws Exception {
        // The permission is denied first, so an editor opened with no audio shows the open-audio
        // screen.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        EditorActivity a = share(null);
        assertTrue(a.trackListFragment instanceof OpenAudioFragment);
        assertEquals(app.getString(R.string.choose_song), a.getSupportActionBar().getTitle());
        a.findViewById(R.id.show_sounds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Robolectric does not answer permission requests, so the grant is delivered by hand.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Once granted, the editor finishes and MainActivity is started next.
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Back on the screen finishes the editor.
        EditorActivity b = share(null);
        assertTrue(b.trackListFragment instanceof OpenAudioFragment);
        // Cleared so the check after back sees only what b starts.
        shadowOf(app).clearNextStartedActivities();
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the permission, an intent with no data goes back to MainActivity at once.
        EditorActivity c = start(null);
        assertTrue(c.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensAudioSharedFromAnotherApp() throws Exception {
        // A MediaStore content URI, as another app would share it.
        EditorActivity a = share(media(Host.wav(music(), "shared.wav", 3, 2, 44100)));
        Host.waitFor(() -> Host.loaded(a));
        assertEquals(3f, a.audioPlayer.getDurationSeconds(), 1e-6);
        // read through the content resolver into the project folder
        assertEquals(new File(AudioFileUtils.getProjectAudioDir(a), "shared.wav").getPath(), a.audioSources.get(0).path);
        // The import's progress dialog is gone once loading is done.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("MyProgressDialog"));

        // A file URI inside the app's external files folder is used in place, not copied.
        File own = Host.wav(app.getExternalFilesDir(null), "own.wav", 2, 2, 44100);
        EditorActivity b = share(Uri.fromFile(own));
        Host.waitFor(() -> Host.loaded(b));
        assertEquals(own.getPath(), b.audioSources.get(0).path);
        assertEquals(2, seconds(b, R.id.player_total_time));
    }

    // ---- rules the jobs rest on ----

    /** Two requests to one bridge, both made before either runs: each does its own work for its own listener. */
    @Test
    public void bridgeRequestsKeepTheirOwnWorkAndListener() throws Exception {
        // A 2 s mono tone.
        EditorActivity a = open(Host.wav(dir, "tone.wav", 2, 1, 44100));
        JNI jni = new JNI(a);
        // Direct buffers sized for 10 ints of gains and 1000 shorts of samples.
        ByteBuffer gains = ByteBuffer.allocateDirect(4 * 10);
        ByteBuffer samples = ByteBuffer.allocateDirect(2 * 1000);
        List<String> done = new ArrayList<>();
        // Both requests are issued before any waiting, then the test waits until both listeners
        // have fired.
        jni.getFrameGains(gains, 4, 0, finished("gains", done));
        jni.getRawSamples(samples, 0, 1000, finished("samples", done));
        Host.waitFor(() -> done.size() == 2);
        assertTrue(done.toString(), done.contains("gains") && done.contains("samples"));
        assertTrue(gains.getInt(0) > 7900);
        // The sample at frame 100 equals the tone's value there, 8000*sin(2π·440·100/44100)
        // truncated to a short.
        assertEquals((short) (8000 * Math.sin(2 * Math.PI * 440 * 100 / 44100)), samples.getShort(2 * 100));
    }

    /**
     * Records its name on success and ignores every other callback.
     */
    private static JNI.ResultListener finished(String name, List<String> done) {
        return new JNI.ResultListener() {
            @Override public void onSuccess(String path) {
                done.add(name);
            }

            @Override public void onFinished(String path) {
            }

            @Override public void onProgress(int progress) {
            }

            @Override public void onCancelled() {
            }
        };
    }

    @Test
    public void importKeepsNamesAndACancelOpensNothing() throws Exception {
        EditorActivity a = share(media(Host.wav(music(), "Rock+Roll.wav", 2, 2, 44100)));
        // Waits for either a load or an error dialog and then requires the load, so an error fails
        // at once instead of timing out.
        Host.waitFor(() -> Host.loaded(a) || a.getSupportFragmentManager().findFragmentByTag("MyAlertDialog") != null);
        assertTrue(Host.loaded(a));
        // The plus sign in the name survives the import.
        assertTrue(a.audioSources.get(0).path.endsWith("/Rock+Roll.wav"));

        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the cancel happens before any import work
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        try {
            EditorActivity b = share(media(Host.wav(music(), "big.wav", 2, 2, 44100)));
            DialogFragment progress = (DialogFragment) b.getSupportFragmentManager().findFragmentByTag("MyProgressDialog");
            progress.getDialog().findViewById(R.id.alert_cancel).performClick();
            // The queued work runs only after the cancel.
            tasks.forEach(Runnable::run);
            Host.waitFor(() -> b.getSupportFragmentManager().findFragmentByTag("MyProgressDialog") == null);
            assertTrue(b.audioSources.isEmpty());
            assertNull(b.audioPlayer);
            assertNull(b.getSupportFragmentManager().findFragmentByTag("MyAlertDialog"));
        } finally {
            // Reset in finally so later tests get the normal executor back.
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void trimInsideOverPartOfAFadeCutsTheSelectionAndUndoes() throws Exception {
        EditorActivity a = open(Host.wav(dir, "tone.wav", 10, 2, 44100));
        click(a, R.id.fil_show_voice_markers);
        click(a, R.id.fil_fade_in);
        click(a, R.id.fil_ok);
        click(a, R.id.fil_show_voice_markers);
        // the selection's start dragged into the fade (0 to 0.5 s): 0.2 s to 6.3 s
        gesture(a.findViewById(R.id.track_voice), 50, 39, 100, 20, 100, 2, 100);
        // 0.2 s is 8820 frames.
        assertEquals(2 * 4410, a.audioPlayer.getSelectedSegment().start);
        click(a, R.id.fil_trim);
        click(a, R.id.fil_trim_inside);
        // Cutting 6.1 s (269010 frames) leaves 171990, which is 3.9 s.
        int left = 441000 - 61 * 4410;
        assertEquals(left, a.audioPlayer.soundData.numSamples);
        short[] pcm = playToEnd(a);
        assertEquals(left, pcm.length / 2);
        // what is left of the fade still rises from silence, then the tone after the cut follows
        assertTrue(peak(pcm, 2, 0, 300) < 200);
        // Frames 8820..13230 now come from after the cut, at full level.
        assertTrue(peak(pcm, 2, 2 * 4410, 3 * 4410) > 7900);

        click(a, R.id.fil_undo);
        assertEquals(441000, a.audioPlayer.soundData.numSamples);
        pcm = playFromStart(a);
        assertEquals(441000, pcm.length / 2);
        int p = peak(pcm, 2, 10000, 11000);
        // Frames 10000..11000 lie part way up the restored 0.5 s fade, so their peak falls between
        // silence and full level.
        assertTrue(p > 2000 && p < 6000);
    }

    // ---- helpers ----

    private EditorActivity start(String data) {
        // A SEND intent whose data is the path as a URI (a plain path parses with no scheme) and
        // which carries an artist extra. setup runs the activity through create, start and resume.
        Intent i = new Intent(Intent.ACTION_SEND, data == null ? null : Uri.parse(data)).putExtra("artist", "Artist")
                .setClassName(app, app.getPackageName() + ".EditorActivity");
        return Robolectric.buildActivity(EditorActivity.class, i).setup().get();
    }

    /** As another app shares audio: SEND, type audio/*, the stream in EXTRA_STREAM. */
    private EditorActivity share(Uri stream) {
        // The stream may be null, which gives an intent with no audio at all.
        Intent i = new Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, stream)
                .setClassName(app, app.getPackageName() + ".EditorActivity");
        return Robolectric.buildActivity(EditorActivity.class, i).setup().get();
    }

    private static File music() {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /** The file's MediaStore URI, as the media scanner would list it. */
    private Uri media(File f) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, f.getPath());
        return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    private EditorActivity open(File f) {
        EditorActivity a = start(f.getPath());
        // Blocks until the activity reports the file loaded.
        Host.waitFor(() -> Host.loaded(a));
        return a;
    }

    private static void click(EditorActivity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the work the click posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects around the middle of what shows and trims it (fil_trim_inside or fil_trim_outside). */
    private static void trim(EditorActivity a, int how) {
        click(a, R.id.fil_show_voice_markers);
        click(a, R.id.fil_trim);
        click(a, how);
    }

    private static short[] playFromStart(EditorActivity a) throws InterruptedException {
        // A tap at the far left seeks to 0.
        slide(a.findViewById(R.id.player_slider), 0);
        return playToEnd(a);
    }

    /** The seconds that a time label (m:s) shows. */
    private static int seconds(EditorActivity a, int id) {
        String[] ms = ((TextView) a.findViewById(id)).getText().toString().split(":");
        // For example, "1:05" gives 65.
        return Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1]);
    }

    private static AlertDialog dialog(EditorActivity a) {
        // The dialog can appear from posted or background work, so the test waits for the
        // fragment.
        Host.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("MyAlertDialog") != null);
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("MyAlertDialog")).getDialog();
    }

    private static float height(LinePaintHistoryEvent line) {
        return Math.abs(line.stopY - line.startY);
    }

    /** A finger down at the first (x, y), moving through the others every dt ms, and up where it ends. */
    private static void gesture(View v, int dt, float... xy) {
        // n points give n+1 events: a down at the first point, moves at the others, and an up
        // repeating the last point. So a single point is a tap, and dt sets the speed a fling is
        // judged by.
        long down = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        for (int i = 0; i <= n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int k = Math.min(i, n - 1) * 2;
            MotionEvent e = MotionEvent.obtain(down, down + (long) i * dt, action, xy[k], xy[k + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a seek bar at the given fraction of its track. */
    private static void slide(SeekBar s, float fraction) {
        // The x is inside the padding. For example, a 200 px bar with 10 px padding on each side
        // and fraction 0.5 gives 10 + 180*0.5 = 100.
        float x = s.getPaddingLeft() + (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight()) * fraction;
        gesture(s, 50, x, s.getHeight() / 2f);
    }

    /** Presses play and gives the player's thread a moment to start writing. */
    private static void play(EditorActivity a) throws InterruptedException {
        a.findViewById(R.id.player_play).performClick();
        // Real time, not looper time, because the player writes from its own thread.
        Thread.sleep(150);
    }

    /** Lets the clock run as on a device: the player's thread writes, and a frame is drawn each 20 ms. */
    private static void run(EditorActivity a, int ms) throws InterruptedException {
        // (Robolectric's clock also moves by a frame when a view first asks to be redrawn)
        for (long end = SystemClock.uptimeMillis() + ms, now; (now = SystemClock.uptimeMillis()) < end; ) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, end - now)));
            frame(a);
        }
    }

    /** Plays from the playhead until playback stops; returns what the player wrote to the AudioTrack. */
    private static short[] playToEnd(EditorActivity a) throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener l = (t, data, f) -> {
            // Writes arrive on the player's thread.
            synchronized (out) {
                out.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(l);
        try {
            play(a);
            for (int i = 0; a.audioPlayer.isPlaying(); i++) {
                // Caps the wait at 600 rounds of 100 ms, 60 s of clock.
                assertTrue(i < 600);
                run(a, 100);
            }
        } finally {
            // Removed in finally so later tests do not collect into this stream.
            ShadowAudioTrack.removeAudioDataListener(l);
        }
        short[] s = new short[out.size() / 2];
        // Decodes the bytes as little-endian 16-bit PCM.
        ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** The largest sample of frames [from, to). */
    private static int peak(short[] pcm, int channels, int from, int to) {
        int p = 0;
        // Samples are interleaved, so frame f of channel c sits at f*channels+c, and the loop
        // stops early at the end of the data.
        for (int i = from * channels; i < to * channels && i < pcm.length; i++) p = Math.max(p, Math.abs(pcm[i]));
        return p;
    }

    /** Where the playback line is drawn, in timeline pixels. */
    private static int line(EditorActivity a) {
        ShadowLegacyCanvas c = frame(a);
        // The last line drawn is the playback line, whose x has the scroll offset subtracted.
        // Adding the view start turns it back into a timeline pixel.
        return (int) c.getDrawnLine(c.getLinePaintHistoryCount() - 1).startX + a.audioPlayer.getViewStart();
    }

    /** Draws the waveform as a screen frame does (which also drives the editor's frame loop). */
    private static ShadowLegacyCanvas frame(EditorActivity a) {
        View w = a.findViewById(R.id.waveform);
        // A bitmap the size of the waveform view, so every column has room to draw.
        Canvas c = new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888));
        w.draw(c);
        // The shadow canvas records each drawn line for the assertions.
        return Shadow.extract(c);
    }
}
