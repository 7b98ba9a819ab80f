/*
 * Drives the editor's export path end to end under Robolectric, in JVM unit tests. Each test opens
 * a shared WAV in EditorActivity, fills the export dialog and captures the service intent that the
 * screen starts. It then runs AudioCreatorService on that intent by hand and checks the screens,
 * notifications and MediaStore rows that result. The helpers chain in a fixed order: export
 * returns the started intent, render creates and starts the service, and created waits for the
 * completed panel and reads the saved URI from preferences. AudioCreatorService.pause holds a
 * render at its first progress report, and release resumes it after every test.
 */
package com.pellania.audiotrimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.pellania.audiotrimmer.host.ContactsProvider;

/** The export jobs, each run from the editor as MainActivity.openEditor opens it. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Holds the source WAV and the folders some tests make; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Kept beside act so tests can drive the same editor's lifecycle (pause, stop, newIntent,
     * resume).
     */
    private ActivityController<EditorActivity> ctl;
    private EditorActivity act;

    @Before
    public void openEditor() throws IOException {
        app = Host.setUp();
        // Granted up front so the service's notifications are posted and can be read back from the
        // shadow NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        File wav = Host.wav(tmp.getRoot(), "tone.wav", 6, 2, 44100);
        // The WAV path goes in as the intent data, and the "artist" extra is what the first test
        // later finds in the MediaStore ARTIST column.
        Intent i = new Intent(Intent.ACTION_SEND, Uri.parse(wav.getAbsolutePath())).putExtra("artist", "Ann")
                .setClassName(app.getPackageName(), app.getPackageName() + ".EditorActivity");
        // setup() takes the editor through create, start and resume, so it is on screen before any
        // click.
        ctl = Robolectric.buildActivity(EditorActivity.class, i).setup();
        act = ctl.get();
        // Trimming and exporting in the tests rely on the first source having finished loading.
        Host.waitFor(() -> act.audioSources.get(0).loaded);
    }

    @After
    public void release() {
        // Undoes any pause left by a test, including one that failed before its own resume, so a
        // held render cannot carry into the next test.
        AudioCreatorService.resume();
    }

    private View view(int id) {
        return act.findViewById(id);
    }

    /**
     * Unchecked cast: the caller picks T to match the fragment expected under the tag. It polls
     * because a shown dialog fragment may not be attached at the moment of the click.
     */
    private <T> T dialog(String tag) {
        Host.waitFor(() -> act.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Polls until no fragment carries the tag, that is, until the dialog has been removed.
     */
    private void gone(String tag) {
        Host.waitFor(() -> act.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /** qm_produce and the export dialog; returns the intent the creating screen starts the service with. */
    private Intent export(String name, int format, int type) {
        // The tests map format 0 to an .mp3 and format 1 to an .m4a result; type 2 gives a
        // notification sound.
        view(R.id.qm_produce).performClick();
        View d = this.<DialogFragment>dialog("ExportDialog").requireView();
        ((Spinner) d.findViewById(R.id.quality_spinner)).setSelection(format);
        ((Spinner) d.findViewById(R.id.ringtone_type)).setSelection(type);
        ((TextView) d.findViewById(R.id.audio_name)).setText(name);
        d.findViewById(R.id.create_video).performClick();
        // peek leaves the intent queued for getNextStartedService, and the wait covers a start
        // posted after the click.
        Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the service as the host would: create, then the start command on its worker thread. */
    private AudioCreatorService render(Intent service) {
        // startCommand(0, 1) passes flags 0 and start id 1. The returned instance lets tests call
        // onTaskRemoved or check isStoppedBySelf.
        return Robolectric.buildService(AudioCreatorService.class, service).create().startCommand(0, 1).get();
    }

    private Cursor row(Uri uri) {
        // The caller closes the cursor; the assertion fails the test when the URI has no row.
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    private static String str(Cursor c, String col) {
        // getColumnIndexOrThrow makes a missing column throw instead of reading index -1.
        return c.getString(c.getColumnIndexOrThrow(col));
    }

    /** Exports and renders to the completed panel; returns the created audio's URI. */
    private Uri created(String name, int format, int type) {
        render(export(name, format, type));
        Host.waitFor(() -> view(R.id.completed_panel).getVisibility() == View.VISIBLE);
        // created_audio_uri is where the result's URI is kept. completedPanelActions shows it is
        // null again once the user continues.
        return Uri.parse(AudioFileUtils.getStringPref(act, "created_audio_uri", null));
    }

    /** The interstitial that "Continue" started covers the editor (the host pauses it) until a tap closes it. */
    private void closeAd() {
        // carryOn cleared the queue before the click, so the next started activity must be the
        // interstitial.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not pause the editor when another activity starts, so the pause is done
        // by hand.
        ctl.pause();
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, started).setup();
        ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // A click on the ad's first content child stands for the closing tap and must finish the
        // AdActivity.
        assertTrue(ad.get().isFinishing());
        // Platform order: the ad pauses before the editor resumes, and only then is the ad stopped
        // and destroyed.
        ad.pause();
        ctl.resume();
        ad.stop().destroy();
    }

    /** "Continue" on the result panel, past the interstitial, back to the edition screen. */
    private void carryOn() {
        // Drops earlier starts, such as a share chooser, so closeAd sees the interstitial.
        shadowOf(app).clearNextStartedActivities();
        view(R.id.but_continue).performClick();
        closeAd();
        // Resumed, not only attached, so later clicks reach a live edition screen.
        Host.waitFor(() -> act.trackListFragment instanceof EditionFragment && act.trackListFragment.isResumed());
    }

    private void confirm() {
        // Accepts the question with its positive button, then waits for it to leave.
        DialogFragment d = dialog("MyAlertDialog");
        ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        gone("MyAlertDialog");
    }

    /** Seconds of audio in an MPEG-1 Layer III file, counted from its frame headers. */
    private static double mp3Seconds(File f) throws IOException {
        // The whole file is read at once; the walk below indexes the bytes directly.
        byte[] b = Files.readAllBytes(f.toPath());
        // Bitrates in kbps, indexed by the header's 4-bit bitrate field. The 0 entries mark
        // indexes the scan refuses, which ends the walk.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        // Sample rates indexed by the 2-bit rate field; the last index gets 1 so the division
        // below stays defined.
        int[] rates = {44100, 48000, 32000, 1};
        int p = 0, frames = 0, rate = 1;
        // An ID3v2 tag is skipped: 10 header bytes plus a size stored 7 bits per byte in bytes 6
        // to 9. For example, bytes 0, 0, 2, 1 give 10 + 257 = 267.
        if (b[0] == 'I' && b[1] == 'D' && b[2] == '3')
            p = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        // Walks frame by frame while each header has the 11 sync bits, the MPEG-1 Layer III id
        // (second byte 0xFA or 0xFB) and a nonzero bitrate.
        while (p + 4 <= b.length && (b[p] & 0xff) == 0xff && (b[p + 1] & 0xfe) == 0xfa && kbps[(b[p + 2] >> 4) & 15] > 0) {
            rate = rates[(b[p + 2] >> 2) & 3];
            // Frame length is 144000 × kbps / rate plus the padding bit. At 128 kbps and 44100 Hz
            // that is 18432000 / 44100 = 417 bytes, or 418 when padded.
            p += 144000 * kbps[(b[p + 2] >> 4) & 15] / rate + ((b[p + 2] >> 1) & 1);
            frames++;
        }
        // The walk must stop within the last 128 bytes of the file, which leaves room for a
        // trailing tag. Stopping earlier means a frame did not parse.
        assertTrue("frames run to the end", p >= b.length - 128 && frames > 0);
        // Each frame holds 1152 samples per channel, so 1000 frames at 44100 Hz come to about 26.1
        // s.
        return frames * 1152.0 / rate;
    }

    /** Trim inside: a selection is cut, so the edited timeline is shorter than the source; returns its seconds. */
    private double trimInside() {
        // fil_trim_inside is only looked up after the trim tools have put it on screen.
        view(R.id.fil_show_voice_markers).performClick();
        view(R.id.fil_trim).performClick();
        Host.waitFor(() -> view(R.id.fil_trim_inside) != null);
        view(R.id.fil_trim_inside).performClick();
        // A duration below the source's shows the cut took effect; this value is what the exports
        // are measured against.
        Host.waitFor(() -> act.audioPlayer.getDurationSeconds() < 5.9f);
        return act.audioPlayer.getDurationSeconds();
    }

    /** Opens the file in the editor as MainActivity.openEditor does, once its waveform is loaded. */
    private EditorActivity reopen(File f) {
        // Unlike the setup intent, this one carries no artist extra; only the file path is opened.
        Intent i = new Intent(Intent.ACTION_SEND, Uri.parse(f.getPath())).setClassName(app, app.getPackageName() + ".EditorActivity");
        EditorActivity e = Robolectric.buildActivity(EditorActivity.class, i).setup().get();
        Host.waitFor(() -> Host.loaded(e));
        return e;
    }

    /** The largest sample of the editor's audio, from its waveform gains. */
    private static int peak(EditorActivity e) {
        // getAsInt needs a non-empty waveform. The tests bound this maximum to catch lost level or
        // spikes after re-decoding.
        return Arrays.stream(e.audioPlayer.soundData.getWaveform()).max().getAsInt();
    }

    @Test
    public void exportsTheEditedAudioIntoMediaStore() throws IOException {
        double edited = trimInside();

        // An empty name is refused and the dialog stays.
        view(R.id.qm_produce).performClick();
        DialogFragment dlg = dialog("ExportDialog");
        // The same dialog is kept open, so its name field can be cleared and the refusal checked
        // on it.
        EditText name = dlg.requireView().findViewById(R.id.audio_name);
        name.setText("");
        dlg.requireView().findViewById(R.id.create_video).performClick();
        // The refusal shows as the field's error; the dialog stays up and no service intent is
        // queued.
        assertEquals(act.getString(R.string.empty_name), String.valueOf(name.getError()));
        assertTrue(dlg.getDialog().isShowing());
        assertNull(shadowOf(app).peekNextStartedService());
        dlg.requireView().findViewById(R.id.cancel_creation).performClick();
        gone("ExportDialog");

        // Format 0 with type 2 should give an MP3 filed as a notification sound.
        Intent service = export("My cut", 0, 2);
        assertTrue(act.trackListFragment instanceof AudioCreationFragment);
        assertEquals(View.VISIBLE, view(R.id.creating_panel).getVisibility());

        // The render is held at its first progress report, to see it on screen and in the notification.
        AudioCreatorService.pause();
        render(service);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Waits for a progress above zero that left_text also shows with a percent sign, so the
        // screen and the notification reflect the same report.
        Host.waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(198234);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0
                    && ((TextView) view(R.id.left_text)).getText().toString().equals(n.extras.getInt(Notification.EXTRA_PROGRESS) + "%");
        });
        // The notification text is the rendering string followed by the percent; a progress of 40
        // gives rendering + "40%".
        int p = shadowOf(nm).getNotification(198234).extras.getInt(Notification.EXTRA_PROGRESS);
        assertEquals(act.getString(R.string.rendering) + p + "%",
                String.valueOf(shadowOf(nm).getNotification(198234).extras.getCharSequence(Notification.EXTRA_TEXT)));
        AudioCreatorService.resume();

        Host.waitFor(() -> view(R.id.completed_panel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.creating_panel).getVisibility());
        Uri uri = Uri.parse(AudioFileUtils.getStringPref(act, "created_audio_uri", null));
        try (Cursor c = row(uri)) {
            assertEquals("My cut.mp3", str(c, MediaStore.Audio.Media.DISPLAY_NAME));
            assertEquals("audio/mpeg", str(c, MediaStore.Audio.Media.MIME_TYPE));
            // A notification-type export is filed under Notifications/ followed by the app name.
            assertEquals("Notifications/" + act.getString(R.string.app_name) + "/", str(c, MediaStore.Audio.Media.RELATIVE_PATH));
            assertEquals("1", str(c, MediaStore.Audio.Media.IS_NOTIFICATION));
            assertEquals("0", str(c, MediaStore.Audio.Media.IS_MUSIC));
            assertEquals("Ann", str(c, MediaStore.Audio.Media.ARTIST));
            // DATA gives the file path, so the frames can be counted straight from disk.
            double got = mp3Seconds(new File(str(c, MediaStore.Audio.Media.DATA)));
            // mp3Seconds counts whole 1152-sample frames, so the file may run a few hundredths
            // over the edit but not under it.
            assertTrue("rendered " + got + " s for an edit of " + edited + " s", got >= edited - 0.01 && got < edited + 0.1);
        }
        assertEquals("mp3", ((TextView) view(R.id.extension)).getText().toString());
        // decoded again, the stereo cut keeps the source tone's level (8000), with no spikes
        carryOn();
        try (Cursor c = row(uri)) {
            int peak = peak(reopen(new File(str(c, MediaStore.Audio.Media.DATA))));
            // A window of 7000 to 8800 around the source level of 8000 allows for codec loss but
            // fails on doubled or spiking samples.
            assertTrue("peak " + peak, peak > 7000 && peak < 8800);
        }
    }

    /** As M4A the cut is AAC in an MP4 file, of the edited length, and it opens again in the editor. */
    @Test
    public void m4aExportIsAacInMp4AndOpensAgain() throws IOException {
        double edited = trimInside();
        File f;
        // Format 1 with type 0; the cursor is closed as soon as the path has been read.
        try (Cursor c = row(created("Cut", 1, 0))) {
            f = new File(str(c, MediaStore.Audio.Media.DATA));
        }
        carryOn();
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets. Bytes 4 to
        // 8 hold the first MP4 box type, and an mp4a entry marks AAC audio.
        String bytes = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals("ftyp", bytes.substring(4, 8));
        assertTrue(bytes.contains("mp4a"));
        EditorActivity e = reopen(f);
        // Re-decoded, the file must match the edit to within a millisecond.
        assertEquals(edited, e.audioPlayer.getDurationSeconds(), 0.001);
        int peak = peak(e);
        assertTrue("peak " + peak, peak > 7000 && peak < 8800);
    }

    @Test
    public void cancelStopsTheRender() {
        Intent service = export("Gone", 1, 0);
        AudioCreatorService.pause();
        render(service);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Waits for a progress above zero, so the cancel lands on a render that has really
        // started.
        Host.waitFor(() -> shadowOf(nm).getNotification(198234) != null
                && shadowOf(nm).getNotification(198234).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        view(R.id.cancel_creation).performClick();
        // Cancel asks first; only the positive answer stops the render.
        confirm();
        Host.waitFor(() -> act.trackListFragment instanceof EditionFragment);
        Host.waitFor(() -> !EditorActivity.isRendering(act));
        // A cancel the user asked for must not surface as an error toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // No output is left at the render's path, and below, no row is left in MediaStore.
        assertFalse(new File(model.AudioSettings.outputPath).exists());
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // Nothing is recorded as created, so a later screen cannot show a stale result.
        assertNull(AudioFileUtils.getStringPref(act, "created_audio_uri", null));
    }

    /** The task removed while the cancel question holds the render: the render still ends. */
    @Test
    public void removingTheTaskEndsAHeldRender() {
        Intent service = export("Gone", 1, 0);
        AudioCreatorService.pause();
        AudioCreatorService svc = render(service);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Host.waitFor(() -> shadowOf(nm).getNotification(198234) != null);
        view(R.id.cancel_creation).performClick();
        // The question is left open, so the render stays held while the task goes.
        dialog("MyAlertDialog");
        svc.onTaskRemoved(new Intent());
        // The service must stop itself even though the pause was never lifted.
        Host.waitFor(() -> shadowOf(svc).isStoppedBySelf());
        assertFalse(EditorActivity.isRendering(act));
        assertFalse(new File(model.AudioSettings.outputPath).exists());
    }

    /** The app-folder fallback names the render after the cut; a cleaned name never replaces a file. */
    @Test
    public void renamedRenderNeverReplacesAFile() throws IOException {
        // The app-folder fallback renames inside the render's own folder, so the clash is set up
        // here.
        File dir = tmp.newFolder("out");
        File taken = new File(dir, "ACDC.mp3");
        Files.write(taken.toPath(), new byte[] {1});
        File render = new File(dir, "render.mp3");
        Files.write(render.toPath(), new byte[] {2});
        // AC/DC loses its slash and becomes ACDC, which is taken, so a bare 1 is appended; the
        // taken file must still hold its byte 1.
        Uri uri = AudioFileUtils.renameFile(app, "Music/Audio Trimmer/", render.getPath(), "AC/DC");
        assertEquals(new File(dir, "ACDC1.mp3").getPath(), uri.getPath());
        assertEquals(1, Files.readAllBytes(taken.toPath())[0]);
    }

    @Test
    public void completedPanelActions() {
        // The host's media player knows the created file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Format 1 with type 3; the pause icon below shows that playback started as soon as the
        // player opened.
        Uri uri = created("Ring", 1, 3);

        view(R.id.but_play_audio).performClick();
        DialogFragment player = dialog("PlayerDialog");
        ImageButton playPause = player.requireView().findViewById(R.id.player_play_pause);
        assertEquals(R.drawable.ic_pause_24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        player.dismiss();

        view(R.id.but_share_audio).performClick();
        // Share goes through a chooser whose wrapped SEND intent streams the created URI.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        view(R.id.set_default_ringtone).performClick();
        confirm();
        // After setting the ringtone, its button hides, so the default cannot be set twice from
        // the same panel.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(View.GONE, view(R.id.set_default_ringtone).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // One contact, so the list should settle at exactly one row before the pick.
        Uri bob = ContactsProvider.add(app, "Bob", false, 0);
        view(R.id.assign_to_contact).performClick();
        ListView contacts = this.<DialogFragment>dialog("contactsFragment").requireView().findViewById(R.id.list_contacts);
        Host.waitFor(() -> contacts.getCount() == 1);
        // Picking a row sets that contact's CUSTOM_RINGTONE to the created URI and closes the
        // list.
        contacts.performItemClick(null, 0, contacts.getItemIdAtPosition(0));
        gone("contactsFragment");
        try (Cursor c = row(bob)) {
            assertEquals(uri.toString(), str(c, ContactsContract.Contacts.CUSTOM_RINGTONE));
        }

        carryOn();
        // Continuing forgets the created URI.
        assertNull(AudioFileUtils.getStringPref(act, "created_audio_uri", null));

        // Back in the editor, a second export under the same name gets a number.
        Uri again = created("Ring", 1, 3);
        // The same name and format again get " (1)" before the extension, unlike the fallback's
        // bare digit.
        try (Cursor c = row(again)) {
            assertEquals("Ring (1).m4a", str(c, MediaStore.Audio.Media.DISPLAY_NAME));
        }
    }

    /**
     * Posted when the screen is hidden; its content intent opens the editor on the result while the
     * creation screen is up, and "my cuts" once the user has left it.
     */
    @Test
    public void completionNotificationOpensTheResult() {
        Intent service = export("Later", 1, 0);
        // Paused and stopped so the editor is hidden while the render runs, which is when 198235
        // is posted.
        ctl.pause().stop();
        render(service);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Host.waitFor(() -> shadowOf(nm).getNotification(198235) != null);
        Notification n = shadowOf(nm).getNotification(198235);
        assertEquals(act.getString(R.string.completed), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(act.getString(R.string.successfully_completed), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EditorActivity.class.getName(), open.getComponent().getClassName());
        // The same intent later opens "my cuts", so what it opens depends on the editor's state,
        // not only on this extra.
        assertEquals(2, open.getIntExtra("int_from_converter", -1));
        // A tap reaches the running editor (singleTask) through onNewIntent.
        ctl.newIntent(open).restart().resume();
        // The completed notification is cancelled once the result is on screen.
        Host.waitFor(() -> view(R.id.completed_panel).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(nm).getNotification(198235));
        try (Cursor c = row(Uri.parse(AudioFileUtils.getStringPref(act, "created_audio_uri", null)))) {
            assertEquals("Later.m4a", str(c, MediaStore.Audio.Media.DISPLAY_NAME));
        }
        // Tapped once the result is left, it opens "my cuts".
        carryOn();
        // Same intent, but with the result left, the editor switches to the cuts list and its
        // title.
        ctl.newIntent(open);
        Host.waitFor(() -> act.trackListFragment instanceof AudioListFragment);
        assertEquals(act.getString(R.string.my_cuts), act.getSupportActionBar().getTitle());
    }

    /** A render the native side can't write: an error, no saved audio, no "completed" notification. */
    @Test
    public void aFailedRenderIsNotReportedAsSaved() throws IOException {
        // A plain file stands where the app's audio folder goes, so the render can't be written.
        File dir = new File(app.getExternalFilesDir(null), "my_audios");
        // delete clears any empty folder already there, so the plain file can take its name.
        dir.delete();
        assertTrue(dir.createNewFile());
        Intent service = export("Bad", 0, 0);
        ctl.pause().stop();
        AudioCreatorService svc = render(service);
        // The service stops itself, shows the error toast and posts no completion notification.
        Host.waitFor(() -> shadowOf(svc).isStoppedBySelf());
        assertEquals(act.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(198235));
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // No MediaStore row may exist for a render that failed.
            assertEquals(0, c.getCount());
        }
    }
}
