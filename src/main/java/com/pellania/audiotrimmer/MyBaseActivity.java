/*
 * Base activity holding UI plumbing shared by its subclasses: a fading please-wait overlay,
 * progress and alert dialogs, a circular-reveal search toolbar, four media-type filter check boxes
 * and an adaptive banner ad. It also runs permission-gated flows for deleting, renaming and
 * assigning tracks as contact ringtones, plus playing and sharing tracks. Storage work runs on a
 * plain Thread and returns through runOnUiThread to hide the overlay and reload attached
 * BaseFragment lists. onCreate registers the result launchers. setupLoadingScreen,
 * setupSearchToolbar and bindFilterCheckBoxes assign the views that the loading, search and filter
 * methods dereference, so they must run first. isPaused, progressDismissPending and pendingAction
 * hold dialog dismissals and import results until onPostResume.
 */
package com.pellania.audiotrimmer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.RequestConfiguration;

import ads.AdListener;
import ads.AdRequestError;
import ads.AdSize;
import ads.BannerAdView;

import app.dialog.ContactRingtoneDialog;
import app.dialog.PermissionsDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import alert.AlertDialogFragment;
import alert.ConfirmCallback;
import alert.DialogCallback;

public class MyBaseActivity extends AppCompatActivity {
    /**
     * Receives the search text, filter changes, refresh and reload calls from this activity; while
     * it is null, every one of those calls is skipped.
     */
    public BaseFragment trackListFragment = null;

    public int selectedPosition = -1;

    /**
     * Starts true, so work that finishes before the first onResume is deferred the same way as
     * work finishing while paused.
     */
    public boolean isPaused = true;
    /**
     * Set when dismissProgressDialog is called while paused; onPostResume clears it and tries the
     * dismissal again.
     */
    private boolean progressDismissPending = false;

    /**
     * Holds at most one deferred import result; a second result arriving while paused overwrites
     * the first before it runs.
     */
    private Runnable pendingAction = null;

    //--------FILTERS
    private CheckBox filterMusic;
    private CheckBox filterRingtone;
    private CheckBox filterAlarm;
    private CheckBox filterNotification;
    /**
     * One-shot flag read by updateFilters: the next listener call clears it instead of pushing
     * filters to the fragment.
     */
    private boolean ignoreFilterChange = false;
    /**
     * Index 0 is music, 1 ringtone, 2 alarm and 3 notification, as written by the four check box
     * listeners; hideFilters restores all four to true.
     */
    public boolean[] selectedFilters = {true, true, true, true};
    //--------FILTERS

    protected ValueAnimator loadingAnimator;
    /**
     * Tells updateLoadingAlpha to set the overlay to GONE once alpha reaches 0; showLoading also
     * starts at 0, and clearing this flag first keeps that start from hiding the overlay.
     */
    protected boolean loadingHidden = false;

    /**
     * Survives the contacts permission prompts so the dialog can open afterwards; onCreate
     * restores it from the "pendingSongUri" key.
     */
    protected Uri pendingUri = null;
    /**
     * Kept for openPlayerIfRecent, which relaunches the viewer with this track's play URI.
     */
    private AudioFileInfo pendingTrack = null;
    /**
     * Wall-clock time of the last viewer launch, compared against the moment a result arrives.
     */
    private long lastPlayTimestamp = 0;

    PermissionManager permissionHelper;
    ActivityResultLauncher<Intent> playLauncher;
    ActivityResultLauncher<Intent> retryPlayLauncher;
    ActivityResultLauncher<Intent> writeSettingsLauncher;

    /**
     * Both launchers take an IntentSenderRequest rather than an Intent, the form the platform uses
     * for its delete and write consent prompts.
     */
    ActivityResultLauncher<IntentSenderRequest> deleteRequestLauncher;
    ActivityResultLauncher<IntentSenderRequest> writeRequestLauncher;

    protected void renameWithPermission(String name, AudioFileInfo track) {
        // Kept so onWriteRequestResult can redo the rename once writeRequestLauncher returns
        // RESULT_OK.
        pendingRenameName = name;
        pendingRenameTrack = track;
        // An empty string here means no audio permission is missing, so the rename runs at once;
        // otherwise it runs only if the user grants the permission, and a denial does nothing.
        final String permission = AudioFileUtils.getMissingAudioPermission(this);
        if (permission.isEmpty()) {
            renameInBackground(name, track);
        } else {
            permissionHelper.requestPermission(permission,
                    AudioFileUtils.getStorageRationale(this),
                    (perm, hasPermission) -> onRenamePermissionResult(name, track, perm, hasPermission));
        }
    }

    /**
     * The overlay is shown on the calling UI thread before the worker starts; renameTrack posts
     * its result back with runOnUiThread.
     */
    void renameInBackground(String name, AudioFileInfo track) {
        showLoading();
        new Thread(() -> renameTrack(track, name)).start();
    }

    /**
     * Must run after the layout is set, because each check box is looked up by id; each listener
     * writes only its own slot in selectedFilters.
     */
    void bindFilterCheckBoxes() {
        filterMusic = findViewById(R.id.filter_music);
        filterMusic.setOnCheckedChangeListener((b, c) -> onMusicFilterChanged(b, c));
        filterRingtone = findViewById(R.id.filter_ringtone);
        filterRingtone.setOnCheckedChangeListener((b, c) -> onRingtoneFilterChanged(b, c));
        filterAlarm = findViewById(R.id.filter_alarm);
        filterAlarm.setOnCheckedChangeListener((b, c) -> onAlarmFilterChanged(b, c));
        filterNotification = findViewById(R.id.filter_notification);
        filterNotification.setOnCheckedChangeListener((b, c) -> onNotificationFilterChanged(b, c));
    }

    /**
     * Two permission steps are chained: READ_CONTACTS first, then WRITE_CONTACTS in
     * requestContactsPermission, then the dialog for pendingUri.
     */
    public void openContactsFor(final Uri uri) {
        pendingUri = uri;

        // When read access is already held, the request is skipped and the flow goes straight to
        // the write check.
        if (!permissionHelper.hasContactsPermission()) {//-- to open contacts
            permissionHelper.requestPermission(Manifest.permission.READ_CONTACTS,
                    getString(R.string.contact_rationale_permission),
                    (perm, hasPermission) -> onReadContactsPermission(perm, hasPermission));
            return;
        }

        requestContactsPermission();
    }

    /**
     * Despite its name, it shows the contacts dialog right away when write access is already held
     * and only asks for WRITE_CONTACTS when it is missing.
     */
    private void requestContactsPermission() {
        if (!permissionHelper.hasWriteContactsPermission()) {//-- to set contact ringtone
            permissionHelper.requestPermission(Manifest.permission.WRITE_CONTACTS,
                    getString(R.string.contact_rationale_permission),
                    (perm, hasPermission) -> onContactsPermissionResult(perm, hasPermission)
            );
        } else {
            showContactsDialog(pendingUri);
        }
    }

    /**
     * Same permission gate as renameWithPermission: the delete runs at once when nothing is
     * missing, after a grant otherwise, and not at all on denial.
     */
    protected void deleteWithPermission(AudioFileInfo track) {
        final String permission = AudioFileUtils.getMissingAudioPermission(this);
        if (permission.isEmpty()) {
            processInBackground(track);
        } else {
            permissionHelper.requestPermission(permission,
                    AudioFileUtils.getStorageRationale(this),
                    (perm, hasPermission) -> onDeletePermissionResult(track, perm, hasPermission));
        }
    }

    /**
     * The overlay goes up before the worker starts; deleteInBackground posts the result back to
     * onDeleteFinished.
     */
    private void processInBackground(AudioFileInfo track) {
        showLoading();
        new Thread(() -> deleteInBackground(track)).start();
    }

    /**
     * Builds a track from a file on disk and returns null when the path does not exist. The
     * modified time is converted from milliseconds to whole seconds, so 5,500 ms becomes 5.
     */
    public static AudioFileInfo createTrackFromPath(String path) {
        final File file = new File(path);
        if (file.exists()) {
            final String title = AudioFileUtils.getFileNameWithoutExtension(path);
            final AudioFileInfo track = new AudioFileInfo(title, null, null, false, true, false, false, -1, true, path, file.length(), file.lastModified() / 1000);
            // filePath is assigned again after construction, so the field holds the given path
            // whatever the constructor does with it.
            track.filePath = path;
            return track;
        }
        return null;
    }

    public AudioFileInfo getTrackFromUri(Uri uri) {
        AudioFileInfo track = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            track = createTrackFromPath(uri.getPath());
        } else {
            final Cursor cursor = getContentResolver().query(uri, SongsViewModel.PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                track = SongsViewModel.readSong(cursor, true);
            }
            // The cursor is closed whether or not a row was read.
            if (cursor != null) cursor.close();
        }
        return track;
    }

    /**
     * A null track shows the error toast and does nothing else. directly opens the in-app player
     * dialog; otherwise the external viewer is launched and the track is remembered for a possible
     * retry.
     */
    public void playTrack(AudioFileInfo track, boolean directly) {
        if (track == null) {
            showOperationError();
            return;
        }

        if (directly) {
            showPlayerDialog(track);
        } else {
            pendingTrack = track;
            launchAudioViewer(track.toShareUri(this), PLAY_REQUEST_CODE);
        }

    }

    /**
     * If the in-app player reports an error, playback falls back to the external viewer through
     * playTrack(track, false).
     */
    private void showPlayerDialog(AudioFileInfo track) {
        PlayerDialogFragment player = new PlayerDialogFragment();
        player.setCancelable(true);
        player.setAudioInfo(track);
        player.setTotalSeconds(AudioFileUtils.getTrackDurationSeconds(this, track));
        player.setListener(new PlayerDialogFragment.PlayerCallback() {
            @Override
            public void onError() {
                playTrack(track, false);
            }

            @Override
            public void onDismiss() {

            }
        });
        showDialogFragment(player, "PlayerDialog");
    }

    /**
     * Tracks flagged isRingtone become the default ringtone; every other track becomes the default
     * notification sound, with a matching success toast.
     */
    public void setAsRingtoneOrNotification(AudioFileInfo track) {
        if (track.isRingtone) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, track.toMediaStoreUri());
            AudioFileUtils.showToastRes(this, R.string.default_ringtone_success_message, true);
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, track.toMediaStoreUri());
            AudioFileUtils.showToastRes(this, R.string.default_notification_success_message, true);
        }
    }

    /**
     * A null track only shows the error toast. The stream is the track's play URI, and the extra
     * bundle marks the intent with an int of 1 under the package name key.
     */
    public void shareTrack(AudioFileInfo track) {
        if (track == null) {
            showOperationError();
            return;
        }

        final Uri audioUri = track.toPlayUri(this);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        final Bundle bundle = new Bundle();
        bundle.putInt("com.pellania.audiotrimmer", 1);
        shareIntent.putExtras(bundle);

        shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
        shareIntent.setType("audio/*");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
    }

    /**
     * The delete runs only when the user taps yes in the confirmation dialog.
     */
    public void confirmDeleteTrack(final AudioFileInfo track) {
        confirmDialog(getString(R.string.context_menu_delete) + " " + track.title,
                getString(R.string.confirm_delete_audioTrimmer), () -> deleteTrack(track));
    }

    private void deleteTrack(AudioFileInfo track) {
        deleteWithPermission(track);
    }

    /**
     * A result of 0 means failure and only shows the error toast; the overlay is hidden in both
     * cases.
     */
    private void onDeleteFinished(int result, AudioFileInfo track) {
        hideLoadingScreen();
        if (result == 0) {
            showOperationError();
            return;
        }

        // Only tracks outside MediaStore (mediaId -1) trigger reloadList() on every
        // attached BaseFragment.
        if (track.mediaId == -1) {
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof BaseFragment) {
                    ((BaseFragment) frag).reloadList();
                }
            }
        }
    }

    /**
     * Runs on the worker thread, so the UI work is posted back with runOnUiThread.
     */
    private void deleteInBackground(AudioFileInfo track) {
        final int result = AudioFileUtils.deleteTrack(this, track);
        runOnUiThread(() -> onDeleteFinished(result, track));
    }

    /**
     * On denial nothing happens and the loading overlay is never shown.
     */
    private void onDeletePermissionResult(AudioFileInfo track, String perm, boolean hasPermission) {
        if (hasPermission) {
            processInBackground(track);
        }
    }

    private void showOperationError() {
        AudioFileUtils.showToastRes(this, R.string.operation_could_not_be_completed, true);
    }

    /**
     * Runs on a worker thread. For a file outside MediaStore the old extension is always kept:
     * with "song.mp3" and the name "tune", the file becomes "tune.mp3" in the same folder. For a
     * MediaStore item under scoped storage, the extension is appended only when the name lacks it,
     * so "ring" becomes "ring.mp3" and "ring.mp3" stays as is.
     */
    private void renameTrack(AudioFileInfo track, String name) {
        int result;
        final String ext = AudioFileUtils.getExtension(track.filePath);
        if (track.mediaId == -1) {
            File file = new File(track.filePath);
            File newFile = new File(file.getParentFile(), AudioFileUtils.stripExtension(name) + "." + ext);
            // renameTo reports failure through its boolean, which is mapped to the same 1/0 result
            // convention that renameMediaStoreItem returns.
            result = (file.renameTo(newFile)) ? 1 : 0;
            if (result == 1) {
                // The track object is updated in place so later actions on it use the new path.
                track.filePath = newFile.getAbsolutePath();
            }
        } else {
            if (AudioFileUtils.isScopedStorageAvailable() && !name.endsWith("." + ext)) {
                name = name + "." + ext;
            }
            result = AudioFileUtils.renameMediaStoreItem(this, name, track.mediaId);
        }
        runOnUiThread(() -> onRenameFinished(result, track));
    }

    /**
     * Mirrors onDeleteFinished: 0 shows the error toast, and a successful rename of a
     * non-MediaStore file reloads every attached BaseFragment.
     */
    private void onRenameFinished(int result, AudioFileInfo track) {
        hideLoadingScreen();
        if (result != 0) {
            if (track.mediaId == -1) {
                for (Fragment frag : getSupportFragmentManager().getFragments()) {
                    if (frag instanceof BaseFragment) {
                        ((BaseFragment) frag).reloadList();
                    }
                }
            }
        } else {
            showOperationError();
        }
    }

    /**
     * Only the positive button runs the callback, and a null callback is allowed; negative and
     * dismiss do nothing.
     */
    public void confirmDialog(String title, String message, ConfirmCallback callback) {
        showConfirmDialog(title, message, getString(R.string.yes), getString(R.string.no),
                true, new DialogCallback() {
                    @Override
                    public void onNegative() { }

                    @Override
                    public void onPositive() {
                        if (callback != null) {
                            callback.run();
                        }
                    }

                    @Override
                    public void onDismiss() { }
                });
    }

    public void showGenericError() {
        AudioFileUtils.showToastRes(this, R.string.something_went_wrong, true);
    }

    /**
     * Must run before showLoading or hideLoadingScreen, which both dereference the overlay and the
     * animator. Every animation frame is routed to updateLoadingAlpha.
     */
    protected void setupLoadingScreen() {
        pleaseWaitScreen = findViewById(R.id.please_wait_screen);
        loadingAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        loadingAnimator.addUpdateListener(animation -> updateLoadingAlpha(animation));
        loadingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        loadingAnimator.setDuration(1000);
    }

    /**
     * The overlay is set to GONE only after a hide has faded it fully to 0, so it stops taking up
     * layout and touches.
     */
    private void updateLoadingAlpha(ValueAnimator animation) {
        if (pleaseWaitScreen != null) {
            final Float value = (Float) animation.getAnimatedValue();
            pleaseWaitScreen.setAlpha(value);
            if (value == 0 && loadingHidden) {
                pleaseWaitScreen.setVisibility(View.GONE);
            }
        }
    }

    protected LinearLayout pleaseWaitScreen;

    /**
     * The dialog cannot be dismissed by the user, and its progress runs 0 to 100. If show throws,
     * showDialogFragment returns null and so does this method, so callers must check.
     */
    public ProgressDialogFragment createProgressDialog(String title, String cancelText, ProgressDialogFragment.CancelListener callback) {
        final ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        progressDialog.setCancelable(false);
        progressDialog.setMaxProgress(100);
        progressDialog.setTopText(title);
        progressDialog.setCancelText(cancelText);
        progressDialog.setCancelListener(callback);
        return (ProgressDialogFragment) showDialogFragment(progressDialog, "MyProgressDialog");
    }

    /**
     * Resolves the title resource and uses the shared cancel label for the button.
     */
    public ProgressDialogFragment showProgressDialog(int title, ProgressDialogFragment.CancelListener callback) {
        return createProgressDialog(getString(title), getString(R.string.cancel), callback);
    }

    /**
     * Does nothing unless the overlay is visible. A fade still running is reversed from its
     * current alpha: a show interrupted at 0.4 fades 0.4 to 0 over 500 ms. Dropping clickable lets
     * touches reach the views below during the fade.
     */
    public void hideLoadingScreen() {
        if (pleaseWaitScreen.getVisibility() == View.VISIBLE) {
            pleaseWaitScreen.setClickable(false);
            loadingHidden = true;
            float start = 1;
            if (loadingAnimator.isRunning()) {
                // The current value is read before end(), because end() moves the animator to its
                // final value.
                start = (Float) loadingAnimator.getAnimatedValue();
            }
            loadingAnimator.end();
            loadingAnimator.setFloatValues(start, 0);
            loadingAnimator.setDuration(500);
            loadingAnimator.start();
        }
    }

    /**
     * The overlay becomes visible and clickable at once, so it blocks taps under it while it fades
     * from its current alpha up to 1 over 1000 ms.
     */
    public void showLoading() {
        loadingHidden = false;
        pleaseWaitScreen.setClickable(true);
        pleaseWaitScreen.setVisibility(View.VISIBLE);
        float start = 0;
        if (loadingAnimator.isRunning()) {
            start = (Float) loadingAnimator.getAnimatedValue();
        }
        loadingAnimator.end();
        loadingAnimator.setFloatValues(start, 1);
        loadingAnimator.setDuration(1000);
        loadingAnimator.start();
    }

    private SearchView searchView;//--------SEARCH
    Toolbar searchToolbar;
    Menu toolbarMenu;
    public MenuItem searchMenuItem;

    /**
     * Does nothing when the layout has no search toolbar. Collapsing the search item hides the
     * toolbar with a reverse reveal and clears the query and focus.
     */
    public void setupSearchToolbar() {
        searchToolbar = findViewById(R.id.search_toolbar);
        if (searchToolbar != null) {
            searchToolbar.inflateMenu(R.menu.menu_search);
            toolbarMenu = searchToolbar.getMenu();
            searchMenuItem = toolbarMenu.findItem(R.id.action_filter_search);
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true lets the expand go ahead without any extra work.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchVisible = false;
                    animateCircularReveal(R.id.search_toolbar, 1, false);
                    if (searchView != null) {
                        searchView.setQuery("", false);
                        searchView.clearFocus();
                    }
                    return true;
                }
            });
            setupSearchView();
        }
    }

    /**
     * Requires toolbarMenu from setupSearchToolbar. It styles the close icon, hint and text colors
     * of the action view.
     */
    public void setupSearchView() {
        searchView = (SearchView) toolbarMenu.findItem(R.id.action_filter_search).getActionView();
        searchView.setSubmitButtonEnabled(false);

        ImageView closeBtn = searchView.findViewById(R.id.search_close_btn);
        closeBtn.setImageResource(R.drawable.ic_close_24dp);

        AutoCompleteTextView txtSearch = searchView.findViewById(R.id.search_src_text);
        txtSearch.setHint(getString(R.string.search));
        txtSearch.setHintTextColor(0xFF666666);
        txtSearch.setTextColor(0xFFCCCCCC);

        // add your custom drawable
        try {
            // Get the declared field
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);

            // Set this field as your resource
            f.set(txtSearch, R.drawable.search_view_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed without any action; results come only from text changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke first refreshes the list fragment and then passes it the new
                // text.
                if (trackListFragment != null) {
                    trackListFragment.onRefresh();
                    trackListFragment.onSearchTextChanged(newText);
                }
                return true;
            }
        });
    }
    //--------SEARCH

    public void collapseSearch() {
        toolbarMenu.findItem(R.id.action_filter_search).collapseActionView();
        if (trackListFragment != null && trackListFragment.isBackAllowed()) {
            trackListFragment.onSearchTextChanged("");
        }
    }

    private void onContactsPermissionResult(String perm, boolean hasPermission) {
        if (hasPermission) {
            // A zero delay still posts the dialog to the message queue, so it opens after this
            // permission callback has returned.
            new Handler().postDelayed(() -> showPendingContactsDialog(), 0);
        } else {
            showPermissionDialog(getString(R.string.contact_rationale_permission),
                    getString(R.string.tap_contacts_permission));
        }
    }

    /**
     * Opens this app's system details screen, where the user can grant permissions that were
     * denied.
     */
    public void openAppSettings() {
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", getPackageName(), null);
        i.setData(uri);
        startActivity(i);
    }

    private void showPendingContactsDialog() {
        showContactsDialog(pendingUri);
    }

    /**
     * These codes only choose which launcher launchAudioViewer uses; they never reach the system.
     */
    private static final int PLAY_REQUEST_CODE = 10;
    private static final int RETRY_PLAY_REQUEST_CODE = 20;

    /**
     * Unlike shareTrack, there is no null check here, but a failure to start the chooser shows the
     * error toast instead of crashing.
     */
    public void shareTrackSafely(AudioFileInfo track) {
        final Uri audioUri = track.toPlayUri(this);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        final Bundle bundle = new Bundle();
        bundle.putInt("com.pellania.audiotrimmer", 1);
        shareIntent.putExtras(bundle);
        shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
        shareIntent.setType("audio/*");
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
        } catch (Exception exc) {
            showOperationError();
        }
    }

    private static final String AUDIO_URI = "created_audio_uri";

    /**
     * True once any value has been stored under this preference key.
     */
    boolean hasCreatedAudioUri() {
        return AudioFileUtils.getStringPref(this, AUDIO_URI, null) != null;
    }

    /**
     * The viewer gets read access to the URI. The launch time is recorded before launching so
     * onPlayResult can measure how soon a result came back. Any exception, such as no app handling
     * audio, shows the generic error.
     */
    private void launchAudioViewer(Uri uri, int requestCode) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "audio/*");

            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            lastPlayTimestamp = System.currentTimeMillis();

            if (requestCode == PLAY_REQUEST_CODE) {
                playLauncher.launch(intent);
            } else {
                retryPlayLauncher.launch(intent);
            }
        } catch (Exception e) {
            showGenericError();
        }
    }

    /**
     * A RESULT_OK arriving within 600 ms of the launch triggers one retry: launched at t=1000 and
     * returning at t=1400 gives 400 < 600, so it retries, while a return at t=1700 gives 700 and
     * does not.
     */
    private void openPlayerIfRecent() {
        if (System.currentTimeMillis() - lastPlayTimestamp < 600) {
            // The retry uses the play URI and goes through retryPlayLauncher, whose result is
            // ignored, so it cannot trigger another retry.
            launchAudioViewer(pendingTrack.toPlayUri(this), RETRY_PLAY_REQUEST_CODE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also gates import progress updates and switches finished imports onto pendingAction.
        isPaused = true;
        if (adView != null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        if (adView != null) adView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad view is released together with the activity.
        if (adView != null) adView.destroy();
    }

    /**
     * Deferred work runs here rather than in onResume, once the activity and its fragments have
     * fully resumed. A pending dismissal runs before the pending import callback.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (progressDismissPending) {
            progressDismissPending = false;
            dismissProgressDialog();
        }

        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * While paused, the dismissal is deferred through progressDismissPending. Otherwise the dialog
     * is found by its tag, made cancelable so dismiss is accepted, and an IllegalStateException
     * from the fragment manager is printed and ignored.
     */
    private void dismissProgressDialog() {
        if (!isPaused) {
            final AppCompatDialogFragment dialog = (AppCompatDialogFragment)
                    getSupportFragmentManager().findFragmentByTag("MyProgressDialog");
            if (dialog != null) {
                try {
                    dialog.setCancelable(true);
                    dialog.dismiss();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            progressDismissPending = true;
        }
    }

    /**
     * Agreeing in the dialog opens the app's system settings screen; declining does nothing.
     */
    public void showPermissionDialog(String title, String msg) {
        final PermissionsDialog mSettingsPermissionsDialog = new PermissionsDialog();
        mSettingsPermissionsDialog.setTitle(title);
        mSettingsPermissionsDialog.setMessage(msg);
        mSettingsPermissionsDialog.setCallback(isAgree -> openAppSettingsIfConfirmed(isAgree));
        mSettingsPermissionsDialog.show(getSupportFragmentManager(), "mSettingsPermissionsDialog");
    }

    /**
     * Read access granted moves on to the write check; a denial explains how to grant the
     * permission in settings.
     */
    private void onReadContactsPermission(String perm, boolean hasPermission) {
        if (hasPermission) {
            requestContactsPermission();
        } else {
            showPermissionDialog(getString(R.string.contact_rationale_permission),
                    getString(R.string.tap_contacts_permission));
        }
    }

    private void openAppSettingsIfConfirmed(boolean isAgree) {
        if (isAgree) {
            openAppSettings();
        }
    }

    /**
     * Receives the imported path and the importer's edited flag; a cancelled import delivers null
     * and false.
     */
    public interface PathCallback {
        void onResult(String src, boolean edited);
    }

    public interface ActionCallback {
        void onAction();
    }

    /**
     * Shows a cancelable progress dialog and imports the audio into the project folder. Progress
     * updates are skipped while paused. The final result is delivered at once, or saved in
     * pendingAction and run in onPostResume when the activity is paused.
     */
    public void loadAudioFromUri(Uri uri, PathCallback callback) {
        final ProgressDialogFragment progressDialog = showProgressDialog(R.string.loading,
                () -> cancelImport());
        final File outputDir = AudioFileUtils.getProjectAudioDir(this);

        new AudioImporter(this).startImport(uri, outputDir, new AudioImporter.ImportListener() {
            @Override
            public void onProgress(int percent) {
                if (progressDialog != null && !isPaused) {
                    progressDialog.setProgressPercent(percent);
                }
            }

            @Override
            public void onImported(String src, boolean edited) {
                MyBaseActivity.this.dismissProgressDialog();
                if (isPaused) {
                    // The dialog is dismissed first, which itself defers while paused, so both the
                    // dismissal and the callback wait for onPostResume.
                    pendingAction = () -> callback.onResult(src, edited);
                } else {
                    callback.onResult(src, edited);
                }
            }

            @Override
            public void onCancelled() {
                MyBaseActivity.this.dismissProgressDialog();
                if (isPaused) {
                    pendingAction = () -> callback.onResult(null, false);
                } else {
                    callback.onResult(null, false);
                }
            }
        });
    }

    /**
     * Sets a static flag on AudioImporter, which the import is expected to poll; it affects every
     * running import, not just this one.
     */
    private static void cancelImport() {
        AudioImporter.cancelled = true;
    }

    /**
     * Chosen once when the class loads: DISPLAY_NAME when scoped storage is available, TITLE
     * otherwise.
     */
    public static final String TITLE_COLUMN = AudioFileUtils.isScopedStorageAvailable()
            ? MediaStore.Audio.Media.DISPLAY_NAME : MediaStore.Audio.Media.TITLE;

    public void showContactsDialog(Uri uri) {
        final ContactRingtoneDialog dialog = new ContactRingtoneDialog();
        dialog.setRingtoneUri(uri);
        showDialogFragment(dialog, "contactsDialog");
    }

    /**
     * Passes an empty negative label so only the OK button carries text; all three callbacks do
     * nothing.
     */
    public void showMessageDialog(String title, String msg) {
        showConfirmDialog(title, msg, getString(R.string.alert_ok_button),
                "", true, new DialogCallback() {
                    @Override
                    public void onNegative() { }

                    @Override
                    public void onPositive() { }

                    @Override
                    public void onDismiss() { }
                });
    }

    /**
     * The dialog is built on the calling thread, but show is posted with runOnUiThread so worker
     * threads can call this too.
     */
    public void showConfirmDialog(String title, String msg, String yesText, String noText,
                                  boolean cancelable, DialogCallback callback) {
        final AlertDialogFragment confirmDialog = new AlertDialogFragment();
        confirmDialog.setCancelable(cancelable);
        confirmDialog.setTitle(title);
        confirmDialog.setMessage(msg);
        confirmDialog.setPositiveText(yesText);
        confirmDialog.setNegativeText(noText);
        confirmDialog.setCallback(callback);
        runOnUiThread(() -> showAlertDialog(confirmDialog));
    }

    private void showAlertDialog(AlertDialogFragment alertDialog) {
        showDialogFragment(alertDialog, "MyAlertDialog");
    }

    /**
     * Any exception from show, for example after the state has been saved, is swallowed and
     * reported as a null return.
     */
    public AppCompatDialogFragment showDialogFragment(AppCompatDialogFragment df, String id) {
        try {
            df.show(getSupportFragmentManager(), id);
            return df;
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean isSearchVisible() {
        return searchVisible;
    }

    /**
     * Reveals or hides the view as a circle centered near its right edge, half-way down, with a
     * radius equal to that x offset. If the view has not been laid out, screen width and half the
     * action button width stand in for its size.
     */
    public void animateCircularReveal(int viewId, int buttonsCount, boolean enter) {
        final View myView = findViewById(viewId);
        int width = myView.getWidth();

        if (width == 0) {
            final Display display = getWindowManager().getDefaultDisplay();
            final DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            width = outMetrics.widthPixels;
        }

        if (buttonsCount > 0) {
            // Subtracts buttonsCount times three button widths and adds back half a button width:
            // with one button and a 48 px dimension, the offset is 144 − 24 = 120 px.
            width -= buttonsCount * getResources().getDimensionPixelSize(R.dimen.my_abc_action_button_min_width_material) * 3
                    - getResources().getDimensionPixelSize(R.dimen.my_abc_action_button_min_width_material) / 2;
        }
        int height = myView.getHeight() / 2;
        if (height == 0) {
            height = getResources().getDimensionPixelSize(R.dimen.my_abc_action_button_min_width_material) / 2;
        }

        final Animator anim;
        if (enter) {
            anim = ViewAnimationUtils.createCircularReveal(myView, width, height,
                    0, width);
        } else {
            anim = ViewAnimationUtils.createCircularReveal(myView, width, height,
                    width, 0);
        }
        anim.setDuration(220);
        // Only the exit animation hides the view at the end; the enter animation leaves it
        // visible.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!enter) {
                    super.onAnimationEnd(animation);
                    myView.setVisibility(View.INVISIBLE);
                }
            }
        });

        if (enter) {
            // The view must be visible before the reveal starts or nothing would be drawn.
            myView.setVisibility(View.VISIBLE);
        }

        anim.start();
    }

    /**
     * The reveal takes 220 ms, so expanding the action view after 500 ms happens once the toolbar
     * has fully appeared.
     */
    public void showSearch() {
        searchVisible = true;
        animateCircularReveal(R.id.search_toolbar, 1, true);
        new Handler().postDelayed(() -> expandSearch(), 500);
        final SearchView searchView = (SearchView) toolbarMenu.findItem(R.id.action_filter_search).getActionView();
        if (searchView != null) {
            searchView.requestFocus();
        }
    }

    private void expandSearch() {
        searchMenuItem.expandActionView();
    }

    /**
     * Set by renameWithPermission so onWriteRequestResult can repeat the rename after the system
     * write prompt.
     */
    AudioFileInfo pendingRenameTrack = null;
    String pendingRenameName = "";

    /**
     * Any result other than RESULT_OK drops the rename without feedback.
     */
    private void onWriteRequestResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            renameInBackground(pendingRenameName, pendingRenameTrack);
        }
    }

    /**
     * No-op handlers; the retry, settings and delete prompts need a registered callback even
     * though their results are not used.
     */
    private static void ignoreRetryPlayResult(final ActivityResult result) {}

    private static void ignoreWriteSettingsResult(final ActivityResult result) {}

    private static void ignoreDeleteRequestResult(final ActivityResult result) {}

    private void onRenamePermissionResult(String name, AudioFileInfo track, String perm, boolean hasPermission) {
        if (hasPermission) {
            renameInBackground(name, track);
        }
    }

    /**
     * Before Android M, modifying system settings needs no runtime grant, so this returns true.
     */
    public boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * On older versions this does nothing. The user's choice is not reported back, so callers
     * check canWriteSettings again.
     */
    public void requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            writeSettingsLauncher.launch(intent);
        }
    }

    private void onPlayResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            openPlayerIfRecent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launchers are registered here because registration must happen before the activity
        // is started.
        permissionHelper = new PermissionManager(this);
        // Results of the play launcher go to onPlayResult and results of the write request
        // launcher go to onWriteRequestResult. The other three results are ignored.
        playLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPlayResult);
        retryPlayLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), MyBaseActivity::ignoreRetryPlayResult);
        writeSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), MyBaseActivity::ignoreWriteSettingsResult);
        deleteRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), MyBaseActivity::ignoreDeleteRequestResult);
        writeRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), this::onWriteRequestResult);

        // State is restored only on recreation. Absent keys keep the field initializers, and
        // filtersHeight and filtersVisible use their current values as defaults.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedFilters")) {
                selectedFilters = savedInstanceState.getBooleanArray("selectedFilters");
            }

            searchVisible = savedInstanceState.getBoolean("searchViewIsVisible");

            final String pendingSongUriStr = savedInstanceState.getString("pendingSongUri");
            if (pendingSongUriStr != null) {
                pendingUri = Uri.parse(pendingSongUriStr);
            }
            filtersHeight = savedInstanceState.getInt("layFiltersHeight", filtersHeight);
            filtersVisible = savedInstanceState.getBoolean("filtersAreVisible", filtersVisible);
        }
    }

    Menu optionsMenu = null;
    int bannerHeight;
    BannerAdView adView = null;
    /**
     * When true, a loaded ad hides its container instead of fading it in.
     */
    boolean bannerRemoved = false;
    boolean shouldShowTutorial = false;

    /**
     * Pauses the ad while it is hidden and resumes it when shown again; without an ad view it does
     * nothing.
     */
    public void setBannerVisible(boolean visible) {
        if (adView != null) {
            if (visible) {
                adView.resume();
                adView.setVisibility(View.VISIBLE);
            } else {
                adView.pause();
                adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs its body only once, while adView is null. Test devices are configured before
     * MobileAds.initialize, and the ad is sized to the screen width and placed into the banner
     * container.
     */
    public void setupAdBanner() {
        if (adView == null) {
            final List<String> list = new ArrayList<>();
            list.add("B3EEABB8EE11C2BE770B684D95219ECB");
            list.add("6C83171AE60C7F5F5C7F8BE3BB76CE0C");
            list.add("CCFC2927A2CF98A611178175D93B5AB3");
            list.add("C79B4FCCB317B37FDBD7A560C5396533");
            list.add("7AF8E40B84DBD4F82248EEA9B4745121");
            list.add("A500BBAD5C7F9A0DA36163132613AA8B");
            list.add("59A0AA1A94C6D597CDBDE1A5970B4892");
            list.add("49DBF11E06314CB6DDD1BEE0B51FC273");
            list.add("74AFE6713D8B1870303B84D341087844");
            list.add("B3E5CB69B01E1A8C93CF69D13ADD5711");

            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(list).build());

            MobileAds.initialize(this);
            adView = new BannerAdView(this);
            adView.setAdUnitId(getString(R.string.admob_banner));
            adView.setAdSize(getBannerAdSize());

            adContainer = findViewById(R.id.ad_banner_container);
            adContainer.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The ad size is in dp and is converted to pixels, because the container's
                    // layout height is set in pixels.
                    if (adView.getAdSize() != null && adView.getAdSize().getHeight() != 0) {
                        bannerHeight = dpToPx(adView.getAdSize().getHeight());
                        if (!bannerRemoved) {
                            fadeInView(adContainer, bannerHeight);
                        } else {
                            hideBanner();
                        }
                    }

                    // After the first load the listener is replaced with an empty one, so later
                    // refreshes do not repeat the fade or the hide.
                    adView.setAdListener(new AdListener() {
                    });
                }

                @Override
                public void onAdFailedToLoad(final AdRequestError error) {
                    super.onAdFailedToLoad(error);
                }

            });
            final AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * A value of -1 means no height has been saved yet.
     */
    int filtersHeight = -1;
    LinearLayout filtersLayout;
    boolean searchVisible = false;
    boolean filtersVisible = false;

    /**
     * Rounds to the nearest pixel: 50 dp at density 2.75 is 137.5, which gives 138.
     */
    private int dpToPx(int dp) {
        final float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public boolean optionEnabled = true;

    /**
     * Used 300 ms after hideFilters re-checks every box, so the list reloads once the collapse has
     * finished.
     */
    private void applySearchQuery() {
        // A non-empty query re-filters by title. An empty one calls reloadList() instead.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            if (trackListFragment != null) {
                trackListFragment.onSearchTextChanged(searchView.getQuery().toString());
            }
        } else if (trackListFragment != null) {
            trackListFragment.reloadList();
        }
    }

    LinearLayout adContainer = null;

    void hideBanner() {
        adContainer.setVisibility(View.GONE);
    }

    /**
     * Animates alpha and height together from 0 to their targets over 200 ms. Alpha is set to 0
     * right after start so the view stays transparent until the first frame.
     */
    void fadeInView(final View view, final int height) {
        view.setEnabled(true);
        view.setVisibility(View.VISIBLE);
        final ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.addUpdateListener(animation -> animateViewHeight(view, height, animation));
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(200);
        anim.start();

        view.setAlpha(0.0f);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Height follows the animated fraction: a target of 138 px at 0.5 gives 69 px.
     */
    private static void animateViewHeight(View view, int height, ValueAnimator animation) {
        final Float value = (Float) animation.getAnimatedValue();
        view.setAlpha(value);
        view.getLayoutParams().height = Math.round(height * value);
        view.requestLayout();
    }

    /**
     * Sets the view's layout height linearly between the two values: from 0 to 440 at interpolated
     * time 0.25 gives 110. willChangeBounds returns true because the view's size changes.
     */
    public static class HeightAnimation extends Animation {
        final View view;
        final int startHeight;
        final int endHeight;

        // The target height comes before the initial one
        HeightAnimation(View view, int toHeight, int fromHeight) {
            this.view = view;
            this.startHeight = fromHeight;
            this.endHeight = toHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final float height =
                    startHeight + (endHeight - startHeight) * interpolatedTime;
            view.getLayoutParams().height = (int) height;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Collapses the filter panel from 160 dp to 0 over 300 ms. If any box was unchecked, all boxes
     * are re-checked without triggering updates, and the query is applied again after the
     * collapse. The options menu is then rebuilt.
     */
    void hideFilters() {
        final float heightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 160,
                getResources().getDisplayMetrics());

        Animation animation;

        filtersVisible = false;

        if (!allFiltersSelected()) {
            checkAllFilters();
            new Handler().postDelayed(() -> applySearchQuery(), 300);
        }

        animation = new HeightAnimation(filtersLayout, 0, (int)heightPx);

        animation.setDuration(300);

        filtersLayout.startAnimation(animation);

        invalidateOptionsMenu();
    }

    /**
     * Expands the panel from 0 to a fixed 160 dp over 300 ms, ignoring the saved filtersHeight.
     */
    void showFilters() {
        final float heightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 160,
                getResources().getDisplayMetrics());

        filtersVisible = true;

        final Animation animation = new HeightAnimation(filtersLayout, (int)heightPx, 0);
        animation.setDuration(300);
        filtersLayout.startAnimation(animation);
        invalidateOptionsMenu();
    }

    /**
     * Stops at the first false value; an empty array counts as all selected.
     */
    public boolean allFiltersSelected() {
        boolean result = true;
        for (boolean value : selectedFilters) {
            if (!value) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Any URL is passed straight to an ACTION_VIEW intent; nothing catches the case where no app
     * handles it.
     */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Pushes the filters to the list fragment, then applies the current query or reloads the list
     * when the query is empty. When ignoreFilterChange is set, the call is swallowed and the flag
     * is cleared.
     */
    private void updateFilters() {
        if (!ignoreFilterChange) {
            if (trackListFragment != null) {
                trackListFragment.onFiltersChanged(selectedFilters);
                if (!TextUtils.isEmpty(searchView.getQuery())) {
                    trackListFragment.onSearchTextChanged(searchView.getQuery().toString());
                } else {
                    trackListFragment.reloadList();
                }
            }
        } else {
            ignoreFilterChange = false;
        }
    }

    // Checking programmatically must not trigger a filter update
    private void checkAllFilters() {
        // Each listener call that sees the flag clears it, so the flag is set again before every
        // box. setChecked(true) only notifies the listener when the box actually changes state,
        // so the flag is cleared at the end for a box that was already checked.
        ignoreFilterChange = true;
        filterMusic.setChecked(true);
        ignoreFilterChange = true;
        filterRingtone.setChecked(true);
        ignoreFilterChange = true;
        filterAlarm.setChecked(true);
        ignoreFilterChange = true;
        filterNotification.setChecked(true);
        ignoreFilterChange = false;
    }

    /**
     * Converts the real screen width to dp for the adaptive banner: 1080 px at density 2.75 is
     * 392.7, which gives 393.
     */
    private AdSize getBannerAdSize() {
        final Display display = getCurrentDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);

        final float widthPixels = outMetrics.widthPixels;
        final float adWidthPixels = widthPixels * 1.0f;
        final int adWidth = Math.round(adWidthPixels / outMetrics.density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Activity.getDisplay exists only from Android R; older versions use the window manager's
     * default display.
     */
    private Display getCurrentDisplay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return getDisplay();
        return getWindowManager().getDefaultDisplay();
    }

    private void onNotificationFilterChanged(CompoundButton b, boolean checked) {
        // Slot 3 is the notification filter; the other three listeners write slots 0 to 2 the same
        // way.
        selectedFilters[3] = checked;
        updateFilters();
    }

    private void onMusicFilterChanged(CompoundButton b, boolean checked) {
        selectedFilters[0] = checked;
        updateFilters();
    }

    private void onRingtoneFilterChanged(CompoundButton b, boolean checked) {
        selectedFilters[1] = checked;
        updateFilters();
    }

    private void onAlarmFilterChanged(CompoundButton b, boolean checked) {
        selectedFilters[2] = checked;
        updateFilters();
    }
}
