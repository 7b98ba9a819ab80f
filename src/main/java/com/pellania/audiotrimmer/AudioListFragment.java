/*
 * Shows a searchable, type-filtered list of audio files supplied by SongsViewModel and routes each
 * track's actions to the hosting MyBaseActivity. onViewCreated stores the activity, builds the
 * RecyclerView and adapter, then starts observing the view model. Each emitted list goes to the
 * adapter and updates the empty-state message. A tap opens the cutter in MainActivity or plays the
 * track elsewhere, while the item menu opens an options dialog whose index selects an action. On
 * first run a tutorial overlay covers the screen, hiding the floating buttons and the banner until
 * it is dismissed.
 */
package com.pellania.audiotrimmer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.dialog.OptionsDialog;
import app.dialog.PropertiesDialog;
import app.dialog.RenameDialog;

public class AudioListFragment extends BaseFragment {

    /**
     * Set by the scroll listener and read by onRefresh; true in any state other than idle,
     * including settling after a fling.
     */
    private boolean isScrolling = false;
    private SongListAdapter audioAdapter;

    private RecyclerView listRecycler;
    private View rootView;
    private MyBaseActivity activity;
    /**
     * Stays null until observeAudioList runs, and stays null if onViewCreated found no activity,
     * so onFiltersChanged and isBackAllowed check it first.
     */
    private SongsViewModel viewModel = null;

    /**
     * Must run after setupRecyclerView because onAudiosLoaded submits to audioAdapter; the loading
     * screen shown here is hidden by onAudiosLoaded.
     */
    private void observeAudioList(){
        this.activity.showLoading();

        Bundle args = getArguments();
        // The section comes from newInstance, and 0 is used when no arguments were set; only
        // section 1 restricts the list to the app's own files.
        int section = (args != null) ? args.getInt("section_number") : 0;

        // Scoped to this fragment, so the same view model survives a recreated view, while
        // observing with the view lifecycle owner drops the observer when the view is destroyed.
        viewModel = new ViewModelProvider(this).get(SongsViewModel.class);
        viewModel.showOnlyAppFiles = (section == 1);
        viewModel.setTypeFilters(this.activity.selectedFilters);
        viewModel.getSongs().observe(getViewLifecycleOwner(), songs -> onAudiosLoaded(songs));
    }

    private void setFabsVisible(boolean visible){
        if (visible) {
            this.activity.findViewById(R.id.fab_mic).setVisibility(View.VISIBLE);
            this.activity.findViewById(R.id.fab_open_saf).setVisibility(View.VISIBLE);
        }else{
            this.activity.findViewById(R.id.fab_mic).setVisibility(View.GONE);
            this.activity.findViewById(R.id.fab_open_saf).setVisibility(View.GONE);
        }
    }
    /**
     * The dialog's option listener passes an index that performAction maps to an action; rename
     * and delete are hidden for tracks that are not external.
     */
    private void showOptionsDialog(AudioFileInfo track){

        OptionsDialog dialog = new OptionsDialog();
        dialog.title = track.title;
        dialog.category = AudioFileUtils.getTrackTypeName(track);

        if (!track.isExternal) {
            dialog.hideRenameOption = true;
            dialog.hideDeleteOption = true;
        }

        dialog.setOptionListener(option -> onOptionSelected(track, option));

        this.activity.showDialogFragment(dialog, "optionsDialog");

    }

    private void showPropertiesDialog(AudioFileInfo audio){
        PropertiesDialog dialog = new PropertiesDialog();

        dialog.name = audio.title;
        dialog.location = audio.filePath;
        dialog.category = AudioFileUtils.getTrackTypeName(audio);
        dialog.fileSize = AudioFileUtils.formatFileSize(audio.sizeBytes);
        dialog.modifiedTime = AudioFileUtils.formatDateTime(audio.dateModified);
        this.activity.showDialogFragment(dialog, "propertiesDialog");
    }

    private void showRenameDialog(AudioFileInfo track){

        RenameDialog dialog = new RenameDialog();
        dialog.setCancelable(true);
        dialog.setName(track.title);
        dialog.setConfirmLabel(this.getString(R.string.rename));
        dialog.setExtension(AudioFileUtils.getExtension(track.filePath));
        dialog.setListener((name, extension) -> onRenameConfirmed(track, name, extension));
        this.activity.showDialogFragment(dialog, "AudioName");

    }

    /**
     * Removing any existing overlay first keeps repeated onResume calls from stacking several
     * tutorials in main_content.
     */
    private void showTutorial() {
        removeTutorialView(R.id.tutorial_container);

        setFabsVisible(false);

        ConstraintLayout main_content = this.activity.findViewById(R.id.main_content);

        this.activity.getLayoutInflater().inflate(R.layout.tutorial, main_content);
        LinearLayout tutorial_container = main_content.findViewById(R.id.tutorial_container);

        View.OnClickListener listener = v -> onTutorialClick(v);
        tutorial_container.findViewById(R.id.tutorial_play).setOnClickListener(listener);
        tutorial_container.findViewById(R.id.tutorial_understood).setOnClickListener(listener);

        // Fades the overlay from fully transparent to opaque over 100 ms, then raises it above the
        // list and the other children of main_content.
        Animation animation = new AlphaAnimation(0,1);
        animation.setInterpolator( new DecelerateInterpolator(1.5f));
        animation.setDuration(100);
        tutorial_container.startAnimation(animation);
        tutorial_container.bringToFront();


    }

    /**
     * Picks one of six messages: with an empty search it names either trimmed audios (section 1)
     * or all audios, otherwise it names the search text; in each case the filters_disabled text is
     * added only when a filter is off, and an empty string fills that slot when none is.
     */
    private void updateEmptyView(ArrayList<AudioFileInfo> items){
        TextView no_files = rootView.findViewById(R.id.no_audios);
        if (items.size() == 0) {

            if (this.viewModel.searchText.length()==0) {
                if (this.viewModel.showOnlyAppFiles) {
                    if (hasActiveFilters())
                        no_files.setText(this.getString(R.string.no_trimmed_audios,this.getString(R.string.filters_disabled)));
                    else
                        no_files.setText(this.getString(R.string.no_trimmed_audios,""));
                }
                else {

                    if (hasActiveFilters())
                        no_files.setText(this.getString(R.string.no_audios,this.getString(R.string.filters_disabled)));
                    else
                        no_files.setText(this.getString(R.string.no_audios, ""));
                }
            } else {
                if (hasActiveFilters())
                    no_files.setText(this.getString(R.string.no_results,this.viewModel.searchText,this.getString(R.string.filters_disabled)));
                else
                    no_files.setText(this.getString(R.string.no_results,this.viewModel.searchText,""));
            }
            no_files.setVisibility(View.VISIBLE);
        } else {
            no_files.setVisibility(View.GONE);
        }
    }

    /**
     * A filter counts as active when its flag is false, so {true, false, true} returns true and an
     * all-true or empty array returns false.
     */
    private boolean hasActiveFilters(){
        boolean[] filters = this.viewModel.getTypeFilters();
        for (int i=0;i<filters.length;++i)
            if (!filters[i]) return true;

        return false;
    }

    /**
     * Called by the LiveData observer on each new list; the empty view is refreshed after the list
     * has been submitted.
     */
    private void onAudiosLoaded(ArrayList<AudioFileInfo> items){
        this.audioAdapter.submitList(items);
        this.activity.hideLoadingScreen();
        updateEmptyView(items);
    }

    /**
     * The play button opens a fixed external link through the activity, and the understood button
     * closes the overlay and restores the banner.
     */
    private void onTutorialClick(View v){

        int id = v.getId();
        if (id == R.id.tutorial_play) {
            activity.openUrl("https://www.youtube.com/watch?v=BbMelm5jZzc");
        } else if (id == R.id.tutorial_understood) {

            dismissTutorial();

            if (activity.adContainer!=null) activity.fadeInView(activity.adContainer, activity.bannerHeight);

            // Clears the flag that onResume set when it hid the banner for the tutorial.
            activity.bannerRemoved = false;

        }
    }

    private void dismissTutorial(){
        removeTutorialView(R.id.tutorial_container);

        activity.shouldShowTutorial = false;

        // Persists the cleared flag under the "st" key so the tutorial is not shown again on a
        // later start.
        AudioFileUtils.setBooleanPref(activity, "st", activity.shouldShowTutorial);

        setFabsVisible(true);
        activity.setBannerVisible(true);
    }

    private void onOptionSelected(AudioFileInfo track, int option){
        performAction(option, track);
    }

    private void onRenameConfirmed(AudioFileInfo track, String name, String extension){
        this.activity.renameWithPermission(name, track);
    }

    /**
     * Index mapping: 0 play, 1 rename, 2 share, 3 properties, 4 ringtone or notification, 5
     * contacts, 6 delete; any other value does nothing.
     */
    private void performAction(int option, AudioFileInfo track){
        switch (option){
            case 0:
                this.activity.playTrack(track, true);
                break;
            case 1:
                this.showRenameDialog(track);
                break;
            case 2:
                this.activity.shareTrackSafely(track);
                break;
            case 3:
                this.showPropertiesDialog(track);
                break;
            case 4:
                // The ringtone action runs only once the write-settings permission is granted;
                // otherwise it just requests it, and the user has to pick the option again.
                if (!this.activity.canWriteSettings()) this.activity.requestWriteSettings();
                else this.activity.setAsRingtoneOrNotification(track);
                break;
            case 5:
                this.activity.openContactsFor(track.toMediaStoreUri());
                break;
            case 6:
                this.activity.confirmDeleteTrack(track);
                break;

        }
    }
    private void removeTutorialView(int viewId){
        ConstraintLayout main_content = this.activity.findViewById(R.id.main_content);
        main_content.removeView( main_content.findViewById(viewId));
    }

    private void setupRecyclerView()
    {
        this.listRecycler = this.rootView.findViewById(R.id.list_audios);
        this.listRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        // Declares that item changes do not resize the RecyclerView itself, which saves layout
        // passes.
        this.listRecycler.setHasFixedSize(true);

        LinearLayoutManager maLayoutManager = new LinearLayoutManager(this.getContext());
        this.listRecycler.setLayoutManager(maLayoutManager);

        audioAdapter = new SongListAdapter(listRecycler);
        audioAdapter.setListener(new SongListAdapter.SongActionListener() {
            @Override
            public void onSongMenu(AudioFileInfo song) {
                showOptionsDialog(song);
            }
            @Override
            public void onSongClick(AudioFileInfo song){

                // In MainActivity a tap opens the cutter for the song; other hosts, such as
                // EditorActivity, play it instead.
                if (activity instanceof MainActivity)
                    ((MainActivity)activity).openCut(song);
                else
                    activity.playTrack(song, true);

            }
        });

        this.listRecycler.setAdapter(audioAdapter);

    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fr_list_of_audios_page, container, false);
    }

    /**
     * The text is trimmed before comparing, so "  rock " after "rock" shows no loading screen, but
     * the view model still receives the value.
     */
    @Override
    void onSearchTextChanged(String title) {

        title = title.trim();

        if (!viewModel.searchText.equals(title))
            activity.showLoading();

        viewModel.setSearchText(title);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The banner is hidden and bannerRemoved is set before the overlay appears; the tutorial's
        // understood button resets both.
        if (this.activity.shouldShowTutorial) {

            this.activity.bannerRemoved = true;
            this.activity.hideBanner();
            showTutorial();
        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the activity's current type filters, not the view model's copy.
        outState.putBooleanArray("selectedFilters", activity.selectedFilters);

    }



    /**
     * Back is handled here only while a search is active, i.e. the view model holds a non-empty
     * search text.
     */
    @Override
    boolean isBackAllowed() {
        return this.viewModel!=null && viewModel.searchText.length()>0;
    }

    @Override
    public void onCancelRequested() {

        // Only EditorActivity supports returning to the back fragment; other hosts ignore the
        // request.
        if (activity instanceof EditorActivity)
            ((EditorActivity) this.activity).popBackStackTo(this.getBackFragment());

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Log.i("AppTrace_aaa", "On view created...");

        rootView = view;

        activity = (MyBaseActivity) getActivity();
        // Without an activity no list or view model is set up, so later callbacks that use
        // viewModel can hit null.
        if (activity == null) return;


        // Inside the editor the fragment sets its own title and menu, since onResumeUi is not
        // otherwise called from here.
        if (activity instanceof EditorActivity){
            activity.setTitle(R.string.my_cuts);
            onResumeUi();
        }

        setupRecyclerView();
        observeAudioList();

    }



    @Override
    void reloadList() {

        this.activity.showLoading();
        viewModel.reload();

    }

    @Override
    void onFiltersChanged(boolean[] filters) {

        // Called first so that any running scroll is stopped and the adapter refreshed before the
        // filtered list arrives.
        onRefresh();

        if (viewModel!=null) {

            viewModel.setTypeFilters(filters);
            viewModel.reload();

        }

    }


    @Override
    public void onResumeUi() {

        // The menu may not be created yet, in which case the items are left unchanged.
        if (activity.optionsMenu!=null){
            activity.optionsMenu.findItem(R.id.action_filter_list).setVisible(true);
            activity.optionsMenu.findItem(R.id.action_search).setVisible(true);
            activity.optionsMenu.findItem(R.id.action_back).setVisible(true);

            activity.optionsMenu.findItem(R.id.action_help).setVisible(false);
            activity.optionsMenu.findItem(R.id.action_my_cuts).setVisible(false);
            activity.optionsMenu.findItem(R.id.action_privacy).setVisible(false);

        }

    }



    @Override
    void onRefresh() {

        // Does nothing while idle; while scrolling it stops the scroll, refreshes the adapter and
        // posts itself again, repeating until the scroll listener has cleared isScrolling.
        if (this.isScrolling){

            this.listRecycler.stopScroll();
            if (this.audioAdapter!=null)
                this.audioAdapter.notifyDataSetChanged();

            // retry until the list has stopped scrolling
            listRecycler.post(this::onRefresh);

        }
    }

    /**
     * The section number is stored in the arguments, which survive fragment recreation, and
     * observeAudioList reads it back.
     */
    static AudioListFragment newInstance(int sectionNumber) {

        AudioListFragment fragment = new AudioListFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;

    }
}
