/*
 * Runs the audio editing screen: it shows one source's waveform, lets the user select segments,
 * fade or trim them, and sends the resulting trim ranges and filter values to native code through
 * JNI. Session state lives on the hosting EditorActivity: audioPlayer, audioSources, waveformState
 * and the undoStack/redoStack lists. Those lists hold the layout mode of each edit as a history
 * tag, while the editor keeps its own undo data. Button clicks go through onFilterButtonClicked
 * into the editor, then to pushTrimsToNative or pushFiltersToNative. Back and screen requests that
 * arrive during a load are stored and replayed from onLoadError once loading has stopped.
 */
package com.pellania.audiotrimmer;

import android.Manifest;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pellania.audiotrimmer.audio.WaveEditorController;
import com.pellania.audiotrimmer.myviews.SoundTrackLayout;

import java.io.File;
import java.util.ArrayList;

import model.PlaylistItem;

import state.WaveformState;

import effects.FadeInSegment;
import effects.FadeOutSegment;
import effects.Segment;

/**
 * The overridden hooks (onCancelRequested, onMessage, onResumeUi) are called by the hosting
 * activity; the rest is driven by views and editor callbacks.
 */
public class EditionFragment extends BaseFragment {

    public static final int[] locationBuffer = new int[2];

    // ── State ─────────────────────────────────────────────────────────

    private EditorActivity activity;
    /**
     * Set in onViewCreated; every toolbar helper looks its buttons up through it, so those helpers
     * must not run before that point.
     */
    private View rootView;

    /**
     * Created in onViewCreated. pauseForEdit and pauseIfPlaying null-check it because onPause can
     * call them before it exists.
     */
    private PlayerController playbackController = null;
    private SoundTrackLayout trackView = null;
    /**
     * Created in onViewCreated on the main thread; finishEditing uses it to post its exit timeout.
     */
    private Handler handler = null;

    /**
     * Written by pauseForEdit and read by resumeIfWasPlaying, so an edit that paused playback can
     * restart it afterwards.
     */
    private boolean wasPlaying = false;
    /**
     * True from createNewSession until onLoadComplete or onLoadError. While it is set, back and
     * screen requests are stored instead of handled.
     */
    private boolean loading = false;
    /**
     * Set while finishEditing waits for playback to stop. onCancelRequested ignores back while it
     * is set, and onEditTimeout acts only if it is still set.
     */
    private boolean exporting = false;
    /**
     * Set in onTouchStart and read in onPositionChanged.
     */
    private boolean resumeOnSeek = false;

    /**
     * Screen name stored by onMessage during a load; runPendingNavigation uses it once and clears
     * it.
     */
    private String pendingScreen = null;
    /**
     * Back request stored during a load. runPendingNavigation replays it only when no screen name
     * is pending.
     */
    private boolean pendingBack = false;

    // ── Editor callback ───────────────────────────────────────────────

    private final WaveEditorController.EditListener audioListener =
            new WaveEditorController.EditListener() {

                @Override
                public void onDragStart() {
                    // Records whether playback was running, so onRelease can resume it.
                    pauseForEdit();
                }

                @Override
                public void onDragEnd() {
                    // Nothing to do.
                }

                // Loading was stopped before it finished.
                @Override
                public void onLoadError() {
                    // Cleared first: runPendingNavigation may call onCancelRequested, which would
                    // otherwise just store the back request again.
                    loading = false;
                    releaseAudioSession();
                    // Runs after the release, so the screen switch or exit starts with the editor
                    // and sources already gone.
                    runPendingNavigation();
                }

                @Override
                public void onTouchStart(int layoutMode) {
                    // Remembers whether playback ran when the drag began. onPositionChanged uses it
                    // to choose between a seek and a plain position update.
                    resumeOnSeek = playbackController.isPlaying();
                }

                @Override
                public void onRelease() {
                    // Filters are pushed before playback resumes, so the resumed audio uses the
                    // edited values.
                    pushFiltersToNative(activity.audioPlayer);
                    resumeIfWasPlaying();
                }

                @Override
                public void onPlaybackEnd() {
                    // Toggles the controller once when the player reports the end, but only while
                    // an editor still exists.
                    if (activity.audioPlayer != null) {
                        playbackController.togglePlayback();
                    }
                }

                @Override
                public void onLoadComplete() {
                    // activity stays null when onViewCreated found no host; nothing is wired in
                    // that case.
                    if (activity == null) {
                        return;
                    }
                    loading = false;
                    // Only the first entry of audioSources is flagged as loaded.
                    activity.audioSources.get(0).loaded = true;
                    activity.audioPlayer.updateWaveformView();
                    // The segment callback and the controller binding are set only after the load,
                    // so neither acts on a half-loaded editor.
                    registerPositionListener();
                    playbackController.attachPlayer(activity.audioPlayer);
                    // audioPlayer is non-null here, so this enables the zoom, export and marker
                    // buttons and the player controls.
                    updateQuickMenuButtons();
                    activity.invalidateOptionsMenu();
                }

                @Override
                public void onPositionChanged(float seconds) {
                    if (activity.audioPlayer != null) {
                        if (activity.audioPlayer.isPlaying()) {
                            playbackController.togglePlayback();
                        }
                        // Clears the selection-bound stop set by the play-selection button, so
                        // playing after a manual move is not cut at the selection end.
                        activity.audioPlayer.stopAtEnd = false;
                        // A drag that began during playback seeks the player; otherwise only the
                        // shown position moves.
                        if (resumeOnSeek) {
                            seekPlayer(seconds);
                        } else {
                            playbackController.setPlayerPosition(seconds);
                        }
                    }
                }

                @Override
                public void onScrollPositionChanged(int position) {
                    // Nothing to do.
                }

                // Only called from onPositionChanged. It checks again for playback and pauses
                // through the controller before seekTo.
                private void seekPlayer(float seconds) {
                    if (activity.audioPlayer != null) {
                        if (activity.audioPlayer.isPlaying()) {
                            playbackController.togglePlayback();
                        }
                        playbackController.seekTo(seconds);
                    }
                }
            };

    // ── Lifecycle ────────────────────────────────────────────────────

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fr_edition, container, false);
    }

    @Override
    public void onPause() {
        // Editor state is saved into waveformState, which is created on first use, so
        // attachSession can restore it when the view is rebuilt.
        pauseIfPlaying();
        if (activity.audioPlayer != null) {
            if (activity.waveformState == null) {
                activity.waveformState = new WaveformState();
            }
            activity.audioPlayer.saveState(activity.waveformState);
        }
        super.onPause();
    }

    @Override
    public void onCancelRequested() {
        // While loading, back is deferred. Native work is told to stop, and onLoadError runs
        // this method again once loading is false.
        if (loading) {
            pendingBack = true;
            releaseNative();
        } else if (activity.findViewById(R.id.global_slider) != null) {
            // Close the trim popup first.
            activity.removeSliderWithFading(activity.findViewById(R.id.global_slider));

        } else if (activity.audioPlayer != null && activity.audioPlayer.active) {
            // Cancel trim mode.
            exitTrimMode(activity.audioPlayer, true);
        } else if (!exporting) {

            // Reached only when not exporting, so a back press during finishEditing's wait does
            // nothing. Any undo or redo entry, or a temporary recording, means work could be lost,
            // so the user confirms first; otherwise the editor closes at once.
            if (activity.undoStack.size() > 0 || activity.redoStack.size() > 0 || activity.getTempRecordingFile() != null) {
                confirmExit();
            } else {
                finishEditing();
            }
        }
    }

    /**
     * Pause playback, leave trim mode and close the trim popup. While loading, the
     * request is kept and handled once loading has stopped.
     */
    @Override
    public void onMessage(String message) {
        // Deferred like the back request; onLoadError later switches to the stored fragment
        // name.
        if (loading) {
            pendingScreen = message;
            releaseNative();
            return;
        }
        // Playback is paused before trim mode is left, so the editor does not change state while
        // audio is running.
        pauseIfPlaying();
        var audioPlayer = activity.audioPlayer;
        if (audioPlayer != null && audioPlayer.active) {
            // Passing false cancels the edit without re-laying out the toolbar or resetting
            // markers.
            exitTrimMode(audioPlayer, false);
        }

        var slider = activity.findViewById(R.id.global_slider);
        if (slider != null) {
            activity.removeSliderWithFading(slider);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // The host must be an EditorActivity, or this cast throws ClassCastException.
        activity = (EditorActivity) getActivity();
        if (activity == null) {
            // Without a host every field stays null and setup stops here; the editor callbacks
            // check activity before using it.
            return;
        }

        setActivityTitle();

        // Hides the menu items that do not apply here; invalidateOptionsMenu then asks the
        // activity to rebuild its menu.
        onResumeUi();
        activity.invalidateOptionsMenu();

        // Must exist before updateQuickMenuButtons and restoreSession below, which both call it.
        playbackController = new PlayerController(this);

        if (activity.requestCode == -1) {
            activity.requestCode = 2;
        }

        trackView = view.findViewById(R.id.track_voice);
        // Hidden until createNewSession starts a load.
        trackView.findViewById(R.id.progress).setVisibility(View.GONE);

        // Both quick-menu buttons share one listener that branches on the view id.
        View.OnClickListener qmListener = v -> onQuickMenuClicked(v);
        view.findViewById(R.id.qm_zoom).setOnClickListener(qmListener);
        view.findViewById(R.id.qm_produce).setOnClickListener(qmListener);

        // The trim inside/outside buttons are not wired here; showTrimQuickMenu creates them and
        // sends their clicks to the same router.
        View.OnClickListener filterListener = v -> onFilterButtonClicked(v);
        view.findViewById(R.id.fil_show_voice_markers).setOnClickListener(filterListener);
        view.findViewById(R.id.fil_undo).setOnClickListener(filterListener);
        view.findViewById(R.id.fil_redo).setOnClickListener(filterListener);
        view.findViewById(R.id.fil_fade_in).setOnClickListener(filterListener);
        view.findViewById(R.id.fil_fade_out).setOnClickListener(filterListener);
        view.findViewById(R.id.fil_trim).setOnClickListener(filterListener);
        view.findViewById(R.id.fil_ok).setOnClickListener(filterListener);
        view.findViewById(R.id.fil_cancel).setOnClickListener(filterListener);
        view.findViewById(R.id.fil_move_start_marker).setOnClickListener(filterListener);
        view.findViewById(R.id.fil_move_end_marker).setOnClickListener(filterListener);
        view.findViewById(R.id.fil_play_selection).setOnClickListener(filterListener);

        handler = new Handler();
        updateUndoRedoButtons();
        updateQuickMenuButtons();
        // Chooses normal or trim-mode buttons from the current editor state before the session is
        // restored.
        applyToolbarMode();
        restoreSession();
        // Runs last, after the session has been set up for the track view.
        updateTrackHeight();

        activity.reloadAdIfStale();

    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

    @Override
    public void onResumeUi() {
        if (activity != null) {
            // Does nothing until the activity is attached and has built its options menu.
            Menu menu = activity.optionsMenu;
            if (menu != null) {
                menu.findItem(R.id.action_search).setVisible(false);
                menu.findItem(R.id.action_filter_list).setVisible(false);
                menu.findItem(R.id.action_privacy).setVisible(false);
                menu.findItem(R.id.action_back).setVisible(false);
                menu.findItem(R.id.action_help).setVisible(true);
                menu.findItem(R.id.action_my_cuts).setVisible(true);
            }
        }
    }

    /**
     * Restore the audio editing session.
     *
     * <p>When sources are missing, the history is dropped and the sources are loaded
     * again; otherwise the existing editor is attached to the track view.</p>
     */
    void restoreSession() {
        // A restored session always starts outside trim mode, with toolbar and markers reset.
        if (activity.audioPlayer != null && activity.audioPlayer.active) {
            exitTrimMode(activity.audioPlayer, true);
        }

        // Computed once, so the three branches below all see the same answer.
        boolean requiresFullReload = activity.hasMissingSources();
        if (requiresFullReload) {
            // Saved state is dropped so attachSession will not apply old positions to new sources.
            // Only the history tags of the current layout mode are removed.
            activity.waveformState = null;
            if (activity.audioPlayer != null) {
                removeFromHistory(activity.audioPlayer);
            }
        }

        if (requiresFullReload) {
            loadSourcesToNative();
        }

        // When no sources are missing and no editor exists, nothing is loaded or attached, and the
        // buttons stay disabled.
        if (!requiresFullReload && activity.audioPlayer != null) {
            trackView.setVisibility(View.VISIBLE);
            // post delays attachSession to a later turn of the main thread's queue; attachPlayer
            // on the next line runs first.
            trackView.waveform.post(() -> attachSession());
            playbackController.attachPlayer(activity.audioPlayer);
        }
    }

    private void attachSession() {
        // Checked again because the posted call may run after the host or editor has gone.
        if (activity != null && activity.audioPlayer != null) {
            activity.audioPlayer.setLayout(trackView);
            // Binds the existing editor to this fragment's track view and callback, which replace
            // any earlier fragment's.
            activity.audioPlayer.setEditListener(audioListener);
            if (activity.waveformState != null) {
                activity.audioPlayer.restoreState(activity.waveformState);
            }
            // Cuts are applied again before segments and the waveform are redrawn, so the view
            // shows the trimmed audio.
            activity.audioPlayer.reapplyCuts();
            activity.audioPlayer.redrawSegments();
            activity.audioPlayer.updateWaveformView();
            activity.audioPlayer.updateEndBounds();
            // Without saved state the playhead starts at 0. Otherwise the stored position is
            // converted to seconds.
            float restoredPosition = 0.0f;
            if (activity.waveformState != null) {
                // The stored playhead is in pixels, so it goes through pixelsToSeconds before it
                // reaches the controller.
                int savedPosition = activity.waveformState.playback;
                restoredPosition = activity.audioPlayer.waveform.pixelsToSeconds(savedPosition);
            }
            playbackController.setPlayerPosition(restoredPosition);
        }
    }

    public void setActivityTitle() {
        // Registers this fragment with the activity, then sets the screen title.
        activity.trackListFragment = this;
        activity.setTitle(R.string.edit_music);
    }

    // ── Init ─────────────────────────────────────────────────────────

    /**
     * Instantiate a fresh {@link WaveEditorController} for the current sources,
     * wire the edit listener and start loading.
     *
     * <p>Loading happens asynchronously inside the editor; the edit listener
     * reports when it finishes or is stopped.</p>
     */
    private void createNewSession() {
        if (activity.audioPlayer != null) {
            // Any earlier editor is released before it is replaced.
            activity.audioPlayer.releaseResources();
        }
        activity.audioPlayer = new WaveEditorController(activity, trackView);
        activity.audioPlayer.setZoomLevel(activity.zoomLevel);
        // Layout mode 0 is the only mode for which pushTrimsToNative recomputes the duration.
        activity.audioPlayer.layoutMode = 0;

        // Set before initEditor, so load completion or failure reaches audioListener.
        activity.audioPlayer.setEditListener(audioListener);
        activity.audioPlayer.initEditor(activity.getSourceUris(), activity.getSourceIds());

        // The progress indicator hidden in onViewCreated is shown while loading runs.
        trackView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // Set after loading starts; onLoadComplete or onLoadError clears it.
        loading = true;
    }

    // ── Cleanup ──────────────────────────────────────────────────────

    /**
     * Release the editor, the native sources and the project files, and clear
     * session history.
     */
    private void releaseAudioSession() {
        // Nothing to release when the fragment never had a host.
        if (activity == null) {
            return;
        }

        pauseIfPlaying();
        if (activity.audioPlayer != null && activity.audioPlayer.active) {
            exitTrimMode(activity.audioPlayer, false);
        }

        // resetHistory also pushes empty trims to native while the editor still exists.
        if (activity.undoStack.size() > 0 || activity.redoStack.size() > 0) {
            resetHistory();
        }
        if (activity.audioPlayer != null) {
            activity.audioPlayer.releaseResources();
            // Set to null so later code, such as updateQuickMenuButtons, treats the screen as
            // having no editor.
            activity.audioPlayer = null;
        }
        // Sources are cleared on the Java side, then released in native code, then the waveform is
        // emptied and the project audio files are deleted.
        activity.audioSources.clear();
        JNI.releaseAudioVideoSources(0, true);
        trackView.waveform.clear();

        AudioFileUtils.deleteDirectoryContents(AudioFileUtils.getProjectAudioDir(activity));
    }

    /**
     * Run the navigation request that arrived while loading.
     */
    private void runPendingNavigation() {
        // A stored screen name takes priority over a stored back request. Each is cleared after
        // use.
        if (pendingScreen != null) {
            activity.showScreen(pendingScreen, null);
            this.pendingScreen = null;
        } else if (pendingBack) {
            // loading is false by now, so onCancelRequested takes one of its other branches
            // instead of storing the request again.
            onCancelRequested();
            pendingBack = false;
        }
    }

    /**
     * Clear all undo/redo history and the editor's edits.
     * Preserves {@link EditorActivity#audioSources}.
     */
    private void resetHistory() {
        if (activity.audioPlayer != null) {
            // The editor's edits are cleared and empty trims are sent to native (pushTrimsToNative
            // also sends filters) before the tag lists are emptied.
            activity.audioPlayer.clearAll();
            pushTrimsToNative(activity.audioPlayer);
        }
        activity.undoStack.clear();
        activity.redoStack.clear();
        updateUndoRedoButtons();
    }

    /**
     * Remove all pending/selected records for the player's current layout mode.
     */
    private void removeFromHistory(WaveEditorController audioPlayer) {
        // The editor's edits are cleared first; the loops then remove only tags equal to the
        // current layout mode.
        audioPlayer.clearAll();
        int mode = audioPlayer.layoutMode;
        // Walks backwards so remove(i), which removes by index, never shifts an unvisited entry.
        // Example: [0, 1, 0] with mode 0 removes index 2, keeps index 1 and removes index 0,
        // leaving [1].
        for (int i = activity.undoStack.size() - 1; i >= 0; i--) {
            if (activity.undoStack.get(i) == mode) {
                activity.undoStack.remove(i);
            }
        }
        for (int i = activity.redoStack.size() - 1; i >= 0; i--) {
            if (activity.redoStack.get(i) == mode) {
                activity.redoStack.remove(i);
            }
        }
        // Sends the now-empty trims (and filters) to native for that mode.
        pushTrimsToNative(audioPlayer);
    }

    // ── Quick menu ───────────────────────────────────────────────────

    private void onQuickMenuClicked(View view) {
        if (view.getId() == R.id.qm_zoom) {
            // Playback is paused and the editor prepares for the zoom change before the zoom
            // slider opens.
            pauseIfPlaying();
            WaveEditorController audioPlayer = activity.audioPlayer;
            if (audioPlayer != null) {
                audioPlayer.prepareZoomChange();
            }
            activity.showZoomSlider();
        } else if (view.getId() == R.id.qm_produce) {
            PermissionManager permissionManager = ((EditorActivity) requireActivity()).permissionHelper;
            if (!permissionManager.hasNotificationPermission()) {
                // The request is made only on API 33 and above, where POST_NOTIFICATIONS is a
                // runtime permission. The result callback continues to export whatever the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionManager.requestPermission(
                            Manifest.permission.POST_NOTIFICATIONS,
                            requireContext().getString(R.string.notification_rationale_permission),
                            (perm, granted) -> onNotificationPermissionResult(perm, granted));
                }
            } else {
                promptSaveAndExport();
            }
        }
    }

    private void promptSaveAndExport() {
        String missingPermission = AudioFileUtils.getMissingAudioPermission(requireContext());
        // An empty result means no storage permission is missing. Otherwise the named permission
        // is requested, and onStoragePermissionResult decides whether to go on.
        if (missingPermission.isEmpty()) {
            pauseIfPlaying();
            activity.showExportDialog();
        } else {
            ((EditorActivity) requireActivity()).permissionHelper.requestPermission(missingPermission,
                    AudioFileUtils.getStorageRationale(requireContext()),
                    (perm, granted) -> onStoragePermissionResult(perm, granted));
        }
    }

    /**
     * Updates quick-menu button enabled states and the player controls.
     */
    private void updateQuickMenuButtons() {
        // An editor exists only after a load or restore, so its presence is what enables these
        // controls.
        if (activity.audioPlayer != null) {
            activity.enableQuickMenuButton(rootView.findViewById(R.id.qm_zoom));
            activity.enableQuickMenuButton(rootView.findViewById(R.id.qm_produce));
            activity.enableQuickMenuButton(rootView.findViewById(R.id.fil_show_voice_markers));
            playbackController.enableControls();
        } else {
            activity.disableQuickMenuButton(rootView.findViewById(R.id.qm_zoom));
            activity.disableQuickMenuButton(rootView.findViewById(R.id.qm_produce));
            activity.disableQuickMenuButton(rootView.findViewById(R.id.fil_show_voice_markers));
            playbackController.disableControls();
        }
        // Runs in both branches, since history can change whether or not an editor exists.
        updateUndoRedoButtons();
    }

    // ── Filter button routing ─────────────────────────────────────────

    private void onFilterButtonClicked(View view) {
        WaveEditorController audioPlayer = activity.audioPlayer;
        // With no editor, every filter click is ignored.
        if (audioPlayer == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.fil_show_voice_markers) {
            // Enters trim mode. If snapToNearestSegment reports success, the segment type is
            // changed to 1 and the envelope is animated; then the toolbar switches to trim-mode
            // buttons.
            activity.audioPlayer.active = true;
            if (activity.audioPlayer.snapToNearestSegment()) {
                activity.audioPlayer.changeSegmentType(1);
                activity.audioPlayer.animateEnvelope(false);
            }
            applyToolbarMode();

        } else if (id == R.id.fil_ok) {
            // If a fade is selected, clicking OK confirms the change instead of trimming.
            Segment selected = audioPlayer.getSelectedSegment();
            if (selected instanceof FadeInSegment || selected instanceof FadeOutSegment) {
                // Playback is paused for the confirm and resumed after the filters reach native,
                // so it restarts with the new fade.
                pauseForEdit();
                applyPendingChange(audioPlayer);
                pushFiltersToNative(audioPlayer);
                resumeIfWasPlaying();
            } else {
                showTrimQuickMenu(view);
            }

        } else if (id == R.id.fil_cancel) {
            // Cancelling also pushes filters, so native drops any unconfirmed fade change.
            pauseForEdit();
            exitTrimMode(audioPlayer, true);
            pushFiltersToNative(audioPlayer);
            resumeIfWasPlaying();

        } else if (id == R.id.fil_fade_in) {
            if (activity.audioPlayer.active) {
                // In trim mode, a click while the selected type is 0 confirms the current
                // selection and returns. Any other type is confirmed too, then the start segment
                // is selected below.
                if (audioPlayer.getSelectedType() == 0) {
                    // Already selected: record it and stop here.
                    recordFadeStep(audioPlayer);
                    if (activity.audioPlayer.snapToNearestSegment()) {
                        activity.audioPlayer.changeSegmentType(1);
                        activity.audioPlayer.animateEnvelope(false);
                    }
                    return;
                }
                recordFadeStep(audioPlayer);
            }
            pauseIfPlaying();
            // A fade-in sets the playhead to 0 before the start segment is selected and animated.
            playbackController.setPlayerPosition(0);
            audioPlayer.selectStartSegment();
            audioPlayer.animateEnvelope(true);
            pushFiltersToNative(audioPlayer);

        } else if (id == R.id.fil_fade_out) {
            if (activity.audioPlayer.active) {
                // Type 2 here plays the same role that type 0 plays for the fade-in button.
                if (audioPlayer.getSelectedType() == 2) {
                    // Already selected: record it and stop here.
                    recordFadeStep(audioPlayer);
                    if (activity.audioPlayer.snapToNearestSegment()) {
                        activity.audioPlayer.changeSegmentType(1);
                        activity.audioPlayer.animateEnvelope(false);
                    }
                    return;
                }
                recordFadeStep(audioPlayer);
            }
            pauseIfPlaying();
            // A fade-out puts the playhead at the end of the audio, where a fade-in uses 0.
            playbackController.setPlayerPosition(audioPlayer.getDurationSeconds());
            audioPlayer.selectEndSegment();
            audioPlayer.animateEnvelope(true);
            pushFiltersToNative(audioPlayer);

        } else if (id == R.id.fil_undo) {
            // Undo and redo run only once the controller reports playback stopped.
            playbackController.stopPlayback(() -> undo());

        } else if (id == R.id.fil_redo) {
            playbackController.stopPlayback(() -> redo());

        } else if (id == R.id.fil_move_start_marker) {
            // Both marker buttons move one bound of the selection to the current playhead.
            audioPlayer.setStartToPlayhead();

        } else if (id == R.id.fil_move_end_marker) {
            audioPlayer.setEndToPlayhead();

        } else if (id == R.id.fil_play_selection) {
            pauseIfPlaying();
            // Flags the player to stop at the end of the selection; onPositionChanged clears this.
            audioPlayer.stopAtEnd = true;
            // Playback starts from the selection start, with stopAtEnd set above.
            float seconds = audioPlayer.getStartSeconds();
            playbackController.setPlayerPosition(seconds);
            playbackController.togglePlayback();

        } else if (id == R.id.fil_trim) {
            showTrimQuickMenu(view);

        } else if (id == R.id.fil_trim_outside) {
            // These two ids belong to the popup buttons built in showTrimQuickMenu; both trims
            // wait for playback to stop.
            playbackController.stopPlayback(() -> trimOutside(audioPlayer));

        } else if (id == R.id.fil_trim_inside) {
            playbackController.stopPlayback(() -> trimInside(audioPlayer));
        }
    }

    private void onNotificationPermissionResult(String permission, boolean granted) {
        // Continues to the storage check and export whether or not notifications were granted.
        promptSaveAndExport();
    }

    // ── Save & exit ──────────────────────────────────────────────────

    private void onStoragePermissionResult(String permission, boolean granted) {
        // The export dialog opens only if the permission was granted.
        if (granted) {
            pauseIfPlaying();
            activity.showExportDialog();
        }
    }

    private void confirmExit() {
        // discardTempFileAndExit runs only if the user confirms; otherwise the editor stays open.
        activity.confirmDialog(null,
                getString(R.string.exit_confirmation),
                () -> discardTempFileAndExit());
    }

    /**
     * Delete the temporary recording and leave the editor.
     */
    private void discardTempFileAndExit() {
        File tempFile = activity.getTempRecordingFile();
        if (tempFile != null) {
            // Only the temporary recording is deleted here; project audio files are removed later
            // by releaseAudioSession.
            tempFile.delete();
        }

        finishEditing();
    }

    private void onEditFinished() {
        // Clearing the flag first means a later onEditTimeout does nothing.
        exporting = false;
        releaseAudioSession();
        activity.restartMainActivity();
    }

    private void onEditTimeout() {
        // Acts only while exporting is still set, that is, before onEditFinished has run.
        if (exporting) {
            exporting = false;
            releaseAudioSession();
            activity.restartMainActivity();
        }
    }

    private void finishEditing() {
        // Tells native work to stop before the editor is stopped and released.
        JNI.setStopped(true);
        if (activity.audioPlayer != null) {
            exporting = true;
            // A 2000 ms fallback. If the stopPlayback callback has not arrived by then,
            // onEditTimeout releases the session and restarts the main activity.
            handler.postDelayed(() -> onEditTimeout(), 2000);
            activity.audioPlayer.stopPlayback(() -> onEditFinished());
        } else {
            // With no editor there is nothing to wait for, so the release and restart happen at
            // once.
            releaseAudioSession();
            activity.restartMainActivity();
        }
    }

    // ── Player controls ──────────────────────────────────────────────

    /**
     * Register the listener that pauses, resumes and repositions the player
     * while segments change.
     */
    private void registerPositionListener() {
        // Registered once per load from onLoadComplete. Its start and end callbacks pair with
        // pauseForEdit and resumeIfWasPlaying.
        activity.audioPlayer.setSegmentCallback(new WaveEditorController.SegmentCallback() {
            @Override
            public void onSegmentDragEnd(int layoutMode, int scrollOffset, int playbackX) {
                resumeIfWasPlaying();
            }

            @Override
            public void onSegmentDrag(int layoutMode, int scrollOffset, int playbackX) {
                // The playhead pixel is converted to seconds before the playhead moves.
                float seconds = activity.audioPlayer.waveform.pixelsToSeconds(playbackX);
                // setPosition is given true along with the seconds value for each drag step.
                playbackController.setPosition(seconds, true);
            }

            @Override
            public void onSegmentDragStart(int layoutMode, int scrollOffset, int playbackX) {
                pauseForEdit();
            }
        });
    }

    // ── UI helpers ───────────────────────────────────────────────────

    private void releaseNative() {
        // Only raises the native stop flag; the real cleanup follows in onLoadError.
        JNI.setStopped(true);
    }

    /**
     * Show the trim inside/outside popup over the fragment container.
     */
    private void showTrimQuickMenu(View view) {
        // Reveal popup — show inside/outside trim icons near the clicked button

        // Container the popup is added to.
        var wrapper = (FrameLayout) activity.findViewById(R.id.fragment_container);

        // One array is reused for both lookups; each pair of values is copied out before the next
        // call overwrites it.
        int[] wrLoc = new int[2];
        // In window coordinates, as the button's below.
        wrapper.getLocationInWindow(wrLoc);
        int contX = wrLoc[0];
        int contY = wrLoc[1];

        // Get the button's position in the window.
        view.getLocationInWindow(wrLoc);
        int buttonX = wrLoc[0];
        int buttonY = wrLoc[1];
        // The reveal animation starts from a width of 0.
        int currentWidth = 0;
        // Extra gap added to the button size to get the width the outside button slides to.
        int newSize = getResources().getDimensionPixelSize(R.dimen.dp10);

        // The theme wrapper and default style give the popup buttons the quick-menu look.
        var buttonTrimInside = new ImageButton(new ContextThemeWrapper(activity, R.style.QuickMenu), null, R.style.QuickMenu);
        buttonTrimInside.setImageResource(R.drawable.ic_trim_inside_24dp);
        // Ids match the branches in onFilterButtonClicked, which routes the popup clicks by id.
        buttonTrimInside.setId(R.id.fil_trim_inside);
        int qmSize = getResources().getDimensionPixelSize(R.dimen.qm_button_size);
        // Both buttons start at the top-left corner, one on top of the other; the animator slides
        // the outside button right.
        var ip = new FrameLayout.LayoutParams(qmSize, qmSize);
        ip.leftMargin = 0;
        ip.topMargin = 0;

        var buttonTrimOutside = new ImageButton(new ContextThemeWrapper(activity, R.style.QuickMenu), null, R.style.QuickMenu);
        buttonTrimOutside.setImageResource(R.drawable.ic_trim_outside_24dp);
        buttonTrimOutside.setId(R.id.fil_trim_outside);
        var op = new FrameLayout.LayoutParams(qmSize, qmSize);
        op.leftMargin = 0;
        op.topMargin = 0;

        // Container holding both popup buttons.
        var menuOverlay = new FrameLayout(activity);
        menuOverlay.setBackgroundResource(R.drawable.selector_rounded_square);
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(qmSize, qmSize);
        // The popup is placed over the clicked button, in the wrapper's coordinates. Example:
        // wrapper at (0, 200) and button at (300, 1500) give margins 300 and 1300.
        vp.leftMargin = buttonX - contX;
        vp.topMargin = buttonY - contY;
        menuOverlay.addView(buttonTrimInside, ip);
        menuOverlay.addView(buttonTrimOutside, op);

        // Overlay frame that fills the full wrapper.
        var sliderContainer = new FrameLayout(activity);
        // This id is how onCancelRequested and onMessage find the open popup and close it.
        sliderContainer.setId(R.id.global_slider);
        // A translucent black layer that dims the screen behind the popup.
        sliderContainer.setBackgroundColor(0x44000000);

        // Fills the wrapper in both directions, so taps outside the buttons land on the dim layer.
        RelativeLayout.LayoutParams fp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        buttonTrimInside.setOnClickListener(v -> onRevealOptionClicked(v));
        buttonTrimOutside.setOnClickListener(v -> onRevealOptionClicked(v));
        // A tap on the dim layer closes the popup without choosing a trim.
        sliderContainer.setOnClickListener(v -> onRevealDismissed(v));
        sliderContainer.addView(menuOverlay, vp);
        wrapper.addView(sliderContainer, fp);

        // Final left margin of the outside button and the end value of the animation.
        int targetWidth = qmSize + newSize;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(currentWidth, targetWidth);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(animation ->
                applyRevealFrame(op, buttonTrimOutside, targetWidth,
                        vp, qmSize, newSize, menuOverlay, animation));
        valueAnimator.start();

        // The dim layer fades in over the same 200 ms as the slide.
        AlphaAnimation alpha = new AlphaAnimation(0f, 1.0f);
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(200);
        sliderContainer.setAnimation(alpha);
    }

    /**
     * i is the animation's end value, so leftMargin / i runs from 0 to 1 and the popup widens from
     * fixedSize to 2 * fixedSize + newSize. Example: fixedSize 48 and newSize 10 give i = 58; at
     * 29 the width is 48 + 58 * 0.5 = 77, and at 58 it is 106.
     */
    private static void applyRevealFrame(FrameLayout.LayoutParams op, ImageButton buttonTrimOutside, int i,
                                         FrameLayout.LayoutParams vp, int fixedSize, int newSize, FrameLayout menuOverlay,
                                         ValueAnimator animation) {
        op.leftMargin = (int) animation.getAnimatedValue();
        buttonTrimOutside.setLayoutParams(op);
        vp.width = (int) (fixedSize + (fixedSize + newSize) * (op.leftMargin / (i * 1.0f)));
        menuOverlay.setLayoutParams(vp);
    }

    private void onRevealOptionClicked(View v) {
        // The button's parent is the popup frame and its parent is the dim layer. The whole layer
        // is removed, then the click is routed by id.
        activity.removeSliderWithFading((View) v.getParent().getParent());
        onFilterButtonClicked(v);
    }

    /**
     * Close the quick menu reveal popup.
     */
    private void onRevealDismissed(View v) {
        // Taps on the dim layer arrive here with the layer itself as v.
        activity.removeSliderWithFading(v);
    }

    /**
     * Pick the sound track height that fits the screen; keep the layout's height
     * when none applies.
     */
    private void updateTrackHeight() {
        int targetHeight;

        // Checked from very small up, and among large screens from big_2 down, so the first size
        // that applies wins.
        if (activity.isVerySmallScreen()) {
            targetHeight =
                    getResources().getDimensionPixelSize(R.dimen.sound_track_height_very_small);
        } else if (activity.isSmallScreen()) {
            targetHeight =
                    getResources().getDimensionPixelSize(R.dimen.sound_track_height_small);
        } else if (activity.isLargeScreen(R.dimen.sound_track_height_big_2)) {
            targetHeight =
                    getResources().getDimensionPixelSize(R.dimen.sound_track_height_big_2);
        } else if (activity.isLargeScreen(R.dimen.sound_track_height_big_1)) {
            targetHeight =
                    getResources().getDimensionPixelSize(R.dimen.sound_track_height_big_1);
        } else if (activity.isLargeScreen(R.dimen.sound_track_height_big)) {
            targetHeight =
                    getResources().getDimensionPixelSize(R.dimen.sound_track_height_big);
        } else {
            // 0 means no size applied, and the height from the layout file is kept.
            targetHeight = 0;
        }

        if (targetHeight != 0) {
            View layoutVoice = rootView.findViewById(R.id.track_voice);
            // The track view's parent must be a LinearLayout for this cast.
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) layoutVoice.getLayoutParams();
            lp.height = targetHeight;
            layoutVoice.setLayoutParams(lp);
        }
    }

    private void applyToolbarMode() {
        if (activity.audioPlayer != null && activity.audioPlayer.active) {
            // Trim mode: trim and marker buttons shown; history and export buttons hidden.
            rootView.findViewById(R.id.fil_show_voice_markers).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_undo).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_redo).setVisibility(View.GONE);
            rootView.findViewById(R.id.qm_produce).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_trim).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_ok).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_cancel).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_fade_in).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_fade_out).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_move_start_marker).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_play_selection).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_move_end_marker).setVisibility(View.VISIBLE);
            var menu1 = (LinearLayout) rootView.findViewById(R.id.bottom_menu_1th);
            var menu2 = (LinearLayout) rootView.findViewById(R.id.bottom_menu_2th);
            var lp1 = (LinearLayout.LayoutParams) menu1.getLayoutParams();
            var lp2 = (LinearLayout.LayoutParams) menu2.getLayoutParams();
            // Trim mode splits the buttons evenly across two rows and fades the button bar in over
            // 300 ms.
            lp1.weight = 5f;
            lp2.weight = 5f;
            activity.fadeInAlpha(rootView.findViewById(R.id.bottom_buttons), 300);
        } else {
            // Normal mode: history and export buttons shown; trim and marker buttons hidden.
            rootView.findViewById(R.id.fil_show_voice_markers).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_undo).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_redo).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.qm_produce).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fil_trim).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_ok).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_cancel).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_fade_in).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_fade_out).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_move_start_marker).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_play_selection).setVisibility(View.GONE);
            rootView.findViewById(R.id.fil_move_end_marker).setVisibility(View.GONE);
            var menu1 = (LinearLayout) rootView.findViewById(R.id.bottom_menu_1th);
            var menu2 = (LinearLayout) rootView.findViewById(R.id.bottom_menu_2th);
            var lp1 = (LinearLayout.LayoutParams) menu1.getLayoutParams();
            var lp2 = (LinearLayout.LayoutParams) menu2.getLayoutParams();
            // Normal mode gives all the weight to the first row, leaving the second with none.
            lp1.weight = 10f;
            lp2.weight = 0f;
        }
    }

    /**
     * Confirm the pending segment change and leave trim mode.
     * Returns true if the change was recorded in the undo history.
     */
    private boolean applyPendingChange(WaveEditorController audioPlayer) {
        // The result decides whether an undo tag is added. The redo list is cleared either way.
        boolean isConfirmed = audioPlayer.confirmSegment(false);
        audioPlayer.active = false;
        applyToolbarMode();
        if (isConfirmed) {
            activity.undoStack.add(audioPlayer.layoutMode);
        }
        clearRedoStack();
        pushFiltersToNative(audioPlayer);
        // Markers and waveform segments are reset after the filters reach native.
        audioPlayer.resetMarkers();
        audioPlayer.resetWaveformSegments();
        if (isConfirmed) {
            return true;
        }
        return false;
    }

    private void exitTrimMode(WaveEditorController audioPlayer, boolean fromSegmentSelection) {
        // The pending edit is cancelled and trim mode is left every time. With false, the toolbar
        // and markers keep their current state.
        audioPlayer.cancelEditing();
        audioPlayer.active = false;
        if (fromSegmentSelection) {
            applyToolbarMode();
            audioPlayer.resetMarkers();
        }
    }

    /**
     * Clear the redo stack and update toolbar buttons.
     * Called whenever a new edit discards any pending redo operations.
     */
    private void clearRedoStack() {
        // A new edit invalidates redo: the redo tags and the editor's own redo stack are both
        // emptied.
        activity.redoStack.clear();
        if (activity.audioPlayer != null) {
            activity.audioPlayer.clearRedoStack();
        }
        updateUndoRedoButtons();
    }

    /**
     * Record an undo step if the segment change was confirmed, clear the redo stack,
     * and push updated filters to the native engine.
     */
    private void recordFadeStep(WaveEditorController audioPlayer) {
        // As in applyPendingChange, an undo tag is added only if the change is confirmed, while
        // redo is always cleared and filters always pushed.
        if (audioPlayer.confirmSegment(false)) {
            activity.undoStack.add(audioPlayer.layoutMode);
        }
        clearRedoStack();
        pushFiltersToNative(audioPlayer);
    }

    /**
     * Undo is enabled only while undoStack is non-empty, and redo only while redoStack is
     * non-empty.
     */
    private void updateUndoRedoButtons() {
        if (activity.undoStack.size() > 0) {
            activity.enableQuickMenuButton(rootView.findViewById(R.id.fil_undo));
        } else {
            activity.disableQuickMenuButton(rootView.findViewById(R.id.fil_undo));
        }
        if (activity.redoStack.size() > 0) {
            activity.enableQuickMenuButton(rootView.findViewById(R.id.fil_redo));
        } else {
            activity.disableQuickMenuButton(rootView.findViewById(R.id.fil_redo));
        }
    }

    /**
     * Move the history tag to the {@code redoStack} top, push the changes to the native engine,
     * and update the UI. No-op when there is nothing to undo.
     */
    private void undo() {
        if (activity.undoStack.size() > 0) {
            // Playback pauses before the editor rolls back its last edit.
            pauseIfPlaying();
            // Each stack holds the layout mode of an edit. Undo moves the top tag from undoStack to
            // redoStack, and redo moves it back.
            int mode = activity.undoStack.remove(activity.undoStack.size() - 1);
            WaveEditorController audioPlayer = activity.audioPlayer;
            // If undoSegment returns 4, trim ranges are sent again (which also sends filters). Any
            // other result sends filters only.
            int action = audioPlayer.undoSegment(null);
            activity.redoStack.add(mode);
            if (action == 4) {
                pushTrimsToNative(audioPlayer);
            } else {
                pushFiltersToNative(audioPlayer);
            }
        }
        updateUndoRedoButtons();
    }

    /**
     * Move the history tag back to the {@code undoStack} top, push the changes to the native engine,
     * and update the UI. No-op when there is nothing to redo.
     */
    private void redo() {
        if (activity.redoStack.size() > 0) {
            pauseIfPlaying();
            int mode = activity.redoStack.remove(activity.redoStack.size() - 1);
            WaveEditorController audioPlayer = activity.audioPlayer;
            // Mirrors undo: a result of 4 resends trims, and any other result resends filters
            // only.
            int action = audioPlayer.redoSegment();
            activity.undoStack.add(mode);
            if (action == 4) {
                pushTrimsToNative(audioPlayer);
            } else {
                pushFiltersToNative(audioPlayer);
            }
        }
        updateUndoRedoButtons();
    }

    // ── Playback ─────────────────────────────────────────────────────

    private void pauseForEdit() {
        // wasPlaying is overwritten on every call, so a pause that finds playback stopped clears
        // an earlier true.
        if (playbackController != null && playbackController.isPlaying()) {
            playbackController.togglePlayback();
            wasPlaying = true;
        } else {
            wasPlaying = false;
        }
    }

    private void resumeIfWasPlaying() {
        if (wasPlaying) {
            playbackController.togglePlayback();
        }
    }

    /**
     * Unlike pauseForEdit, this records nothing, so a later resumeIfWasPlaying does not restart
     * playback for this pause.
     */
    public void pauseIfPlaying() {
        if (playbackController != null && playbackController.isPlaying()) {
            playbackController.togglePlayback();
        }
    }

    // ── Trim application ─────────────────────────────────────────────

    private void applyEffectChange(WaveEditorController audioPlayer) {
        pauseIfPlaying();

        Segment segment = audioPlayer.getSelectedSegment();
        // With nothing selected, the only effect is the pause above.
        if (segment == null) {
            return;
        }
        // The bounds are copied before applyPendingChange resets the markers and waveform
        // segments.
        int start = segment.start;
        int end = segment.end;
        Segment previous = null;

        if (applyPendingChange(audioPlayer)) {
            // A confirmed change returns its segment so the split can join its group.
            previous = audioPlayer.lastSegment();
        }
        audioPlayer.splitAt(start, end);

        if (previous != null) {
            int groupA = audioPlayer.lastSegment().group;
            int groupB = previous.group;
            // A group of -1 on the confirmed segment is replaced by the split's group; any other
            // group is remapped to the split's group, so both edits share one group.
            if (groupB == -1) {
                previous.group = groupA;
            } else {
                audioPlayer.remapSegmentGroup(groupB, groupA);
            }
        } else {
            // When nothing was confirmed, the split needs its own undo tag; a confirmed change
            // already added one in applyPendingChange.
            activity.undoStack.add(audioPlayer.layoutMode);
            updateUndoRedoButtons();
        }
        audioPlayer.active = false;
        applyToolbarMode();
        clearRedoStack();
        // Sending trims also updates the shown duration; the playhead then returns to 0.
        pushTrimsToNative(audioPlayer);
        audioPlayer.resetMarkers();
        playbackController.setPlayerPosition(0);
    }

    private void trimInside(WaveEditorController audioPlayer) {
        pauseIfPlaying();
        // Removes the selected range. Each inside trim adds one undo tag and clears redo.
        audioPlayer.removeSelectedSegment();
        audioPlayer.active = false;
        applyToolbarMode();
        clearRedoStack();
        activity.undoStack.add(audioPlayer.layoutMode);
        updateUndoRedoButtons();
        pushTrimsToNative(audioPlayer);
        audioPlayer.resetMarkers();
        playbackController.setPlayerPosition(0);
    }

    private void trimOutside(WaveEditorController audioPlayer) {
        applyEffectChange(audioPlayer);
        // After the split, default segments are added and their filters are sent to native.
        audioPlayer.addDefaultSegments();
        pushFiltersToNative(audioPlayer);
    }

    // ── Native data push ─────────────────────────────────────────────

    private void pushTrimsToNative(WaveEditorController audioPlayer) {
        // A flat list of start/end sample pairs, so the range count is length / 2.
        int[] trims = audioPlayer.getSegmentRanges();
        JNI.updateTrimsArray(trims, trims.length / 2, audioPlayer.layoutMode);
        // Filters are sent with every trim update.
        pushFiltersToNative(audioPlayer);

        // Duration is recomputed only in layout mode 0. Example: ranges {100, 300, 500, 600} trim
        // 300 samples; with 441000 total at 44100 Hz the duration becomes 440700 / 44100 ≈ 9.993
        // s.
        if (audioPlayer.layoutMode == 0) {
            int trimmed = 0;
            for (int i = 0; i < trims.length; i += 2) {
                trimmed += trims[i + 1] - trims[i];
            }
            float duration = (audioPlayer.soundData.totalSamples - trimmed)
                    / (audioPlayer.soundData.sampleRate * 1.0f);
            playbackController.setDuration(duration);
            // numSamples tracks the playable length after trims; totalSamples is left unchanged.
            activity.audioPlayer.soundData.numSamples =
                    activity.audioPlayer.soundData.totalSamples - trimmed;
        }
    }

    private void pushFiltersToNative(WaveEditorController audioPlayer) {
        // Five floats describe each filter, so the filter count is length / 5.
        float[] filters = audioPlayer.getFilters();
        JNI.updateFiltersArray(filters, filters.length / 5, audioPlayer.layoutMode);
    }

    private void loadSourcesToNative() {
        ArrayList<String> paths = new ArrayList<>();
        int total = activity.audioSources.size();
        int[] offsets = new int[total];
        int trackCount = 0;
        for (int i = 0; i < activity.audioSources.size(); i++) {
            PlaylistItem entry = activity.audioSources.get(i);
            // trackCount always equals i in this loop, so each source gets its list position as
            // index and an offset of 0.
            entry.index = trackCount;
            paths.add(entry.path);
            offsets[trackCount] = 0;
            trackCount++;
        }
        String[] pathArray = paths.toArray(new String[0]);
        // Native returns how many sources it opened; any shortfall removes the failed entries and
        // tells the user.
        int loaded = JNI.setAudioSources(pathArray, offsets);
        if (loaded != total) {
            removeUnloadedSources();
            activity.showMessageDialog(
                    getString(R.string.sorry), getString(R.string.couldnt_open_audio));
        }
        // Checked after the failed entries are removed; a new editor is created only if sources
        // are still reported missing.
        if (activity.hasMissingSources()) {

            createNewSession();
        }
    }

    /**
     * Remove sources that native refused to load.
     */
    private void removeUnloadedSources() {
        // Walks backwards so removing an entry does not skip the one after it.
        for (int i = activity.audioSources.size() - 1; i >= 0; i--) {
            if (!JNI.isSourceLoaded(activity.audioSources.get(i).path)) {
                activity.audioSources.remove(i);
            }
        }
    }
}
