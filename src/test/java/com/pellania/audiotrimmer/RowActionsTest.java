/*
 * Exercises the actions on a track row of MainActivity's first page. Tapping a row imports the
 * file and opens the editor, and the options dialog plays, renames, shares, shows properties, sets
 * a default sound, assigns to a contact and deletes. The system file picker and the recorder
 * dialog are covered too. setUp writes three one-second WAV files, launch indexes them into
 * MediaStore and starts the activity, and option opens a row's options dialog and taps one button.
 * Results are read back from MediaStore, the contacts provider, RingtoneManager, started intents
 * and toasts, with Host.waitFor driving the main looper while background work finishes.
 */
package com.pellania.audiotrimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pellania.audiotrimmer.host.ContactsProvider;
import com.pellania.audiotrimmer.host.MediaStoreProvider;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The main screen's track actions: tap a row, the row options, the system picker, the recorder. */
@RunWith(RobolectricTestRunner.class)
public class RowActionsTest {
    /**
     * A fresh folder for each test, so renames and deletes do not carry over into other tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        dir = tmp.newFolder("audio");
        // One second at 22050 Hz mono is 22050 frames, 44100 data bytes and a 44144-byte file.
        // Alpha sits under Ringtones and Gamma under Notifications, which the default-sound test
        // relies on.
        Host.wav(dir, "Beta.wav", 1, 1, 22050);
        Host.wav(new File(dir, "Ringtones"), "Alpha.wav", 1, 1, 22050);
        Host.wav(new File(dir, "Notifications"), "Gamma.wav", 1, 1, 22050);
        // The media player stand-in plays any source for one second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Fills MediaStore, launches MainActivity as the launcher would and waits for the list. */
    private void launch(String firstTitle) {
        // The component comes from resolving the launcher intent against the manifest, so the
        // intent matches what a launcher sends. row then waits until the first expected title is
        // listed.
        MediaStoreProvider.fill(app, dir);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launch.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(launch, 0).activityInfo.name));
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        row(firstTitle);
    }

    private RecyclerView list() {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0")
                .requireView().findViewById(R.id.list_audios);
    }

    /** The titles of the list, in its order. */
    @SuppressWarnings("unchecked")
    private List<String> titles() {
        RecyclerView rv = list();
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        List<String> t = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
            a.bindViewHolder(h, i);
            t.add(((TextView) h.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return t;
    }

    /** The row that shows the title, once the list holds it, scrolled into view. */
    private View row(String title) {
        Host.waitFor(() -> titles().contains(title));
        RecyclerView rv = list();
        rv.scrollToPosition(titles().indexOf(title));
        View[] found = new View[1];
        Host.waitFor(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                View v = rv.getChildAt(i);
                if (title.equals(((TextView) v.findViewById(R.id.row_title)).getText().toString())) found[0] = v;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private DialogFragment dialog(String tag) {
        // Idling first runs pending fragment transactions. A fragment whose dialog is missing or
        // closed counts as absent, which lets tests assert that a dialog went away.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    /** Taps the row's ⋮ button, then the option's button in the options dialog. */
    private void option(String title, int button) {
        row(title).findViewById(R.id.row_options_button).performClick();
        View d = dialog("optionsDialog").requireView();
        // Every call also checks that the Properties label fits on one line in the options dialog.
        assertEquals(1, ((TextView) d.findViewById(R.id.btn_properties)).getLineCount());
        d.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long mediaId(String title) {
        try (Cursor c = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {Media._ID},
                Media.TITLE + "=?", new String[] {title}, null)) {
            // Returns -1 when no row has the title.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private String column(Uri uri, String column) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            // Returns null when the query finds no row, as after a delete.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The user's answer on the "modify system settings" screen. */
    private void writeSettings(int mode) {
        // Sets the mode of the write-settings app-op for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private Intent nextStarted() {
        // Waits for a start to be recorded, then consumes it, so the next call sees the start
        // after it.
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Checks that the editor was started on a copy of the file in the project's audio folder. */
    private void assertEditorOpened(File source) throws Exception {
        Intent editor = nextStarted();
        assertEquals(app.getPackageName() + ".EditorActivity", editor.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, editor.getAction());
        File imported = new File(editor.getData().getPath());
        // Canonical paths are compared so links or relative parts in either path do not matter;
        // the copied bytes must then equal the source exactly.
        assertEquals(new File(app.getFilesDir(), "currProj/audio").getCanonicalPath(), imported.getParentFile().getCanonicalPath());
        assertTrue(Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(imported.toPath())));
    }

    @Test
    public void tapRowImportsTheTrackAndOpensTheEditor() throws Exception {
        launch("Beta");
        // The whole row is the tap target.
        row("Beta").findViewById(R.id.audio_row).performClick();
        assertEditorOpened(new File(dir, "Beta.wav"));
    }

    /** Drawn with real text metrics, so that a dialog's width shows as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playShowsThePlayerDialog() {
        launch("Beta");
        option("Beta", R.id.btn_play);
        DialogFragment player = dialog("PlayerDialog");
        assertNotNull(player);
        assertEquals("Beta", ((TextView) player.requireView().findViewById(R.id.player_title)).getText().toString());
        // Playing stays inside the app: no activity is started.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // the dialog is wide enough for the whole row, even with a short title
        assertShown(player.requireView().findViewById(R.id.player_slider));
        assertShown(player.requireView().findViewById(R.id.player_tot_time));
    }

    /** A playback error closes the player and hands the track to the system's player. */
    @Test
    public void aPlaybackErrorHandsTheTrackToTheSystemPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // The error fires 500 ms into the 1000 ms track, so the 600 ms idle below passes it.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        launch("Beta");
        option("Beta", R.id.btn_play);
        assertNotNull(dialog("PlayerDialog"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(dialog("PlayerDialog"));
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("audio/*", viewer.getType());
    }

    private static void assertShown(View v) {
        assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
    }

    @Test
    public void renameRefusesAnEmptyNameThenRenamesTheMediaStoreRow() {
        launch("Beta");
        Uri uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mediaId("Beta"));
        option("Beta", R.id.btn_edit);
        View view = dialog("AudioName").requireView();
        EditText name = view.findViewById(R.id.audio_name);
        assertEquals("Beta", name.getText().toString());
        // An empty name sets an error on the field and keeps the dialog open.
        name.setText("");
        view.findViewById(R.id.rename_audio).performClick();
        assertEquals(app.getString(R.string.empty_name), String.valueOf(name.getError()));
        assertNotNull(dialog("AudioName"));
        name.setText("Renamed");
        view.findViewById(R.id.rename_audio).performClick();
        // The display name keeps the .wav extension, though only the title was typed.
        Host.waitFor(() -> "Renamed.wav".equals(column(uri, Media.DISPLAY_NAME)));
        row("Renamed");
        assertNull(dialog("AudioName"));
    }

    @Test
    public void shareStartsAChooserWithTheTrackUri() {
        launch("Beta");
        option("Beta", R.id.btn_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent whose stream is the track's MediaStore content URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mediaId("Beta")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void propertiesShowNameAndSize() {
        launch("Beta");
        option("Beta", R.id.btn_properties);
        View view = dialog("propertiesDialog").requireView();
        assertEquals("Beta", ((TextView) view.findViewById(R.id.name)).getText().toString());
        // 44144 bytes / 1024 gives 43.1 KB, shown with one decimal.
        assertEquals("43.1 KB", ((TextView) view.findViewById(R.id.file_size)).getText().toString());
    }

    @Test
    public void setAsDefaultAsksForTheGrantThenSetsRingtoneOrNotification() {
        launch("Alpha");
        // With the grant refused, the button sends the user to the write-settings screen for a
        // result and sets no ringtone.
        writeSettings(AppOpsManager.MODE_ERRORED);
        option("Alpha", R.id.btn_default_ringtone);
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        writeSettings(AppOpsManager.MODE_ALLOWED);
        option("Alpha", R.id.btn_default_ringtone);
        assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mediaId("Alpha")),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The same button sets the notification sound for Gamma, from the Notifications folder,
        // and leaves Alpha as the ringtone.
        option("Gamma", R.id.btn_default_ringtone);
        assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mediaId("Gamma")),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mediaId("Alpha")),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void assignToContactSetsTheTappedContactsRingtone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Ann and Bob are added with different arguments; only Bob, the second row, is tapped.
        Uri ann = ContactsProvider.add(app, "Ann", true, 5);
        Uri bob = ContactsProvider.add(app, "Bob", false, 1);
        launch("Alpha");
        option("Alpha", R.id.btn_assign_contact);
        ListView contacts = dialog("contactsDialog").requireView().findViewById(R.id.list_contacts);
        Host.waitFor(() -> contacts.getChildCount() == 2);
        assertEquals("Ann", ((TextView) contacts.getChildAt(0).findViewById(R.id.row_display_name)).getText().toString());
        // As a tap does (AbsListView.PerformClick): the adapter's item id, then the item click.
        contacts.performItemClick(contacts.getChildAt(1), 1, contacts.getItemIdAtPosition(1));
        String ringtone = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mediaId("Alpha")).toString();
        // Bob's custom ringtone becomes Alpha's content URI as a string, Ann's stays unset, and
        // the toast ends with Bob's name.
        assertEquals(ringtone, column(bob, Contacts.CUSTOM_RINGTONE));
        assertNull(column(ann, Contacts.CUSTOM_RINGTONE));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" Bob"));
    }

    @Test
    public void deleteAfterConfirmationRemovesTheRow() {
        launch("Beta");
        Uri uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mediaId("Beta"));
        option("Beta", R.id.btn_delete);
        AlertDialog confirm = (AlertDialog) dialog("MyAlertDialog").getDialog();
        // Confirming removes the MediaStore row, the file on disk and the list row, while other
        // tracks stay.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !titles().contains("Beta"));
        assertNull(column(uri, Media.DATA));
        assertFalse(new File(dir, "Beta.wav").exists());
        assertTrue(titles().contains("Alpha"));
    }

    @Test
    public void pickedFileIsImportedAndOpensTheEditor() throws Exception {
        launch("Beta");
        activity.findViewById(R.id.fab_open_saf).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("audio/*", picker.intent.getType());
        // The picker start is also recorded on the application; consuming it here leaves the
        // editor start for assertEditorOpened.
        assertEquals(picker.intent.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        Uri picked = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mediaId("Gamma"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked content URI is copied into the project folder just as a tapped row is.
        assertEditorOpened(new File(dir, "Notifications/Gamma.wav"));
    }

    @Test
    public void recordPauseResumeStopPlayAndAcceptOpensTheTake() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch("Beta");
        // Closed during a take, the dialog stops its clock too.
        activity.findViewById(R.id.fab_mic).performClick();
        View rec = dialog("mRecordFragment").requireView();
        rec.findViewById(R.id.start_recording).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        dialog("mRecordFragment").dismiss();
        TextView clock = rec.findViewById(R.id.recorded_time);
        String shown = clock.getText().toString();
        // Two more seconds pass after the dismiss, and the clock text must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(shown, clock.getText().toString());

        activity.findViewById(R.id.fab_mic).performClick();
        rec = dialog("mRecordFragment").requireView();
        int[] steps = {R.id.start_recording, R.id.pause_recording, R.id.resume_recording, R.id.stop_recording};
        // Record 2 s, pause 5 s, resume 1 s, stop: 3 s of sound, with the pause excluded.
        long[] waits = {2000, 5000, 1000, 0};
        for (int i = 0; i < steps.length; i++) {
            // Each button must be visible when its step comes, so the dialog swaps buttons as the
            // state changes.
            assertEquals(View.VISIBLE, rec.findViewById(steps[i]).getVisibility());
            rec.findViewById(steps[i]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waits[i]));
        }
        // Playing the take opens the same PlayerDialog as a row does; it is closed before
        // accepting.
        rec.findViewById(R.id.play_recording).performClick();
        assertNotNull(dialog("PlayerDialog"));
        dialog("PlayerDialog").dismiss();
        rec.findViewById(R.id.accept_recording).performClick();
        Intent editor = nextStarted();
        assertEquals(app.getPackageName() + ".EditorActivity", editor.getComponent().getClassName());
        File take = new File(editor.getData().getPath());
        assertEquals(new File(app.getFilesDir(), "currProj/audio").getCanonicalPath(), take.getParentFile().getCanonicalPath());
        // The take is a WAV file starting with RIFF. Its expected length is 44 + 3 × 44100 × 2 =
        // 264644 bytes, give or take 8820 bytes, a tenth of a second.
        try (RandomAccessFile f = new RandomAccessFile(take, "r")) {
            byte[] riff = new byte[4];
            f.readFully(riff);
            assertEquals("RIFF", new String(riff));
        }
        // 3 s of 16-bit mono at 44.1 kHz, give or take a tick of the clock.
        assertEquals(44 + 3 * 44100 * 2, take.length(), 44100 * 2 / 10);
    }

    @Test
    public void appFileRenameKeepsItsExtensionShowsItsDateAndDeletes() throws Exception {
        // A file in the my_audios folder under the app's external files dir, outside the indexed
        // folder; launch still lists it.
        File mine = new File(app.getExternalFilesDir(null), "my_audios/Mine.wav");
        Host.wav(mine.getParentFile(), mine.getName(), 1, 1, 22050);
        launch("Mine");
        option("Mine", R.id.btn_edit);
        View view = dialog("AudioName").requireView();
        ((EditText) view.findViewById(R.id.audio_name)).setText("Yours.mp3");
        view.findViewById(R.id.rename_audio).performClick();
        row("Yours");
        File yours = new File(mine.getParentFile(), "Yours.wav");
        assertTrue(yours.exists());
        assertFalse(mine.exists());

        option("Yours", R.id.btn_properties);
        // The date uses the test's default time zone and is compared with the first 10 characters
        // of the shown text.
        String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date(yours.lastModified()));
        assertEquals(date, ((TextView) dialog("propertiesDialog").requireView().findViewById(R.id.modified_time))
                .getText().toString().substring(0, 10));
        dialog("propertiesDialog").dismiss();

        option("Yours", R.id.btn_delete);
        ((AlertDialog) dialog("MyAlertDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !titles().contains("Yours"));
        assertFalse(yours.exists());
    }

    @Test
    public void internalTracksOfferNeitherRenameNorDelete() throws Exception {
        ContentValues v = new ContentValues();
        v.put(Media.DATA, Host.wav(tmp.newFolder("system"), "Delta.wav", 1, 1, 22050).getAbsolutePath());
        // Delta goes into the internal volume, while Beta stays on external storage.
        app.getContentResolver().insert(Media.INTERNAL_CONTENT_URI, v);
        launch("Delta");
        String[] titles = {"Beta", "Delta"};
        for (String title : titles) {
            row(title).findViewById(R.id.row_options_button).performClick();
            View options = dialog("optionsDialog").requireView();
            // Edit and delete show only for the external Beta; play shows for both.
            int shown = title.equals("Beta") ? View.VISIBLE : View.GONE;
            assertEquals(shown, options.findViewById(R.id.btn_edit).getVisibility());
            assertEquals(shown, options.findViewById(R.id.btn_delete).getVisibility());
            assertEquals(View.VISIBLE, options.findViewById(R.id.btn_play).getVisibility());
            dialog("optionsDialog").dismiss();
        }
    }

    @Test
    public void aRowWhoseFileIsGoneShowsAnErrorAndOpensNothing() {
        launch("Beta");
        // The file is removed after the row is listed, so the tap finds the row but no file.
        assertTrue(new File(dir, "Beta.wav").delete());
        row("Beta").findViewById(R.id.audio_row).performClick();
        // Waits for whichever comes first, a toast or a start, so the check below fails if a start
        // came instead.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(app).peekNextStartedActivity() != null);
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheImportOpensNothingAndShowsNoError() {
        launch("Beta");
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Completed tasks are counted before the tap, so the wait below ends only once a pool task
        // has finished after the cancel.
        long done = pool.getCompletedTaskCount();
        row("Beta").findViewById(R.id.audio_row).performClick();
        // Runs the transaction that adds the progress dialog, so it can be found by its tag at
        // once.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MyProgressDialog")).requireView()
                .findViewById(R.id.alert_cancel).performClick();
        Host.waitFor(() -> pool.getCompletedTaskCount() > done);
        assertNull(dialog("MyProgressDialog"));
        assertNull(shadowOf(app).peekNextStartedActivity());
        // After a cancel no dialog remains and nothing starts; the latest toast, if there is one,
        // is not the error text.
        assertFalse(app.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
    }
}
