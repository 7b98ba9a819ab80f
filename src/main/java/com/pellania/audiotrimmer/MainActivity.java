/*
 * Main screen. It shows a two-page pager of audio lists, which is built only once audio storage
 * permission is granted. The files it opens come from the system document picker or from a cut.
 * Each goes through loadAudioFromUri, and its resulting path is sent to EditorActivity with
 * ACTION_SEND. Microphone recording goes through a dialog after storage and record permissions are
 * checked in turn. Back presses step through search, filters and the earlier page before the exit
 * confirmation. onCreate also starts the native ad, the banner and the consent flow. pagerReady
 * guards the pager setup, which is reached from onCreate, onResume or a permission callback.
 */
package com.pellania.audiotrimmer;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.dialog.RecordDialog;

import java.util.ArrayList;
import java.util.Locale;

import model.PlaylistItem;

public class MainActivity extends MyBaseActivity {

    ActivityResultLauncher<Intent> openDocumentLauncher;

    public NativeAd nativeAd = null;

    private SectionsPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    public ArrayList<PlaylistItem> songs = null;

    LinearLayout noStorageLayout;

    /**
     * On N and later the first entry of the locale list is used, and older versions read the
     * deprecated single-locale field. Its language code becomes the hl parameter of the privacy
     * link.
     */
    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    public boolean hasRecordPermission() {
        // Anything other than PERMISSION_DENIED counts as having the permission.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("searchViewIsVisible", searchVisible);
        if (pendingUri != null)
            outState.putString("pendingSongUri", pendingUri.toString());
        // The filters panel's current pixel height is stored so that a height of 0 can be told
        // apart from an open panel.
        outState.putInt("layFiltersHeight", filtersLayout.getHeight());
        outState.putBoolean("filtersAreVisible", filtersVisible);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem filterItem = menu.findItem(R.id.action_filter_list);
        // The icon follows filtersVisible, and invalidateOptionsMenu in onCreate reruns this
        // method after a restored height is applied.
        if (filtersVisible) {
            filterItem.setIcon(R.drawable.ic_clear_24dp);
        } else {
            filterItem.setIcon(R.drawable.ic_filter_list_24dp);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a return from the system settings with storage now granted, and pagerReady stops
        // the pages from being built twice.
        if (permissionHelper.hasAudioPermission()) {
            noStorageLayout.setVisibility(View.GONE);
            if (!pagerReady) {
                initPages();
            }
        }
    }

    private void onOpenDocumentResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                handleIntentUris(intent);
            }
        }
    }

    private void handleIntentUris(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData and a single one as getData. Only the first URI
        // is opened: with three clip items, only item 0 reaches openPickedUri.
        if (intent.getClipData() != null) {
            ClipData clipData = intent.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (intent.getData() != null) {
            uris.add(intent.getData());
        }
        if (!uris.isEmpty()) openPickedUri(uris.get(0));
    }

    private void openPickedUri(Uri uri) {
        loadAudioFromUri(uri, this::onPickedFileResult);
    }

    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Multiple selection is turned off, and only openable audio documents are offered.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        try {
            openDocumentLauncher.launch(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    public void openEditor(String songPath, String artistName) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(songPath));
            intent.putExtra("artist", artistName);
            // The editor class name is built from this app's package name. The song path travels
            // as the intent data and the artist as an extra.
            intent.setClassName(getPackageName(), getPackageName() + ".EditorActivity");
            startActivity(intent);
        } catch (Exception e) {
            showGenericError();
        }
    }

    @Override
    public void onBackPressed() {
        // The order is: an open search collapses first. Then, on page 0, open filters close; with
        // nothing open, the exit confirmation appears. On any later page, the pager moves one page
        // back.
        if (viewPager != null) {
            if (isSearchVisible()) {
                collapseSearch();
            } else if (viewPager.getCurrentItem() == 0) {
                if (filtersVisible) {
                    hideFilters();
                } else {
                    showExitConfirm();
                }
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        } else {
            showExitConfirm();
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when it creates a page's fragment. A fragment
     * restored by the fragment manager skips it, which is why takePageAsTrackList also looks
     * fragments up by tag.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                // Only a newly created page 0 becomes trackListFragment here, while later pages
                // are reached through the page listener.
                trackListFragment = AudioListFragment.newInstance(position);
                return trackListFragment;
            } else if (position == 1) {
                return AudioListFragment.newInstance(position);
            } else {
                return AudioListFragment.newInstance(position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 gets the cuts title.
            if (position == 0) {
                return getString(R.string.all_audios);
            } else {
                return getString(R.string.my_cuts);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public void openCut(AudioFileInfo cutInfo) {
        Uri cutUri = cutInfo.toMediaStoreUri();
        // cutInfo is captured in the lambda so that onCutOpened can pass the cut's artist to the
        // editor.
        loadAudioFromUri(cutUri, (path, success) -> onCutOpened(cutInfo, path, success));
    }

    void initConsent() {
        try {
            // Any exception from setting up consent is swallowed so that the rest of onCreate
            // still runs.
            new ConsentManager(this);
        } catch (Exception ignored) {}
    }

    boolean pagerReady = false;

    private void setupViewPager() {
        // Keeps trackListFragment pointing at the selected page's fragment.
        class PageChangeListener implements ViewPager.OnPageChangeListener {
            @Override
            public void onPageSelected(int position) {
                takePageAsTrackList(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {//Empty
            }

            @Override
            public void onPageScrollStateChanged(int state) {//Empty
            }
        }
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    private void initPages() {
        // The flag is set first, so a later onResume skips this method even if setup throws.
        pagerReady = true;
        setupViewPager();
        // Page 0's fragment, when it is already there (restored), is taken as the track list.
        takePageAsTrackList(0);
    }

    /**
     * The page's fragment is found by the tag that the pager adapter gives it, since other
     * fragments, such as dialogs, share the manager's list. Without it, the previous
     * trackListFragment is kept.
     */
    private void takePageAsTrackList(int position) {
        Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
        // When no fragment has that tag yet, as on a first launch, trackListFragment is left for
        // getItem to set.
        if (page != null) trackListFragment = (BaseFragment) page;
    }

    private void showRecordFragment() {
        DialogFragment recordFragment = new RecordDialog();
        recordFragment.setCancelable(true);
        recordFragment.show(getSupportFragmentManager(), "mRecordFragment");
    }

    private void loadNativeAd() {
        // The ad unit ID comes from a string resource. The loaded ad is kept in the public
        // nativeAd field, and onCreate skips loading when one is already there.
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.admob_native_ad));
        builder.forNativeAd(this::setNativeAd)
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    private void setNativeAd(NativeAd nativeAdVal) {
        nativeAd = nativeAdVal;
    }

    @Override
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in optionsMenu, and three of its items are always hidden on this
        // screen.
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_action_bar, menu);

        menu.findItem(R.id.action_help).setVisible(false);
        menu.findItem(R.id.action_my_cuts).setVisible(false);
        menu.findItem(R.id.action_back).setVisible(false);
        return true;
    }

    /**
     * Kept in a field so that onCreate can give the same listener back to an exit dialog restored
     * with the activity. Confirming finishes the activity, and cancelling does nothing.
     */
    private final AdConfirmDialog.ConfirmListener exitListener = new AdConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            finish();
        }

        @Override
        public void onCancel() {//Empty
        }
    };

    private void showExitConfirm() {
        AdConfirmDialog dialog = new AdConfirmDialog();
        // The texts and listener are set on the dialog's fields before show.
        dialog.messageText = getString(R.string.quit_app);
        dialog.okText = getString(R.string.yes);
        dialog.cancelText = getString(R.string.no);
        dialog.listener = exitListener;
        dialog.show(getSupportFragmentManager(), "ConfirmExitWithAd");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // An empty result means that no audio permission is missing, and each menu action below
        // goes ahead only in that case.
        String missing = AudioFileUtils.getMissingAudioPermission(getApplicationContext());

        if (id == R.id.action_filter_list) {
            if (missing.isEmpty()) {
                // The toggle reads the measured height: a height of 0 counts as collapsed and
                // opens the panel, and any other height closes it.
                if (filtersLayout.getHeight() == 0)
                    showFilters();
                else
                    hideFilters();
            } else {
                // The callback is null, so granting the permission doesn't open the filters by
                // itself.
                permissionHelper.requestPermission(missing, AudioFileUtils.getStorageRationale(this), null);
            }
            return true;
        } else if (id == R.id.action_search) {
            if (missing.isEmpty()) {
                showSearch();
            } else {
                permissionHelper.requestPermission(missing, AudioFileUtils.getStorageRationale(this), null);
            }
            return true;
        } else if (id == R.id.action_privacy) {
            // Privacy has no return of its own and goes on to the superclass call.
            openUrl("http://www.app-vendor.example/policies/audio_trimmer.php?hl=" + getLocale(this).getLanguage());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps songs as a one-entry list. The same path as entry 0 changes nothing. With [a] and the
     * path b, the list becomes [b] and a is released. With an empty list, b is added and nothing
     * is released. songs must already exist, as onCreate creates it.
     */
    public void setPendingSong(String path) {
        String prevPath = null;
        boolean listHasSongs = songs.size() > 0;
        if (listHasSongs) {
            prevPath = songs.get(0).path;
            if (prevPath.equals(path)) return;
        }
        songs.clear();
        songs.add(new PlaylistItem(path));
        // The old path is released only after the new entry is in place.
        if (listHasSongs) JNI.releaseResource(prevPath);
    }

    private void onGoToSettingsClick(View view) {
        openAppSettings();
    }

    private void onOpenSafClick(View view) {
        // Once the missing permission is granted, onStoragePermissionResult opens the picker.
        String permission = AudioFileUtils.getMissingAudioPermission(this);
        if (permission.isEmpty()) {
            openFilePicker();
        } else {
            permissionHelper.requestPermission(permission,
                    AudioFileUtils.getStorageRationale(this),
                    this::onStoragePermissionResult);
        }
    }

    private void onCloseFiltersClick(View view) {
        hideFilters();
    }

    private void onMicClick(View view) {
        // Storage is checked before recording, so one tap asks for at most one permission. The
        // record dialog opens only when both are held.
        String missing = AudioFileUtils.getMissingAudioPermission(this);
        if (!missing.isEmpty()) {
            permissionHelper.requestPermission(missing, AudioFileUtils.getStorageRationale(this), null);
        } else if (!hasRecordPermission()) {
            permissionHelper.requestPermission(Manifest.permission.RECORD_AUDIO,
                    getString(R.string.record_rationale_permission),
                    this::onRecordPermissionResult);
        } else {
            showRecordFragment();
        }
    }

    private void onStoragePermissionResult(String permission, boolean granted) {
        if (granted) {
            openFilePicker();
        }
    }

    private void onCutOpened(AudioFileInfo cutInfo, String path, boolean success) {
        // A cancelled import gives no path and needs no message; a failed one shows the error.
        if (path != null) openEditor(path, cutInfo.artist);
        else if (!AudioImporter.cancelled) showGenericError();
    }

    private void onRecordPermissionResult(String permission, boolean granted) {
        if (granted) {
            showRecordFragment();
        } else {
            // After a refusal, the dialog explains how to grant recording by hand.
            showPermissionDialog(getString(R.string.record_rationale_permission), getString(R.string.tap_record_permission));
        }
    }

    private void onPickedFileResult(String path, boolean success) {
        // A null path means that the load failed. A picked file is made the pending song before
        // the editor opens.
        if (path != null) {
            setPendingSong(path);
            openEditor(path, null);
        } else {
            showGenericError();
        }
    }

    /**
     * Callback of the storage request made in onCreate. A grant hides the no-permission panel and
     * builds the pages, and a refusal shows the panel.
     */
    private void onStorageAccessChanged(String permission, boolean granted) {
        if (granted) {
            noStorageLayout.setVisibility(View.GONE);
            initPages();
        } else {
            noStorageLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // An exit confirmation restored with the activity, as after a rotation, gets back the
        // listener that it can't save.
        AdConfirmDialog exitDialog = (AdConfirmDialog) getSupportFragmentManager().findFragmentByTag("ConfirmExitWithAd");
        // The tag matches the one used in showExitConfirm.
        if (exitDialog != null) exitDialog.listener = exitListener;

        // Created before anything checks permissions, since this method and onResume both use it.
        permissionHelper = new PermissionManager(this);
        noStorageLayout = findViewById(R.id.lay_no_storage_permission);
        // Without permission, the panel's texts and settings button are filled in, and the panel
        // is not hidden.
        if (!permissionHelper.hasAudioPermission()) {
            Button btGoToSettings = findViewById(R.id.btn_go_to_settings);
            TextView tvThirdStep = findViewById(R.id.tv_third_point);
            TextView tvPermTitle = findViewById(R.id.tv_perm_title);
            tvThirdStep.setText(AudioFileUtils.getTapStoragePermissionMessage(this));
            tvPermTitle.setText(AudioFileUtils.getStorageRationale(this));
            btGoToSettings.setOnClickListener(this::onGoToSettingsClick);
        } else {
            noStorageLayout.setVisibility(View.GONE);
        }

        // Activity result launchers have to be registered before the activity is started, which is
        // why this is done in onCreate.
        openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onOpenDocumentResult(result));

        setupLoadingScreen();

        // setPendingSong relies on this list existing.
        songs = new ArrayList<>();

        // The preference defaults to true when it has never been stored.
        shouldShowTutorial = AudioFileUtils.getBooleanPref(this, "st", true);
        findViewById(R.id.close_filters).setOnClickListener(this::onCloseFiltersClick);
        filtersLayout = findViewById(R.id.lay_filters);
        bindFilterCheckBoxes();

        new AppRater(this).maybePrompt();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupSearchToolbar();

        // With this behaviour only the current page's fragment reaches RESUMED, and the other
        // pages stop at STARTED.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        String missing = AudioFileUtils.getMissingAudioPermission(this);
        // With nothing missing, the pages are built at once. Otherwise they wait for
        // onStorageAccessChanged.
        if (missing.isEmpty()) {
            initPages();
        } else {
            permissionHelper.requestPermission(missing,
                    AudioFileUtils.getStorageRationale(this),
                    this::onStorageAccessChanged);
        }

        if (searchVisible) searchToolbar.setVisibility(View.VISIBLE);

        // The banner stays hidden while the tutorial is to be shown.
        if (shouldShowTutorial) setBannerVisible(false);

        // A negative filtersHeight means that no height is to be applied. Otherwise, the height is
        // set directly on the layout params and the menu is rebuilt so that its icon matches.
        if (filtersHeight >= 0) {
            filtersLayout.getLayoutParams().height = filtersHeight;
            invalidateOptionsMenu();
        }

        FloatingActionButton fabMic = findViewById(R.id.fab_mic);
        FloatingActionButton fabOpenSaf = findViewById(R.id.fab_open_saf);
        fabMic.setOnClickListener(this::onMicClick);
        fabOpenSaf.setOnClickListener(this::onOpenSafClick);

        if (hasCreatedAudioUri()) {
            openEmptyEditor();
        }
        setupAdBanner();

        // An ad that is already held is not requested again.
        if (nativeAd == null) loadNativeAd();

        initConsent();
    }

    private void openEmptyEditor() {
        try {
            // The editor is started with no data URI and an empty artist.
            Intent intent = new Intent(Intent.ACTION_SEND, null);
            intent.setClassName(getPackageName(), getPackageName() + ".EditorActivity");
            intent.putExtra("artist", "");
            startActivity(intent);
        } catch (Exception e) {
            showGenericError();
        }
    }
}
