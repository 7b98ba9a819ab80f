/*
 * Hosts the audio editor and switches its screens, which are fragments chosen by a string message
 * in showScreen and tracked in the inherited trackListFragment field. Incoming intents (an audio
 * data URI, a shared audio stream or a converter notification) either go straight to a screen or,
 * through handleIntent, ask for audio permission before the source opens. Export goes from
 * ExportDialog to setExportParams and then to the audio creation screen, whose progress comes back
 * as local broadcasts that registerProgressReceiver relays to a ProgressListener. Interstitial ads
 * are loaded and shown on timers kept in lastAdLoadTime and lastAdShownTime, and a temporary
 * overlay slider sets the waveform zoom.
 */
package com.pellania.audiotrimmer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import state.WaveformState;

import app.dialog.HelpDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import com.pellania.audiotrimmer.audio.WaveEditorController;

import model.AudioSettings;
import model.PlaylistItem;

import java.io.File;
import java.util.ArrayList;

public class EditorActivity extends MyBaseActivity {
    /**
     * Two-slot result array that JNI.runRender passes to seekAudioSample before rendering.
     */
    public static final int[] seekSampleBuffer = new int[2];
    public final boolean isTablet = false;
    /**
     * Notification id that cancelNotification removes.
     */
    final static int RENDERING_ID = 198235;
    public int requestCode = -1;
    public ArrayList<PlaylistItem> audioSources = null;
    public WaveEditorController audioPlayer = null;
    public WaveformState waveformState = null;
    /**
     * Reset to 2 whenever openSource shows a fresh editing screen, and changed by setZoomLevel
     * from the slider.
     */
    public int zoomLevel = 2;
    public String artist = "";
    /**
     * Both stacks are created empty in onCreate and stay null before it.
     */
    public ArrayList<Integer> undoStack;
    public ArrayList<Integer> redoStack;
    private InterstitialAd interstitialAd = null;
    public NativeAd nativeAd = null;
    long lastAdShownTime = -1;
    private boolean adLoading = false;
    private long lastAdLoadTime = 0;
    /**
     * Held only while an ad load is in progress, then run once and cleared by
     * onInterstitialAdClosed.
     */
    private ActionCallback adCallback = null;
    /**
     * Null whenever no receiver is registered, which keeps register and unregister from acting
     * twice.
     */
    private BroadcastReceiver progressReceiver = null;

    /**
     * Calls the native initialize, the same call the JNI class makes when it loads, before closing
     * the activity.
     */
    public void exitApp() {
        JNI.initialize();
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Each press undoes only one thing, in this order: the search bar, then the filter panel,
        // then the current screen's own cancel, and the activity closes only when no screen is
        // shown.
        if (isSearchVisible()) collapseSearch();
        else if (filtersVisible)
            hideFilters();
        else if (trackListFragment != null) trackListFragment.onCancelRequested();
        else exitApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_content);
        setupLoadingScreen();
        searchVisible = false;
        findViewById(R.id.close_filters).setOnClickListener(this::onCloseFilters);
        filtersLayout = findViewById(R.id.lay_filters);
        bindFilterCheckBoxes();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupSearchToolbar();
        setupAdBanner();
        // A height of zero or more is a kept filter panel height, which is put back before the
        // menu is rebuilt.
        if (filtersHeight >= 0) {
            filtersLayout.getLayoutParams().height = filtersHeight;
            invalidateOptionsMenu();
        }
        audioSources = new ArrayList<>();
        undoStack = new ArrayList<>();
        redoStack = new ArrayList<>();
        Intent intent = getIntent();
        // The intent's data URI becomes the first audio source.
        if (intent.getData() != null) {
            String source = intent.getData().toString();
            audioSources.add(new PlaylistItem(source));
        }
        artist = intent.getStringExtra("artist");
        // When a created audio is pending, the creation screen opens directly and handleIntent is
        // skipped.
        if (hasCreatedAudioUri()) {
            showScreen("CREATING_AUDIO", "EDITION");
        } else {
            // With no audio at all (no data, no shared stream, not from the notification), the
            // open-audio screen asks for one.
            boolean noAudio = audioSources.isEmpty() && intent.getParcelableExtra(Intent.EXTRA_STREAM) == null
                    && !intent.hasExtra("int_from_converter");
            showScreen(noAudio ? "OPEN_AUDIO" : "EDITION", "EDITION");
            // Runs after the first screen is chosen, so handleIntent sees a screen that is already
            // set.
            handleIntent(getIntent());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_action_bar, menu);
        // The menu exists only from here on, so the current screen gets a chance to update its
        // items.
        if (trackListFragment != null) trackListFragment.onResumeUi();
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void onCloseFilters(View v) {
        hideFilters();
    }

    private void onSearchPermissionResult(String permString, boolean granted) {
        if (granted) showSearch();
    }

    private void onFilterPermissionResult(String permString, boolean granted) {
        if (granted) {
            // A panel height of zero means the filters are hidden, so the same action toggles
            // them.
            if (filtersLayout.getHeight() == 0) showFilters();
            else hideFilters();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_my_cuts) {
            showScreen("MY_AUDIOS", "EDITION");
            return true;
        } else if (id == R.id.action_help) {
            showHelpDialog();
            return true;
        } else if (id == R.id.action_back) {
            if (trackListFragment != null) trackListFragment.onCancelRequested();
            return true;
        } else if (id == R.id.action_search) {
            // An empty string means no permission is missing; otherwise the search opens only
            // after the permission is granted.
            String missingPerm = AudioFileUtils.getMissingAudioPermission(this);
            if (missingPerm.isEmpty()) showSearch();
            else permissionHelper.requestPermission(missingPerm, AudioFileUtils.getStorageRationale(this), (permString, granted) -> onSearchPermissionResult(permString, granted));
            return true;
        } else if (id == R.id.action_filter_list) {
            String missingPerm = AudioFileUtils.getMissingAudioPermission(this);
            if (missingPerm.isEmpty()) {
                if (filtersLayout.getHeight() == 0) showFilters();
                else hideFilters();
            } else {
                permissionHelper.requestPermission(missingPerm, AudioFileUtils.getStorageRationale(this), (permString, granted) -> onFilterPermissionResult(permString, granted));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes this activity and brings MainActivity, named by class inside this package, to the
     * front with single-top so an existing instance is reused.
     */
    public void restartMainActivity() {
        JNI.initialize();
        finish();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityIfNeeded(intent, 0);
    }

    /**
     * Collects each source's index in list order; an empty source list gives an empty array.
     */
    public int[] getSourceIds() {
        int[] ids;
        int srcCount = audioSources.size();
        ids = new int[srcCount];
        for (int i = 0; i < srcCount; i++)
            ids[i] = audioSources.get(i).index;
        return ids;
    }

    public int getDuration() {
        // Without a player, a fixed large length is returned instead of the waveform's maximum
        // position.
        return audioPlayer != null ? audioPlayer.waveform.maxPos() : 10000000;
    }

    public int getPosition() {
        return audioPlayer != null ? audioPlayer.getScrollOffset() : 0;
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(title);
        else super.setTitle(title);
    }

    /**
     * The flag is kept as a boolean preference under "rendering", so it can be read from any
     * Context and defaults to false.
     */
    public static void setRendering(Context context, boolean state) {
        AudioFileUtils.setBooleanPref(context, "rendering", state);
    }

    public static boolean isRendering(Context context) {
        return AudioFileUtils.getBooleanPref(context, "rendering", false);
    }

    public File getTempRecordingFile() {
        String fileName = "temp_recording_sj2431nfj3.m4a";
        File file = new File(AudioFileUtils.getAppStorageDir(this), fileName);
        // Returns null when no temporary recording exists.
        return file.exists() ? file : null;
    }

    public String[] getSourceUris() {
        ArrayList<String> uris = new ArrayList<>();
        for (PlaylistItem source : audioSources)
            uris.add(source.path);
        return uris.toArray(new String[0]);
    }

    /**
     * True as soon as one source is not loaded; an empty list gives false.
     */
    public boolean hasMissingSources() {
        for (PlaylistItem source : audioSources) {
            if (!source.loaded) return true;
        }
        return false;
    }

    /**
     * Opens the URI now if permission is held, or after the user grants it; a refusal leaves
     * nothing opened.
     */
    private void handleUriWithName(Uri sourceUri) {
        String missingPerm = AudioFileUtils.getMissingAudioPermission(this);
        if (missingPerm.isEmpty()) {
            openUri(sourceUri);
        } else permissionHelper.requestPermission(missingPerm, AudioFileUtils.getStorageRationale(this), (permString, granted) -> onUriPermissionResult(sourceUri, permString, granted));
    }

    private void onUriPermissionResult(Uri sourceUri, String permString, boolean granted) {
        if (granted) openUri(sourceUri);
    }

    private void openUri(Uri sourceUri) {
        loadAudioFromUri(sourceUri, (srcPath, success) -> onAudioImported(srcPath, success));
    }

    private void onAudioImported(String srcPath, boolean success) {
        // The success flag is not checked; only a non-null path opens a source.
        if (srcPath != null) openSource(srcPath);
    }

    /**
     * Replaces every source with this single path, then reloads the session if the editing screen
     * is already shown, or otherwise resets the zoom and opens that screen.
     */
    private void openSource(String srcPath) {
        audioSources.clear();
        PlaylistItem item = new PlaylistItem(srcPath);
        audioSources.add(item);
        if (trackListFragment != null && trackListFragment instanceof EditionFragment) {
            ((EditionFragment) trackListFragment).restoreSession();
        } else {
            zoomLevel = 2;
            showScreen("EDITION", "EDITION");
        }
    }

    /**
     * The current screen hears the message first, and each case builds a new fragment only when
     * the current one is not already of that type. Only EDITION skips the back stack.
     * BACK_FRAGMENT, and the section_number set for MY_AUDIOS, reach the fragment only when a new
     * one was built.
     */
    public void showScreen(String message, String backFragment) {
        BaseFragment fragment;
        Bundle args = new Bundle();
        if (trackListFragment != null) trackListFragment.onMessage(message);
        fragment = null;
        switch (message) {
            case "EDITION":
                if (trackListFragment == null || !(trackListFragment instanceof EditionFragment)) {
                    fragment = new EditionFragment();
                    replaceFragment(fragment, false, message);
                    trackListFragment = fragment;
                }
                break;
            case "OPEN_AUDIO":
                if (trackListFragment == null || !(trackListFragment instanceof OpenAudioFragment)) {
                    fragment = new OpenAudioFragment();
                    replaceFragment(fragment, true, message);
                }
                break;
            case "MY_AUDIOS":
                args.putInt("section_number", 1);
                if (trackListFragment == null || !(trackListFragment instanceof AudioListFragment)) {
                    fragment = new AudioListFragment();
                    replaceFragment(fragment, true, message);
                    trackListFragment = fragment;
                }
                break;
            case "CREATING_AUDIO":
                if (trackListFragment == null || !(trackListFragment instanceof AudioCreationFragment)) {
                    try {
                        fragment = new AudioCreationFragment();
                        replaceFragment(fragment, true, message);
                    } catch (Exception e) {
                        selectedPosition = 20;
                    }
                }
                break;
        }
        if (fragment != null) {
            args.putString("BACK_FRAGMENT", backFragment);
            fragment.setArguments(args);
        }
    }

    /**
     * An audio MIME type with a shared stream opens that stream. Otherwise a converter extra of 2
     * shows the saved audios unless creation is on screen, and when no screen exists yet the main
     * activity restarts once permission is held.
     */
    private void handleIntent(Intent intent) {
        String mimeType = intent.getType();
        if (mimeType != null && mimeType.contains("audio/")) {
            Uri sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (sharedUri != null) handleUriWithName(sharedUri);
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.getInt("int_from_converter", -1) == 2) {
                if (!(trackListFragment instanceof AudioCreationFragment)) showScreen("MY_AUDIOS", "EDITION");
            } else if (trackListFragment == null) {
                String missingPerm = AudioFileUtils.getMissingAudioPermission(this);
                if (missingPerm.isEmpty()) {
                    restartApp();
                } else permissionHelper.requestPermission(missingPerm, AudioFileUtils.getStorageRationale(this), (permString, granted) -> onRestartPermissionResult(permString, granted));
            }
        }
    }

    private void onRestartPermissionResult(String permString, boolean granted) {
        if (granted) restartApp();
    }

    public void restartApp() {
        restartMainActivity();
    }

    /**
     * A tag found in the fragment manager is popped inclusively, undoing back to before it; an
     * unknown tag restarts the app. A null tag pops one entry, or restarts the main activity when
     * the stack is empty. A failed pop falls back to popping everything.
     */
    public void popBackStackTo(String destFragment) {
        if (trackListFragment != null) trackListFragment.onMessage(destFragment);
        if (destFragment != null) {
            BaseFragment foundFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(destFragment);
            if (foundFragment != null)
                try {
                    getSupportFragmentManager().popBackStack(destFragment, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (Exception e) {
                    popAllFragments();
                    e.printStackTrace();
                } else restartApp();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            try {
                getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                popAllFragments();
                e.printStackTrace();
            } else restartMainActivity();
    }

    /**
     * popBackStack is queued rather than run at once, so the count stays the same during the loop
     * and one pop is queued per entry.
     */
    private void popAllFragments() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back stack entry is named after the tag of the screen being replaced, which is what lets
     * popBackStackTo pop inclusively to that tag. A commit that throws IllegalStateException, as
     * happens after the state is saved, is dropped.
     */
    private void replaceFragment(BaseFragment fragment, boolean addToBackStack, String fragTag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String oldFragTag = null;
        if (trackListFragment != null) {
            oldFragTag = trackListFragment.getTag();
            transaction.remove(trackListFragment);
        }
        try {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            transaction.replace(R.id.fragment_container, fragment, fragTag);
            if (addToBackStack) transaction.addToBackStack(oldFragTag);
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void setExportParams(String sName, String sMimeType, int sRingtoneType) {
        // Only "audio/m4a" gives .m4a; every other MIME type is saved as .mp3.
        String ext = sMimeType.equals("audio/m4a") ? ".m4a" : ".mp3";
        // The name is made unique inside the folder for the chosen ringtone type, then turned into
        // the output file for that type.
        String validFilePath = AudioFileUtils.getOutputFile(this, AudioFileUtils.makeUniqueFilePath(AudioFileUtils.getPublicOrAppDir(this, sRingtoneType).getAbsolutePath(), sName, ext), sRingtoneType).getAbsolutePath();
        // The choices are stored in static AudioSettings fields for the creation step to use.
        AudioSettings.title = sName;
        AudioSettings.mimeType = sMimeType;
        AudioSettings.outputPath = validFilePath;
        AudioSettings.audioType = sRingtoneType;
        AudioSettings.artist = artist;
    }

    private void showHelpDialog() {
        showDialogFragment(new HelpDialog(), "helpDialog");
    }

    public void showExportDialog() {
        // Checked before the dialog opens, so a fresh ad can load while the user fills it in.
        reloadAdIfStale();
        ExportDialog exportDialog = new ExportDialog();
        exportDialog.setCancelable(true);
        exportDialog.setCallback((fileName, mimeType, ringtoneType) -> onExportResult(fileName, mimeType, ringtoneType));
        showDialogFragment(exportDialog, "ExportDialog");
    }

    private void onExportResult(String fileName, String mimeType, int ringtoneType) {
        setExportParams(fileName, mimeType, ringtoneType);
        // Export settings are written before the creation screen opens, so it starts with the new
        // values.
        openCreatingAudio();
    }

    private void openCreatingAudio() {
        String permission = AudioFileUtils.getMissingAudioPermission(this);
        if (permission.isEmpty()) {
            showScreen("CREATING_AUDIO", "EDITION");
        } else {
            permissionHelper.requestPermission(permission, AudioFileUtils.getStorageRationale(this), (permString, granted) -> onCreatingAudioPermissionResult(permString, granted));
        }
    }

    /**
     * adLoading stays true until either callback runs. Both success and failure end in
     * onInterstitialAdClosed, which clears the flag, runs any waiting callback and stamps the load
     * time, so a failed load also waits out the reload interval.
     */
    private void loadInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        adLoading = true;
        InterstitialAd.load(this, this.getString(R.string.admob_interstitial), request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                super.onAdFailedToLoad(error);
                interstitialAd = null;
                onInterstitialAdClosed();
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitialAd = ad;
                onInterstitialAdClosed();
            }
        });
    }

    private void onInterstitialAdClosed() {
        adLoading = false;
        if (adCallback != null) adCallback.onAction();
        adCallback = null;
        lastAdLoadTime = System.currentTimeMillis();
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(RENDERING_ID);
        }
    }

    public boolean isLargeScreen(int dimension) {
        Point screenSize = AudioFileUtils.getDisplaySize(getWindowManager().getDefaultDisplay());
        int screenHeight = screenSize.y;
        // Compares screen height with the given dimension, strictly. For example, 1920 px against
        // a 480 px dimension gives 4 and returns true, while 1440 px gives exactly 3 and returns
        // false.
        return screenHeight / (getResources().getDimensionPixelSize(dimension) * 1.0f) > 3;
    }

    public boolean isSmallScreen() {
        // Compares the display height against a fixed threshold of 854.
        return AudioFileUtils.getDisplaySize(getWindowManager().getDefaultDisplay()).y < 854;
    }

    public boolean isVerySmallScreen() {
        return AudioFileUtils.getDisplaySize(getWindowManager().getDefaultDisplay()).y < 500;
    }

    /**
     * Runs the callback at once unless an ad is loading, in which case it waits for the load to
     * end. A second call during a load replaces the first callback.
     */
    public void setAdCallback(ActionCallback adCallback) {
        if (adLoading) this.adCallback = adCallback;
        else adCallback.onAction();
    }

    /**
     * Elapsed milliseconds become whole minutes. For example, 3,060,000 ms is 3060 s, which is 51
     * minutes and triggers a reload. With lastAdLoadTime at 0, the first check always counts as
     * stale.
     */
    public void reloadAdIfStale() {
        long timeDiff = System.currentTimeMillis() - lastAdLoadTime;
        float seconds = timeDiff / 1000f;
        float minutes = seconds / 60f;
        float wholeMinutes = (int) minutes;
        // A reload also needs an ad view and no load already running.
        if (wholeMinutes > 50 && !adLoading && adView != null) {
            interstitialAd = null;
            loadInterstitialAd();
        }
    }

    /**
     * Only the first listener is attached; later calls are ignored until
     * unregisterProgressReceiver runs. Broadcasts with the "int_from_converter" action are
     * received through LocalBroadcastManager.
     */
    public void registerProgressReceiver(ProgressListener progressListener) {
        if (progressReceiver == null) {
            progressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) return;
                    // negative values signal a created, cancelled or failed audio
                    int progress = bundle.getInt("audio_progress", 0);
                    if (progress == -1000) {
                        String srcUriStr = bundle.getString("created_audio_uri", null);
                        Uri srcUri = srcUriStr != null ? Uri.parse(srcUriStr) : null;
                        progressListener.onAudioCreated(srcUri);
                    } else if (progress == -3000)
                        progressListener.onCancelled();
                    else if (progress == -2000)
                        progressListener.onFailed();
                    else progressListener.onProgress(progress);
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("int_from_converter"));
        }
    }

    public void unregisterProgressReceiver() {
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
    }

    /**
     * Shows at most one ad per two whole minutes. The initial lastAdShownTime of -1 lets the first
     * call through.
     */
    public boolean showInterstitialIfReady() {
        long timeDiff = System.currentTimeMillis() - lastAdShownTime;
        float seconds = timeDiff / 1000f;
        float minutes = seconds / 60f;
        float wholeMinutes = (int) minutes;
        if (wholeMinutes < 2) return false;
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd = null;
            lastAdShownTime = System.currentTimeMillis();
            // Zeroing the load time makes the next reloadAdIfStale treat the ad as stale and load
            // a new one.
            lastAdLoadTime = 0;
            return true;
        }
        return false;
    }

    /**
     * Adds a dimmed full-size overlay holding a zoom seek bar on top of the fragment container and
     * fades it in over 300 ms.
     */
    public void showZoomSlider() {
        ViewGroup lay = findViewById(R.id.fragment_container);
        // The bar runs backwards against the zoom value over 0..4. For example, zoom 1 shows
        // progress 3, and dragging to 0 sets a zoom level of 4. With no player it starts at 2.
        int progress = audioPlayer != null ? 4 - audioPlayer.getZoomValue() : 2;
        SeekBar seek = new SeekBar(this);
        seek.setMax(4);
        seek.setProgress(progress);
        seek.setBackgroundResource(R.drawable.selector_slider_bg);
        int sliderHeight = getResources().getDimensionPixelSize(R.dimen.volume_slider_height);
        FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sliderHeight);
        layParams.gravity = Gravity.CENTER;
        layParams.leftMargin = sliderHeight / 2;
        layParams.rightMargin = sliderHeight / 2;
        FrameLayout bg = new FrameLayout(this);
        bg.setId(R.id.global_slider);
        // ARGB color of black with partial alpha for the dim layer.
        bg.setBackgroundColor(0x66000000);
        RelativeLayout.LayoutParams bgLayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bgLayParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        // The listener is attached after setProgress, so the starting value does not trigger
        // setZoomLevel.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setZoomLevel(4 - progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Tapping the dim layer outside the bar fades the whole overlay out and removes it.
        bg.setOnClickListener(this::removeSliderWithFading);
        bg.addView(seek, layParams);
        lay.addView(bg, bgLayParams);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(300);
        bg.setAnimation(anim);
    }

    /**
     * The level is stored even without a player, so it is still there when a player exists.
     */
    public void setZoomLevel(int level) {
        zoomLevel = level;
        if (audioPlayer != null) audioPlayer.setZoom(level);
    }

    /**
     * The view is removed only when the fade-out ends. The parent check skips views that are
     * already detached.
     */
    public void removeSliderWithFading(final View view) {
        view.clearAnimation();
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation anim) {
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationEnd(Animation anim) {
                ViewGroup lay = (ViewGroup) view.getParent();
                if (lay != null) lay.removeView(view);
            }
        });
        view.setAnimation(anim);
    }

    /**
     * Any running animation is cleared first, so the fade always starts from fully transparent.
     */
    public void fadeInAlpha(View view, int duration) {
        view.clearAnimation();
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(duration);
        view.setAnimation(anim);
    }

    /**
     * The lowered alpha shows the disabled state that enableQuickMenuButton reverses.
     */
    public void disableQuickMenuButton(View v) {
        v.setEnabled(false);
        v.setAlpha(0.25f);
    }

    public void enableQuickMenuButton(View v) {
        v.setEnabled(true);
        v.setAlpha(1.0f);
    }

    private void onCreatingAudioPermissionResult(String permString, boolean granted) {
        if (granted) showScreen("CREATING_AUDIO", "EDITION");
    }

    /**
     * Callbacks for the creation progress broadcasts; each broadcast reaches exactly one of them.
     */
    public interface ProgressListener {
        void onProgress(int progress);
        void onFailed();
        void onCancelled();

        void onAudioCreated(Uri uri);
    }
}
