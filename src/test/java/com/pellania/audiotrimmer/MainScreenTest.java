/*
 * Drives MainActivity through Robolectric as a launcher starts it and checks the main screen: the
 * storage-permission screen, the two pages of tracks with their order and type icons, search, the
 * filters panel, the exit dialog, the rating prompt, the first-run tutorial and the ads. Each test
 * runs Host.setUp first and may write audio files and index them with fill. It then starts the
 * activity with start and reads its views, with assertRows waiting until a list settles. Menu
 * items are invoked through onOptionsItemSelected, and the main looper is advanced by hand after
 * each step.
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
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.pellania.audiotrimmer.host.MediaStoreProvider;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs, each run from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    /**
     * Folder of device audio indexed into MediaStore; files in its Ringtones, Alarms and
     * Notifications subfolders show with those types, the rest as music.
     */
    private File media;

    @Before
    public void setUp() {
        app = Host.setUp();
        RuntimeEnvironment.setQualifiers("+h1000dp"); // room for every row of the lists
        media = new File(app.getCacheDir(), "media");
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the extra 100 ms of
     * looper time runs work the activity posted while starting.
     */
    private ActivityController<MainActivity> start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle(100);
        return c;
    }

    /** Music, ringtone, alarm and notification in MediaStore, and one file of the app's own. */
    private void fill() throws IOException {
        Host.wav(media, "delta.wav", 0.2, 1, 8000);
        Host.wav(new File(media, "Ringtones"), "Bravo.wav", 0.2, 1, 8000);
        Host.wav(new File(media, "Alarms"), "alpha.wav", 0.2, 1, 8000);
        Host.wav(new File(media, "Notifications"), "Echo.wav", 0.2, 1, 8000);
        // Indexes the four files above. charlie is written afterwards into the app's own audio
        // folder, so it is not among the rows this fill adds.
        MediaStoreProvider.fill(app, media);
        Host.wav(AudioFileUtils.getAudiosDir(app), "charlie.wav", 0.2, 1, 8000);
    }

    /**
     * Sorted by title ignoring case; plain String order would put Bravo and Echo before alpha.
     */
    private static final List<String> ALL = Arrays.asList("alpha alarm", "Bravo ringtone", "charlie music",
            "delta music", "Echo notification");

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Finds the page fragment by the tag a FragmentPagerAdapter gives it, built from the pager's
     * id and the page index.
     */
    private static RecyclerView list(MainActivity a, int page) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + page);
        return f.getView().findViewById(R.id.list_audios);
    }

    private static final String[] TYPES = {"music", "ringtone", "alarm", "notification"};
    private static final int[] ICONS = {R.drawable.type_music_24dp, R.drawable.type_ringtone_24dp,
            R.drawable.type_alarm_24dp, R.drawable.type_notification_24dp};
    private static final int[] TINTS = {R.color.type_bkgnd_music, R.color.type_bkgnd_ringtone, R.color.type_bkgnd_alarm,
            R.color.type_bkgnd_notification};

    /** The rows on screen, as "title type", the type read from the row's icon and its tint. */
    private List<String> rows(MainActivity a, int page) {
        RecyclerView rv = list(a, page);
        String[] out = new String[rv.getAdapter().getItemCount()];
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
            ImageView icon = h.itemView.findViewById(R.id.row_icon);
            int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
            int tint = ImageViewCompat.getImageTintList(icon).getDefaultColor();
            String type = "?";
            for (int t = 0; t < 4; t++) {
                if (res == ICONS[t] && tint == ContextCompat.getColor(app, TINTS[t])) type = TYPES[t];
            }
            out[h.getBindingAdapterPosition()] = ((TextView) h.itemView.findViewById(R.id.row_title)).getText() + " " + type;
        }
        return Arrays.asList(out);
    }

    /**
     * The wait's timeout is swallowed, so the final assertEquals fails showing both lists instead
     * of a bare timeout.
     */
    private void assertRows(MainActivity a, int page, List<String> want) {
        try {
            Host.waitFor(() -> rows(a, page).equals(want));
        } catch (AssertionError e) {
            // the comparison below tells what differs
        }
        assertEquals(want, rows(a, page));
    }

    /**
     * Calls the handler directly with the toolbar's item rather than tapping it, then runs 100 ms
     * of posted work.
     */
    private static void menu(MainActivity a, int id) {
        Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        a.onOptionsItemSelected(m.findItem(id));
        idle(100);
    }

    /**
     * Reads the height layout parameter after 400 ms of looper time, so height changes the panel
     * posts have run; 0 means closed.
     */
    private static int filtersHeight(MainActivity a) {
        idle(400);
        return a.findViewById(R.id.lay_filters).getLayoutParams().height;
    }

    @Test
    public void startWithoutPermissionThenGranted() {
        // Only the audio permission is taken away; the title checked below is the rationale text
        // for that permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        assertNotNull(a.getSupportActionBar());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_mic).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_open_saf).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_no_storage_permission).getVisibility());
        assertEquals(app.getString(R.string.storage_rationale_permission_33),
                ((TextView) a.findViewById(R.id.tv_perm_title)).getText().toString());

        // The settings button opens this app's details page, named by a package: URI.
        a.findViewById(R.id.btn_go_to_settings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The user grants the access in the settings and comes back: the pages show.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Pausing and resuming is how the test models the return from settings; the resume must
        // notice the new grant and replace the permission layout with the pager.
        c.pause().resume();
        idle(100);
        assertEquals(View.GONE, a.findViewById(R.id.lay_no_storage_permission).getVisibility());
        ViewPager pager = a.findViewById(R.id.container);
        // The tab strip is the pager's first child and holds one TextView per visible tab title.
        PagerTabStrip strip = (PagerTabStrip) pager.getChildAt(0);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) tabs.add(((TextView) strip.getChildAt(i)).getText().toString());
        assertTrue(tabs.toString(), tabs.contains("All audios") && tabs.contains("My cuts"));
        assertNotNull(list(a, 0));
    }

    @Test
    public void listsDeviceAudioAndAppFilesSortedWithTypeIcons() throws IOException {
        // MediaStore rows and the app's own file share one list, checked here with their types and
        // sort order.
        fill();
        assertRows(start().get(), 0, ALL);
    }

    @Test
    public void myCutsListsOnlyTheAppsOwnExports() throws IOException {
        fill();
        // Four routes into the second page. charlie comes from fill. foxtrot is inserted with a
        // relative path under Ringtones in the app's folder name, and shows as a ringtone. golf is
        // scanned from that folder beside the media one, and hotel is tagged through its TRACK
        // column. The device tracks from fill are left out.
        ContentValues v = new ContentValues();
        v.put(Media.DISPLAY_NAME, "foxtrot.wav");
        v.put(Media.RELATIVE_PATH, "Ringtones/Audio Trimmer/");
        app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        Host.wav(new File(media.getParentFile(), "Audio Trimmer"), "golf.wav", 0.2, 1, 8000);
        MediaStoreProvider.fill(app, new File(media.getParentFile(), "Audio Trimmer"));
        v = new ContentValues();
        v.put(Media.DATA, Host.wav(media.getParentFile(), "hotel.wav", 0.2, 1, 8000).getAbsolutePath());
        v.put(Media.TRACK, "AudioTrimmer");
        app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);

        MainActivity a = start().get();
        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(1);
        assertRows(a, 1, Arrays.asList("charlie music", "foxtrot ringtone", "golf music", "hotel music"));
    }

    @Test
    public void searchesByTitleArtistAndAlbum() throws IOException {
        fill();
        ContentValues v = new ContentValues();
        // india has only an artist set, so "zed" can match it only through that column.
        v.put(Media.DATA, Host.wav(media, "india.wav", 0.2, 1, 8000).getAbsolutePath());
        v.put(Media.ARTIST, "Zed Band");
        app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        MainActivity a = start().get();

        // The 600 ms gives the search toolbar time to become visible before it is checked.
        menu(a, R.id.action_search);
        idle(600);
        Toolbar bar = a.findViewById(R.id.search_toolbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.action_filter_search).getActionView();
        // Matching ignores case and finds text inside words: "rav" finds Bravo.
        search.setQuery("rav", false);
        assertRows(a, 0, Arrays.asList("Bravo ringtone"));
        search.setQuery("zed", false);
        assertRows(a, 0, Arrays.asList("india music"));
        // "alarms" is in no title, yet finds alpha, the only file from the Alarms folder.
        search.setQuery("alarms", false);
        assertRows(a, 0, Arrays.asList("alpha alarm"));
    }

    @Test
    public void filtersPanelOpensFiltersAndCloses() throws IOException {
        fill();
        MainActivity a = start().get();
        assertRows(a, 0, ALL);
        assertEquals(0, filtersHeight(a));

        menu(a, R.id.action_filter_list);
        assertTrue(filtersHeight(a) > 0);
        View close = a.findViewById(R.id.close_filters);
        assertTrue(close.isShown() && close.getWidth() > 0 && close.getHeight() > 0);
        // Unchecking music hides charlie and delta, the two music rows.
        a.findViewById(R.id.filter_music).performClick();
        assertRows(a, 0, Arrays.asList("alpha alarm", "Bravo ringtone", "Echo notification"));

        // Closing resets the filters, so every row returns.
        a.findViewById(R.id.close_filters).performClick();
        assertEquals(0, filtersHeight(a));
        assertRows(a, 0, ALL);

        // Reopened after the close checked every box again, the next choice applies at once.
        menu(a, R.id.action_filter_list);
        assertTrue(filtersHeight(a) > 0);
        a.findViewById(R.id.filter_ringtone).performClick();
        assertRows(a, 0, Arrays.asList("alpha alarm", "charlie music", "delta music", "Echo notification"));
        // Back with the panel open closes the panel instead of opening the exit dialog.
        a.onBackPressed();
        assertEquals(0, filtersHeight(a));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ConfirmExitWithAd"));
    }

    @Test
    public void privacyLinkOpensThePolicy() {
        MainActivity a = start().get();
        // The privacy item starts a VIEW intent for the policy page rather than showing it inside
        // the app.
        menu(a, R.id.action_privacy);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://www.app-vendor.example/policies/audio_trimmer.php?hl=en", i.getDataString());
    }

    /**
     * Presses back, then checks the exit dialog's message and that its ad card holds a native ad
     * view with the headline "Ad". Returns the dialog's root view.
     */
    private static View exitDialog(MainActivity a) {
        a.onBackPressed();
        idle(100);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ConfirmExitWithAd");
        View v = d.getView();
        assertEquals(a.getString(R.string.quit_app), ((TextView) v.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.native_ad_card).getVisibility());
        NativeAdView ad = (NativeAdView) ((ViewGroup) v.findViewById(R.id.native_ad_placeholder)).getChildAt(0);
        assertEquals("Ad", ((TextView) ad.getHeadlineView()).getText().toString());
        return v;
    }

    @Test
    public void backAsksBeforeQuittingWithAnAdCard() {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        View v = exitDialog(a);
        assertEquals("No", ((TextView) v.findViewById(R.id.cancel)).getText().toString());
        v.findViewById(R.id.cancel).performClick();
        idle(100);
        assertFalse(a.isFinishing());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ConfirmExitWithAd"));

        // Recreated with the activity, as on a rotation, it keeps its texts and its buttons answer.
        exitDialog(a);
        // Recreation yields a new activity instance, so the controller is read again and the
        // restored dialog is found by its tag.
        c.recreate();
        idle(100);
        a = c.get();
        v = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ConfirmExitWithAd")).requireView();
        assertEquals(a.getString(R.string.quit_app), ((TextView) v.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.cancel).getVisibility());
        assertEquals("No", ((TextView) v.findViewById(R.id.cancel)).getText().toString());
        v.findViewById(R.id.cancel).performClick();
        idle(100);
        assertFalse(a.isFinishing());

        v = exitDialog(a);
        assertEquals("Yes", ((TextView) v.findViewById(R.id.ok)).getText().toString());
        // Yes finishes the activity at once, with no further looper time.
        v.findViewById(R.id.ok).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void ratePromptAfterAWeekOpensTheStore() {
        SharedPreferences rater = app.getSharedPreferences("AppRater", 0);
        // 86400000 ms is one day, so the first launch is dated eight days back.
        rater.edit().putLong("firstTimeStamp", System.currentTimeMillis() - 8 * 86400000L).commit();
        start();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), i.getDataString());
        assertFalse(rater.getBoolean("showRater", true));
    }

    @Test
    public void firstRunTutorialShowsUntilUnderstood() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Setting "st" true brings the tutorial back, undoing what Host.setUp wrote.
        prefs.edit().putBoolean("st", true).commit();
        MainActivity a = start().get();
        View tutorial = a.findViewById(R.id.tutorial_container);
        assertNotNull(tutorial);
        // While the tutorial shows, the mic button and the banner are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.fab_mic).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ad_banner_container).getVisibility());

        // Understood removes the tutorial view itself, not just hides it, and stores "st" false.
        tutorial.findViewById(R.id.tutorial_understood).performClick();
        idle(300);
        assertNull(a.findViewById(R.id.tutorial_container));
        assertFalse(prefs.getBoolean("st", true));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_mic).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_banner_container).getVisibility());
    }

    @Test
    public void startsWithBannerAndNativeAd() {
        MainActivity a = start().get();
        // Extra looper time for the banner; the checks below expect it fully opaque and with a
        // height.
        idle(300);
        LinearLayout banner = a.findViewById(R.id.ad_banner_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1f, banner.getAlpha(), 0.01);
        assertTrue(banner.getLayoutParams().height > 0);
        ViewGroup adView = (ViewGroup) banner.getChildAt(0);
        // The ad view's first child is a TextView reading "Ad".
        assertEquals("Ad", ((TextView) adView.getChildAt(0)).getText().toString());
        assertNotNull(a.nativeAd);
    }

    @Test
    public void filterChoiceSurvivesRecreation() throws IOException {
        fill();
        ActivityController<MainActivity> c = start();
        menu(c.get(), R.id.action_filter_list);
        c.get().findViewById(R.id.filter_music).performClick();
        List<String> noMusic = Arrays.asList("alpha alarm", "Bravo ringtone", "Echo notification");
        assertRows(c.get(), 0, noMusic);
        // The unchecked music box must be restored with the activity, and the list filtered by it
        // again.
        c.recreate();
        idle(100);
        assertFalse(((CheckBox) c.get().findViewById(R.id.filter_music)).isChecked());
        assertRows(c.get(), 0, noMusic);
    }

    @Test
    public void emptyPickerResultOpensNothing() {
        MainActivity a = start().get();
        a.findViewById(R.id.fab_open_saf).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // RESULT_OK with an intent that carries no data must start no activity.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent());
        idle(100);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
