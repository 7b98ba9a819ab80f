package com.pellania.audiotrimmer.audio;

import android.graphics.Path;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.pellania.audiotrimmer.AudioFileUtils;
import com.pellania.audiotrimmer.EditorActivity;
import com.pellania.audiotrimmer.R;
import com.pellania.audiotrimmer.myviews.Envolvente;
import com.pellania.audiotrimmer.myviews.ProgressCircle;
import com.pellania.audiotrimmer.myviews.SoundTrackLayout;

import java.util.ArrayList;
import java.util.Collections;

import effects.CutSegment;
import effects.FadeInSegment;
import effects.FadeOutSegment;
import effects.RampSegment;
import effects.Segment;
import effects.VolumeSegment;
import state.WaveformState;

/**
 * Owns the {@link WaveformView}, its decoded {@link AudioDecoder}, the start/end marker
 * positions, scrolling, zoom, fling and segment editing on top of it.
 */
public class WaveEditorController implements WaveformView.WaveformListener, MarkerView.MarkerListener {
    /**
     * Receives finger events from the envelope view around the waveform: press and release go to
     * the edit listener as drag start and release, and a drag sets one level of the selected
     * segment from the finger's height.
     */
    private final Envolvente.OnFingerTouchListener touchListener = new Envolvente.OnFingerTouchListener() {
        @Override
        public void onRelease() {
            if (editListener != null) editListener.onRelease();
        }

        @Override
        public void onPress() {
            if (editListener != null) editListener.onDragStart();
        }

        @Override
        public void onDrag(int action, int y) {
            // height is half the surrounding view's height and y is clamped to 0..height, so a
            // level of 1 - y/height runs from 1 at the top to 0 at half height; with a 400 px
            // view, height is 200 and y = 50 gives level 0.75.
            float height = (float) layout.surroundingView.getHeight() / 2;
            if (y < 0) y = 0;
            else if (y > height) y = (int) height;

            if (selectedSegment instanceof FadeInSegment) {
                // Action 0 sets the start level; any other action sets the end level.
                if (action == 0)
                    ((FadeInSegment) selectedSegment).startLevel = 1f - (float) y / height;
                else
                    ((FadeInSegment) selectedSegment).endLevel = 1f - (float) y / height;
                // The segment is reverted before it is applied again so the waveform shows it at
                // the new levels, and the envelope path is rebuilt from the changed values before
                // the view redraws.
                waveform.revertSegment(selectedSegment);
                waveform.applySegment(selectedSegment);
                updateWaveformView();
                waveform.invalidate();
            } else if (selectedSegment instanceof VolumeSegment) {
                ((VolumeSegment) selectedSegment).level = 1f - (float) y / height;
                waveform.revertSegment(selectedSegment);
                waveform.applySegment(selectedSegment);
                updateWaveformView();
                waveform.invalidate();
            } else if (selectedSegment instanceof RampSegment) {
                // For a ramp, action 0 drags the middle level and any other action the level at
                // both edges.
                if (action == 0)
                    ((RampSegment) selectedSegment).middleLevel = 1f - (float) y / height;
                else
                    ((RampSegment) selectedSegment).edgeLevel = 1f - (float) y / height;
                waveform.revertSegment(selectedSegment);
                waveform.applySegment(selectedSegment);
                updateWaveformView();
                waveform.invalidate();
            } else if (selectedSegment instanceof FadeOutSegment) {
                if (action == 0)
                    ((FadeOutSegment) selectedSegment).startLevel = 1f - (float) y / height;
                else
                    ((FadeOutSegment) selectedSegment).endLevel = 1f - (float) y / height;
                waveform.revertSegment(selectedSegment);
                waveform.applySegment(selectedSegment);
                updateWaveformView();
                waveform.invalidate();
            }
        }
    };
    /**
     * Half-size, in pixels, of the square around the playhead handle that isTouchingHandle
     * accepts; 25 dp converted in the constructor.
     */
    private final int minTouchPx;
    public WaveformView waveform;
    /**
     * Drives flings: flingScroll starts it and continueFling steps it on each frame until it
     * finishes.
     */
    public final OverScroller scroller;
    private final boolean initialized = true;
    /**
     * Scrollable width of the waveform in pixels, refreshed from waveform.maxPos() whenever cuts
     * or zoom change it; offsets and markers are clamped to it.
     */
    public int totalLength;
    final EditorActivity activity;
    private AudioPlayer player;
    private boolean playing;
    /**
     * Stays -1 until setZoomLevel, setZoom or the load task sets it; the load task copies the
     * waveform's level back after loading.
     */
    private int zoomLevel = -1;
    /**
     * Notifies the edit listener when playback reaches the end of the selection
     */
    public boolean stopAtEnd = false;
    /**
     * extra pixels added to the scroll offset
     */
    private int extraOffset = 0;
    /**
     * Seconds passed to the last togglePlaybackAt; updatePlayback ignores player positions before
     * it.
     */
    private float playStartSeconds = -1f;
    /**
     * Set by seekToSeconds and cleared by the next updatePlayback.
     */
    private boolean seekPending = false;
    /**
     * 0 scrolls the view with scrollOffset; any other value scrolls with extraOffset on top of a
     * fixed scrollOffset and limits the end through the activity's duration and position.
     */
    public int layoutMode = 0;
    public boolean active = false;
    private ProgressCircle progressCircle;
    private boolean zoomPending = false;
    /**
     * Handle coordinates of the selected segment in view pixels: two values for a volume segment,
     * four for fades and ramps; null when nothing is selected.
     */
    private int[] controlPoints = null;
    private EditListener editListener = null;
    private PlaybackListener playbackListener = null;
    private SegmentCallback segmentCallback = null;
    /**
     * Sample that prepareZoomChange keeps at anchorOffset pixels from the view's left edge, read
     * back by restoreViewState after the zoom.
     */
    private int anchorPos = -1;
    /**
     * Sample at extraOffset when setZoom was called; onZoomChanged converts it back to pixels at
     * the new zoom.
     */
    private int zoomAnchor = 0;
    private int anchorOffset = 0;
    /**
     * Marker positions in samples saved by prepareZoomChange while a segment is selected, so they
     * survive the change of pixel scale.
     */
    private int savedStart = 0;
    private int savedEnd = 0;
    /**
     * Every segment in edit order, including ones hidden by a replacement or by coveredBy; the
     * last element is the most recent edit, which undo pops first.
     */
    public final ArrayList<Segment> segments;
    /**
     * Segments taken off by undoSegment, popped from its end by redoSegment.
     */
    public final ArrayList<Segment> redoStack;
    /**
     * Sorted subset of segments that have no replacement and no coveredBy; the one list drawing,
     * filtering and hit testing read.
     */
    public final ArrayList<Segment> visibleSegments;
    private float density;
    public AudioDecoder soundData;
    public int startPos;
    public int endPos;
    /**
     * Left edge of the view in layout mode 0; in other modes it stays fixed and extraOffset moves.
     */
    private int scrollOffset;
    /**
     * Playback range in milliseconds computed by updateRange; togglePlayback seeks to rangeStart.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Finger x at touch down, reset when a scroll hits an edge so later deltas are measured from
     * there.
     */
    private float touchDownX;
    private int touchPlayback;
    /**
     * Marker, playhead and offset values captured at touch down; moves add the finger delta to
     * these rather than to the current values.
     */
    private int startMarkerDownPos;
    private int endMarkerDownPos;
    private int downScrollOffset;
    private int downExtraOffset;
    public boolean autoScroll = false;
    public boolean followPlayback = false;
    /**
     * scrollAnimating runs an eased scroll over animDuration seconds from animStartTime; animStart
     * is the distance still to cover at the start, and recentering means scrolling back toward the
     * start of the track.
     */
    private boolean scrollAnimating = false;
    private boolean recentering = false;
    private boolean flinging;
    private boolean pendingScroll = false;
    private int animStart = 0;
    private float animDuration = .8f;
    private long animStartTime = 0;
    /**
     * fillPath traces the gain envelope and trimPath draws a vertical line at each cut; both are
     * rebuilt by updateWaveformView and handed to the surrounding view.
     */
    private final Path fillPath;
    private final Path trimPath;
    /**
     * True while the touch that began on the playhead handle is dragging the playhead instead of
     * scrolling.
     */
    private boolean draggingPlayhead = false;
    private Segment selectedSegment;
    /**
     * Sample around which the selected segment is being edited, or -1
     */
    private int focusTime;
    /**
     * Supplies the waveform, the two markers and the envelope view; swapped by setLayout.
     */
    private SoundTrackLayout layout;

    /**
     * Only allocates state: waveform stays null until setupWaveform runs from initEditor or
     * setLayout, so calls that touch the waveform need one of those first.
     */
    public WaveEditorController(EditorActivity activity, SoundTrackLayout soundTrackLayout) {
        this.activity = activity;
        fillPath = new Path();
        trimPath = new Path();
        layout = soundTrackLayout;
        scroller = new OverScroller(activity);
        segments = new ArrayList<Segment>();
        redoStack = new ArrayList<Segment>();
        visibleSegments = new ArrayList<Segment>();
        minTouchPx = (int) AudioFileUtils.dpToPx(activity, 25);
    }

    /**
     * Scrolls the view along with the playhead, easing out a running recenter animation.
     */
    private void animateScroll(int playback) {
        // playbackDx is the view's left edge and dx the playhead's distance from it, both in
        // waveform pixels.
        int playbackDx = (scrollOffset + extraOffset);
        int width = waveform.getWidth();
        int halfWidth = width / 2;
        int dx = playback - playbackDx;
        float progress;
        long currentTime;
        int shift;
        if (scrollAnimating) {
            currentTime = System.currentTimeMillis();
            // progress is elapsed seconds over animDuration, so with 0.8 s, 400 ms in gives 0.5.
            progress = ((float) (currentTime - animStartTime) / 1000f) / animDuration;
            if (progress >= 1f) {
                scrollAnimating = false;
                progress = 1;
                // Restores the default length, since selectStartSegment and selectEndSegment
                // shorten it to 0.3 s for one animation.
                animDuration = .8f;
            }
            if (progress < 0) progress = 0;
            // Smoothstep easing: shift = (1 - p²(3 - 2p)) * animStart, so it falls from animStart
            // at p = 0 to 0 at p = 1; with animStart 300 and p = 0.25 it is (1 - 0.15625) * 300 =
            // 253.
            shift = (int) ((1f - (progress * progress * (3f - 2f * progress))) * animStart);
        } else
            shift = 0;

        // In mode 0 the view follows the playhead so it sits at half width, minus the shift still
        // left; playhead 1500, width 1000 and shift 100 give scrollOffset 900.
        if (layoutMode == 0) {
            // While recentering, scrollOffset eases from the old view start down to 0; when that
            // animation ends and the playhead is already past half width, a normal recenter
            // begins.
            if (recentering) {
                if (!scrollAnimating) {
                    recentering = false;
                    if (playback > halfWidth) startRecenter();
                }
                scrollOffset = shift;
            } else {
                scrollOffset = playback - halfWidth - shift;
            }
            if (scrollOffset < 0) scrollOffset = 0;
            else if (scrollOffset > totalLength) scrollOffset = totalLength;
        } else if (dx > halfWidth) {
            extraOffset = playback - halfWidth - shift;
        } else if (dx < 0) {
            extraOffset = playback - shift;
        }
        updateWaveformView();
    }

    /**
     * The handle sits at the playhead's x in view coordinates and at the vertical middle of the
     * waveform; a touch counts when it lies within minTouchPx of it on both axes and a segment
     * callback is set to receive the drag.
     */
    private boolean isTouchingHandle(int x, int y) {
        return Math.abs(waveform.getPlaybackPos() - getViewStart() - x) < minTouchPx
                && Math.abs(waveform.getHeight() / 2 - y) < minTouchPx
                && segmentCallback != null;
    }

    private void updateControlPoints(int px, int py, int cx, int cy) {
        // The type codes match those in getFilters: 0 fade-in, 1 volume, 2 fade-out, 3
        // ramp. Other types leave the previous points in place.
        int type = selectedSegment.type();
        switch (type) {
            case 1:
                // Volume has one handle at the segment's middle x and its level; an array of any
                // size but 2 is replaced, so (px 100, cx 300, py 80) gives (200, 80).
                if (controlPoints == null || controlPoints.length > 2)
                    controlPoints = new int[2];
                controlPoints[0] = (px + cx) / 2;
                controlPoints[1] = py;
                break;
            case 3:
                // Ramps store their middle handle and the end point; fades store both end points,
                // and an array of at least four entries is reused.
                if (controlPoints == null || controlPoints.length < 4)
                    controlPoints = new int[4];
                controlPoints[0] = (px + cx) / 2;
                controlPoints[1] = py;
                controlPoints[2] = cx;
                controlPoints[3] = cy;
                break;
            case 0:
            case 2:
                if (controlPoints == null || controlPoints.length < 4)
                    controlPoints = new int[4];
                controlPoints[0] = px;
                controlPoints[1] = py;
                controlPoints[2] = cx;
                controlPoints[3] = cy;
                break;
            default:
                return;
        }
    }

    /**
     * A segment can be dropped when it matches the one it replaces, or when it is a full
     * volume segment and no other segment is trimmed by it.
     */
    private boolean canRemoveSegment(Segment segment) {
        // A segment that replaces another is removable only when its values still equal that
        // original's.
        if (segment.original != null) return segment.hasSameValues(segment.original);
        // A new volume segment is kept whenever any segment in the list still has a nonzero trim.
        if (segment instanceof VolumeSegment) {
            for (Segment s : segments)
                if (s.trimStart != 0 || s.trimEnd != 0) return false;
        }
        // Otherwise the segment is removable only when it is a VolumeSegment at level exactly 1.
        return segment instanceof VolumeSegment && ((VolumeSegment) segment).level == 1;
    }

    /**
     * Synchronized with togglePlayback and pausePlayback so the playing flag and player state are
     * read together; runs on every frame while playing and after most edits.
     */
    private synchronized void updatePlayback() {
        if (playing) {
            int position = player.getPositionMillis();
            float seconds = position / 1000f;
            // playStartSeconds holds the seconds passed to the last togglePlaybackAt, and
            // positions earlier than that are ignored. It starts at -1, so nothing is filtered
            // before the first call.
            if (seconds >= playStartSeconds) {
                // The player position is turned into waveform pixels for the playhead, so position
                // 1500 ms maps to whatever pixel the current zoom gives for 1.5 s.
                int x = waveform.millisecsToPixels(position);
                waveform.setPlayback(x);
                // The listener is notified on every update while the playhead is at or past the
                // end marker; playback itself keeps running here.
                if (stopAtEnd && x >= endPos) {
                    if (editListener != null) editListener.onPlaybackEnd();
                }
                if (playbackListener != null)
                    playbackListener.onPlaybackProgress(seconds);
                // In follow mode the view scrolls with the playhead; otherwise it only starts
                // following once the playhead nears the right edge.
                if (followPlayback)
                    animateScroll(x);
                else keepPlayheadVisible(x);
            }
        }

        if (seekPending) {
            seekPending = false;
        }

        // Runs whether or not playback is on, so marker and waveform positions track scrolls and
        // edits too.
        layoutMarkers();
        // The view's left edge, clamped to 0..totalLength (for example -20 becomes 0), is passed
        // as the third argument with the marker positions.
        int playbackPos = clampOffset(scrollOffset + extraOffset);
        waveform.setParameters(startPos, endPos, playbackPos);
        waveform.invalidate();
    }

    /**
     * Told of playback progress in seconds from updatePlayback and, on the UI thread, when the
     * player completes.
     */
    public interface PlaybackListener {
        void onPlaybackProgress(float timeSeconds);

        void onFinished();
    }
    /**
     * Receives editor events: loading results, touch and drag phases, tapped positions in seconds,
     * playback reaching the end marker and, outside mode 0, the sample at the scroll position.
     */
    public interface EditListener {
        void onPositionChanged(float seconds);

        void onLoadComplete();

        void onTouchStart(int layoutMode);

        void onRelease();

        void onLoadError();

        void onDragStart();

        void onDragEnd();

        void onPlaybackEnd();

        void onScrollPositionChanged(int sample);
    }

    /**
     * Receives drags of the playhead handle with the layout mode, the view offset and the playhead
     * x in waveform pixels.
     */
    public interface SegmentCallback {
        void onSegmentDragStart(int layoutMode, int scrollOffset, int playbackPos);

        void onSegmentDrag(int layoutMode, int scrollOffset, int playbackX);

        void onSegmentDragEnd(int layoutMode, int scrollOffset, int playbackX);
    }

    /**
     * Called on the UI thread through onLoadSucceeded; progressCircle is looked up in initEditor.
     */
    private void hideProgress() {
        progressCircle.hide();
    }

    /**
     * Posted to the waveform by initEditor so decoding starts after the view's queued work; the
     * decoder reports back through its DecodeListener.
     */
    private void computeWaveform() {
        soundData.computeWaveform(layoutMode);
    }

    /**
     * Converts marker positions from waveform pixels to view coordinates and centers each marker
     * on its position; startPos 500, view start 200 and a 40 px marker give a left margin of 280.
     */
    private void layoutMarkers() {
        int startWidth = layout.startMarker.getParamWidth();
        int endWidth = layout.endMarker.getParamWidth();
        int playbackDx = scrollOffset + extraOffset;
        int startX = startPos - playbackDx - startWidth / 2;
        int endX = endPos - playbackDx - endWidth / 2;
        FrameLayout.LayoutParams startLayout = (FrameLayout.LayoutParams)
                layout.startMarker.getLayoutParams();
        FrameLayout.LayoutParams endLayout = (FrameLayout.LayoutParams)
                layout.endMarker.getLayoutParams();

        // Set the starting left-hand margins based on the current marker positions.
        if (startLayout != null) {
            startLayout.leftMargin = startX;
            // The end marker's parameters are assumed to exist whenever the start marker's do.
            endLayout.leftMargin = endX;
            layout.startMarker.requestLayout();
            layout.endMarker.requestLayout();
        }
    }

    private void notifyPlaybackFinished() {
        // Reached through onPlaybackComplete on the UI thread.
        playbackListener.onFinished();
    }

    /**
     * Put the segment center at the focus sample, or at its midpoint when none is set
     */
    private void centerSegment(Segment segment) {
        if (focusTime != -1) segment.center = focusTime;
        else segment.center = (segment.start + segment.end) / 2;
    }

    /**
     * Called by the player when playback ends: the listener notice is posted to the UI thread
     * while the pause happens at once on the calling thread.
     */
    private void onPlaybackComplete() {
        activity.runOnUiThread(this::notifyPlaybackFinished);
        pausePlayback();
    }

    /**
     * Needs a selected segment: its rendering is reverted, its range and the neighbours' trims are
     * recomputed from the markers, segments in view are reapplied and the envelope path is
     * rebuilt.
     */
    private void refreshSegments() {
        waveform.revertSegment(selectedSegment);
        updateSegmentBounds();
        drawVisibleSegments();
        updateWaveformView();
    }

    /**
     * Run by player.seek once the seek has finished, so playback starts at rangeStart.
     */
    private void startPlayback() {
        playing = true;
        player.play();
        autoScroll = true;
        // pendingScroll, set by markPendingLoad, is used once: the first start recenters the view
        // and switches to follow mode.
        if (pendingScroll) {
            pendingScroll = false;
            startRecenter();
            followPlayback = true;
        }
        updatePlayback();
    }

    private void updateSegmentBounds() {
        // Marker pixels become samples clamped to 0..numSamples, and the selected segment takes
        // that range.
        int start = waveform.pixelsToSamples(startPos);
        int end = waveform.pixelsToSamples(endPos);
        start = start < 0 ? 0 : start;
        end = end > soundData.numSamples ? soundData.numSamples : end;

        selectedSegment.setRange(start, end);
        for (Segment segment : visibleSegments) if (segment != selectedSegment) {
            // A visible cut gets its whole length as trimStart when it starts inside the selection
            // and 0 otherwise, which updateWaveformView and commitSegment treat as fully trimmed.
            if (segment instanceof CutSegment) {
                segment.trimStart = segment.start >= selectedSegment.start
                        && segment.start < selectedSegment.end ? segment.length() : 0;
                continue;
            }
            // segment before current one
            if (segment.start < focusTime) {
                // An earlier segment loses its overlap with the selection from its end: ending at
                // 10000 with the selection starting at 8000 gives trimEnd 2000; no overlap gives
                // 0.
                int dx = segment.end - start;
                segment.setTrim(0, dx < 0 ? 0 : dx);
            }
            // segment past current one
            else if (segment.start > focusTime) {
                // A later segment loses its overlap from its start: selection end 20000 and
                // segment start 19000 give trimStart 1000. A segment starting exactly at focusTime
                // is left untouched.
                int dx = end - segment.start;
                segment.setTrim(dx < 0 ? 0 : dx, 0);
            }
        }
    }

    private void setupWaveform(boolean init) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Density comes from the default display and is passed to the waveform along with the
        // sound data.
        density = metrics.density;
        layout.surroundingView.setVisibility(View.VISIBLE);
        layout.surroundingView.setOnFingerTouchListener(touchListener);
        layout.surroundingView.attachActivity(activity);
        // Markers stay hidden until a segment is selected or snapToNearestSegment shows them.
        layout.startMarker.setVisibility(View.GONE);
        layout.endMarker.setVisibility(View.GONE);
        layout.startMarker.setListener(this);
        layout.endMarker.setListener(this);
        waveform = layout.waveform;
        // initEditor passes false, so on that path WaveformLoadTask attaches the listener only
        // after loading; setLayout passes true.
        if (init) waveform.setListener(this);

        totalLength = 0;
        // The sound data is attached only when it exists and the view has none yet; otherwise
        // totalLength is read from what the view already holds.
        if (soundData != null && !waveform.hasSoundFile()) {
            waveform.setSoundFile(soundData, zoomLevel);
            waveform.setDensity(density);
            waveform.invalidate();
            totalLength = waveform.maxPos();
        } else totalLength = waveform.maxPos();
        waveform.setPlayback(0);
        updatePlayback();
        updateWaveformView();
    }

    private void updateRange(int start) {
        // The range runs from the given pixel to the next boundary: up to startPos when before it,
        // to the end of the track when past endPos, otherwise to endPos. With markers at 300 and
        // 600, a start at 100 ends at 300.
        rangeStart = waveform.pixelsToMillisecs(start);
        if (start < startPos)
            rangeEnd = waveform.pixelsToMillisecs(startPos);
        else if (start > endPos)
            rangeEnd = waveform.pixelsToMillisecs(totalLength);
        else
            rangeEnd = waveform.pixelsToMillisecs(endPos);
    }

    private void addVolumeSegment(float level) {
        // The segment spans the markers in samples and is appended, so changeSegmentType finds it
        // as the last element; it is rendered at once.
        int start = waveform.pixelsToSamples(startPos);
        int end = waveform.pixelsToSamples(endPos);
        VolumeSegment volumeSegment = new VolumeSegment(start, end, level);
        segments.add(volumeSegment);
        waveform.applySegment(volumeSegment);
        waveform.invalidate();
    }

    private void scrollByDeltaX(float x) {
        // Dragging left raises the offset: down at x 500 with offset 200, then moving to 450 gives
        // 250.
        int diff = (int) (touchDownX - x);
        int target = downScrollOffset + diff;
        // At either edge the down reference is moved to the current finger, so reversing direction
        // scrolls at once instead of first undoing the overshoot.
        if (target < 0) {
            target = 0;
            touchDownX = (int) x;
            downScrollOffset = 0;
        } else if (target >= totalLength) {
            target = totalLength;
            touchDownX = x;
            downScrollOffset = totalLength;
        }
        scrollOffset = target;
    }

    public void addDefaultSegments() {
        // Needs a non-empty list. The fades join the group of the last segment; an ungrouped one
        // first takes the list size as its group so undo removes it together with the fades.
        int groupID = segments.get(segments.size() - 1).group;
        if (groupID == -1) {
            groupID = segments.size();
            segments.get(segments.size() - 1).group = groupID;
        }
        Segment fadeSegment = null, envelope = null;
        // Takes the first visible fade-in and fade-out, which keep their place and only join the
        // group.
        for (Segment segment : visibleSegments) {
            if (fadeSegment == null && segment instanceof FadeInSegment)
                fadeSegment = segment;
            else if (envelope == null && segment instanceof FadeOutSegment)
                envelope = segment;
        }
        // Current renderings are reverted before the list changes; redrawSegments reapplies them
        // afterwards.
        hideAllSegments();
        // n is half the clip's samples, the upper limit for the fade window.
        int n = soundData.getNumSamples() / 2;
        // It starts as the clip duration in seconds. The fade window is 0.5 s for clips over 4 s,
        // 0.25 s over 2 s, and one eighth of the duration otherwise, so 1.6 s gives 0.2 s, which
        // is 8820 samples at 44100 Hz. It is capped at half the samples.
        float fadeSeconds = getDurationSeconds();
        if (fadeSeconds > 4) fadeSeconds = .5f;
        else if (fadeSeconds > 2) fadeSeconds = .25f;
        else fadeSeconds = fadeSeconds / 8;
        int windowSize = (int) (fadeSeconds * soundData.getSampleRate());
        windowSize = windowSize > n ? n : windowSize;
        // 0.025 s in samples, 1102 at 44100 Hz: the fade-in starts that far before the start
        // marker and the fade-out ends that far after the end marker.
        int padding = (int) (.025f * soundData.getSampleRate());
        int fadeStartPos = waveform.pixelsToSamples(startPos) - padding;
        int envelopeOffset = waveform.pixelsToSamples(endPos) + padding;
        if (fadeStartPos < 0) fadeStartPos = 0;
        boolean hasFadeIn = fadeSegment != null;
        boolean hasFadeOut = envelope != null;
        if (fadeSegment == null)
            fadeSegment = new FadeInSegment(fadeStartPos, fadeStartPos + windowSize, 0, 1);
        if (envelope == null)
            envelope = new FadeOutSegment(envelopeOffset - windowSize, envelopeOffset, 1, 0);
        // Both fades, new or existing, are moved into the group so they are undone together with
        // the last segment.
        fadeSegment.group = groupID;
        envelope.group = groupID;
        // Centers are the midpoints, so a fade over 0..8820 gets center 4410.
        fadeSegment.center = (fadeSegment.start + fadeSegment.end) / 2;
        envelope.center = (envelope.end + envelope.start) / 2;
        // only add the new fades when they don't overlap an existing one
        if (!hasFadeIn) {
            if (hasFadeOut) {
                if (fadeSegment.end < envelope.start) segments.add(fadeSegment);
            } else segments.add(fadeSegment);
        }
        if (!hasFadeOut) {
            if (hasFadeIn) {
                if (envelope.start > fadeSegment.end) segments.add(envelope);
            } else segments.add(envelope);
        }
        // The new fades are added to the visible list, rendered and drawn, and the markers are
        // laid out again.
        rebuildVisibleSegments();
        redrawSegments();
        updateWaveformView();
        updatePlayback();
    }

    private void scrollExtraByDeltaX(float x) {
        // Same as scrollByDeltaX, but moving extraOffset from its value at touch down.
        int diff = (int) (touchDownX - x);
        int target = downExtraOffset + diff;
        if (target < 0) {
            target = 0;
            touchDownX = (int) x;
            downExtraOffset = 0;
        } else if (target >= totalLength) {
            target = totalLength;
            touchDownX = x;
            downExtraOffset = totalLength;
        }
        extraOffset = target;
    }

    private void addFadeInSegment(float startLevel, float endLevel) {
        int start = waveform.pixelsToSamples(startPos);
        int end = waveform.pixelsToSamples(endPos);
        // Levels are passed through unchanged; changeSegmentType supplies them, swapped when
        // converting a fade-out.
        FadeInSegment fadeInSegment = new FadeInSegment(start, end, startLevel, endLevel);
        segments.add(fadeInSegment);
        waveform.applySegment(fadeInSegment);
        waveform.invalidate();
    }

    private void addFadeOutSegment(float startLevel, float endLevel) {
        int start = waveform.pixelsToSamples(startPos);
        int end = waveform.pixelsToSamples(endPos);
        FadeOutSegment fadeOutSegment = new FadeOutSegment(start, end, startLevel, endLevel);
        segments.add(fadeOutSegment);
        waveform.applySegment(fadeOutSegment);
        waveform.invalidate();
    }

    private synchronized void togglePlayback() {
        // already playing: stop
        if (playing) {
            pausePlayback();
            return;
        } else if (player == null) {
            return;
        }
        // Completion of playback runs onPlaybackComplete, which calls playbackListener, so that
        // listener must be set before playback starts.
        player.setCompletionListener(this::onPlaybackComplete);
        // Playback always starts from rangeStart; startPlayback runs when the seek completes.
        player.seek(rangeStart, this::startPlayback);
    }

    private void addRampSegment(float middleLevel) {
        int start = waveform.pixelsToSamples(startPos);
        int end = waveform.pixelsToSamples(endPos);
        // The edge level starts at 1 and only the middle level comes from the caller.
        RampSegment rampSegment = new RampSegment(start, end, middleLevel, 1);
        segments.add(rampSegment);
        waveform.applySegment(rampSegment);
        waveform.invalidate();
    }

    private void restoreViewState() {
        // After a zoom, the anchor sample is mapped to its new pixel and placed anchorOffset
        // pixels from the left edge; an anchor at 4000 px with offset 500 gives a view start of
        // 3500, clamped to 0..maxPos.
        int total = waveform.maxPos();
        int playbackDx = waveform.samplesToPixels(anchorPos);

        waveform.setPlayback(playbackDx);
        if (layoutMode == 0) {
            scrollOffset = playbackDx - anchorOffset;
            if (scrollOffset > total) scrollOffset = total;
            else if (scrollOffset < 0) scrollOffset = 0;
        } else {
            extraOffset = playbackDx - anchorOffset;
            if (extraOffset > total) extraOffset = total;
            else if (extraOffset < 0) extraOffset = 0;
        }

        // Marker positions come back from the samples saved by prepareZoomChange, so a selection
        // keeps its samples at the new scale.
        if (selectedSegment != null) {
            startPos = waveform.samplesToPixels(savedStart);
            endPos = waveform.samplesToPixels(savedEnd);
        }
    }

    public void togglePlaybackAt(float seconds) {
        playStartSeconds = seconds;
        int position = waveform.secondsToPixels(seconds);
        // Positions at or past the end restart from 0. Since togglePlayback toggles, a call while
        // playing stops playback instead of seeking.
        updateRange(position >= totalLength ? 0 : position);
        togglePlayback();
    }

    private void addCutSegment() {
        // A cut is only rendered here; shifting the later segments happens in collapseSegment when
        // the selection is removed.
        int start = waveform.pixelsToSamples(startPos);
        int end = waveform.pixelsToSamples(endPos);
        CutSegment removeSegment = new CutSegment(start, end);
        segments.add(removeSegment);
        waveform.applySegment(removeSegment);
        waveform.invalidate();
    }

    /**
     * @param force Also attach fully covered cut segments to this segment
     */
    private void commitSegment(Segment segment, boolean force) {
        if (segment == null) return;
        ArrayList<Segment> newChildren = new ArrayList<Segment>();
        // The group id of this commit is the list size before the clones are added.
        int groupId;
        // The bounds at commit are kept as the original bounds, which reapplyCuts uses to render
        // cuts in the unshifted timeline.
        segment.originalStart = segment.start;
        segment.originalEnd = segment.end;
        // Every segment changed by this commit shares this id, so undo, which pops from the end
        // while the group matches, removes them together.
        groupId = segments.size();
        for (Segment child : visibleSegments) {
            // skip segments with no parameter changes
            if (child.trimStart == 0 &&
                    child.trimEnd == 0) continue;
            // A partly trimmed segment is replaced by a copy cut to its trimmed bounds; the
            // original stays in the list hidden by replacement so undo can bring it back.
            if (child.trimStart + child.trimEnd < child.length()) {
                Segment clone = child.copy();
                clone.original = child;
                clone.start = child.trimmedStart();
                clone.end = child.trimmedEnd();
                clone.trimStart = 0;
                clone.trimEnd = 0;
                clone.group = groupId;
                newChildren.add(clone);
                child.replacement = clone;
                child.trimStart = 0;
                child.trimEnd = 0;
            } else if (child instanceof CutSegment) {
                child.trimStart = 0;
                if (force) child.coveredBy = segment;
            } else // fully covered by the segment
                child.coveredBy = segment;
        }

        // move clone segments before the committed segment
        if (newChildren.size() > 0) {
            // The committed segment is moved after its clones so it stays the last element and
            // undo removes it first.
            Segment filter = segments.remove(segments.indexOf(segment));
            segments.addAll(newChildren);
            segments.add(filter);
            filter.group = groupId;
        }
        rebuildVisibleSegments();
    }

    private void selectSegment(Segment original, int x) {
        // Editing works on a copy: the copy is appended and the original is hidden by replacement
        // until cancelEditing detaches the copy.
        Segment clone = original.copy();
        segments.add(clone);
        selectedSegment = clone;
        original.replacement = clone;
        clone.original = original;
        rebuildVisibleSegments();
        updateWaveformView();
        layout.surroundingView.setSelected(true);
        // A collapsed segment is first shrunk to one sample at x, a sample position.
        if (selectedSegment.collapsed)
            setSegmentPoint(selectedSegment, x);

        // The markers take the segment's bounds and focusTime its middle sample, which
        // updateSegmentBounds uses to tell neighbours before from neighbours after.
        startPos = waveform.samplesToPixels(selectedSegment.start);
        endPos = waveform.samplesToPixels(selectedSegment.end);
        focusTime = (selectedSegment.start + selectedSegment.end) / 2;
    }

    public float[] getFilters() {
        // Five floats per segment in visible order: type code, start sample, end sample and two
        // levels; a volume segment at 0.5 over 1000..5000 gives 1, 1000, 5000, 0.5, 0.5. Cuts add
        // nothing.
        ArrayList<Float> list = new ArrayList<Float>();
        for (Segment segment : visibleSegments) {
            if (segment instanceof VolumeSegment) {
                list.add(1f);
                list.add((float) segment.start);
                list.add((float) segment.end);
                list.add(((VolumeSegment) segment).level);
                list.add(((VolumeSegment) segment).level);
            }
            // This check is not chained to the volume check above, so a segment that is both a
            // VolumeSegment and one of these types adds two records.
            if (segment instanceof RampSegment) {
                list.add(3f);
                list.add((float) segment.start);
                list.add((float) segment.end);
                list.add(((RampSegment) segment).middleLevel);
                list.add(((RampSegment) segment).edgeLevel);
            } else if (segment instanceof FadeInSegment) {
                list.add(0f);
                list.add((float) segment.start);
                list.add((float) segment.end);
                list.add(((FadeInSegment) segment).startLevel);
                list.add(((FadeInSegment) segment).endLevel);
            } else if (segment instanceof FadeOutSegment) {
                list.add(2f);
                list.add((float) segment.start);
                list.add((float) segment.end);
                list.add(((FadeOutSegment) segment).startLevel);
                list.add(((FadeOutSegment) segment).endLevel);
            }
        }
        int size = list.size();
        float[] arr;
        if (size > 0) {
            arr = new float[size];
            for (int i = 0; i < size; i++)
                arr[i] = list.get(i);
        } else
            arr = new float[0];
        return arr;
    }

    /**
     * Total samples a cut removes, counting cuts attached to it recursively: a 2000-sample cut
     * covering a 500-sample cut that covers nothing gives 2500.
     */
    private int countRemovedBefore(Segment target) {
        int removed = 0;
        for (Segment segment : segments)
            if (segment instanceof CutSegment
                    && segment.coveredBy == target)
                removed += countRemovedBefore(segment);
        return removed + target.length();
    }

    /**
     * Re-add an undone segment and re-attach the segments it covers
     */
    private void restoreSegment(Segment segment) {
        // A cut goes back through collapseSegment, which attaches what it covers and shifts later
        // segments left again.
        if (segment instanceof CutSegment)
            collapseSegment(segment);
        else {
            // restore all children
            for (Segment child : visibleSegments)
                if (!(child instanceof CutSegment)
                        && child.start >= segment.lowerBound()
                        && child.start < segment.upperBound()
                        && child.end >= segment.lowerBound()
                        && child.end < segment.upperBound())
                    child.coveredBy = segment;
            // The segment it replaced is hidden again before the visible list is rebuilt.
            if (segment.original != null) segment.original.replacement = segment;
            segments.add(segment);
            rebuildVisibleSegments();
        }
    }

    public int[] getSegmentRanges() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Each visible cut yields its start and end in the uncut timeline: its start is moved
        // right by all earlier removed samples. Cuts at 1000 (500 long) and 3000 (200 long) give
        // 1000, 1500, 3500, 3700.
        int offset = 0;
        for (Segment segment : visibleSegments)
            if (segment instanceof CutSegment) {
                int removed = countRemovedBefore(segment);
                int start = segment.start + offset;
                list.add(start);
                list.add(start + removed);
                offset += removed;
            }
        int size = list.size();
        int[] ret;
        if (size > 0) {
            ret = new int[size];
            for (int i = 0; i < size; i++)
                ret[i] = list.get(i);
        } else
            ret = new int[0];
        return ret;
    }

    private void clearSelection() {
        controlPoints = null;
        // Passing null clears the handles drawn by the envelope view.
        layout.surroundingView.setControlPoints(controlPoints);
        layout.surroundingView.setSelected(false);
    }

    /**
     * Revert the rendering of the segments that overlap the visible area
     */
    private void hideSegmentsOffscreen() {
        int start = getViewStart();
        int sampleStart = waveform.pixelsToSamples(start);
        // A segment counts when its start or end sample lies in the view; one with both ends
        // outside the view is left alone.
        int sampleEnd = waveform.pixelsToSamples(start
                + waveform.getMeasuredWidth());
        for (Segment segment : visibleSegments) {
            if (segment instanceof CutSegment) continue;
            if ((segment.start >= sampleStart && segment.start < sampleEnd)
                    || (segment.end >= sampleStart && segment.end < sampleEnd))
                waveform.revertSegment(segment);
        }
    }

    private void keepPlayheadVisible(int x) {
        // When playback passes three quarters of the width (750 of 1000 px) while auto-scroll is
        // on, the view recenters and then follows the playhead.
        int dx = x - getViewStart();
        int width = waveform.getWidth();
        if (dx > width - width / 4 && autoScroll) {
            startRecenter();
            followPlayback = true;
        }
    }

    private void resetStartToZero() {
        // The end limit is recomputed too, which in mode 0 with no selection moves endPos to the
        // end of the track.
        startPos = waveform.secondsToPixels(0);
        updateEndBounds();
    }

    private void checkScrollEdge() {
        // Auto-scroll comes back only when the playhead is strictly inside the view after a touch
        // or fling.
        int dx = getPlaybackPos() - getViewStart();
        if (dx > 0 && dx < waveform.getWidth())
            autoScroll = true;
    }

    private void clearSegmentTrims() {
        for (Segment segment : visibleSegments) {
            segment.trimStart = 0;
            segment.trimEnd = 0;
        }
    }

    private void startWaveformTask() {
        new WaveformLoadTask(this).execute();
    }

    public void selectStartSegment() {
        // Without a break, the last visible fade-in and fade-out are the ones used.
        Segment fadeSegment = null, envelope = null;
        for (Segment segment : visibleSegments) {
            if (segment instanceof FadeInSegment)
                fadeSegment = segment;
            if (segment instanceof FadeOutSegment)
                envelope = segment;
        }
        // An existing fade-in is selected for editing and the markers shown.
        if (fadeSegment != null) {
            selectSegment(fadeSegment, (fadeSegment.start + fadeSegment.end) / 2);
            layout.startMarker.setVisibility(View.VISIBLE);
            layout.endMarker.setVisibility(View.VISIBLE);
            layout.waveform.markersVisible = true;
            updatePlayback();
        } else {
            if (envelope != null && envelope.start == 0) {
                // A fade-out starting at sample 0 moves to sample 1 so it starts after focusTime
                // 0, which makes updateSegmentBounds trim its start rather than its end.
                envelope.start++;
                envelope.originalStart++;
                focusTime = 0;
            }
            startPos = 0;
            // A new fade-in spans the first 0.5 s, or half the clip when it is 1 s or shorter,
            // capped at the fade-out's start and the track length.
            float seconds = getDurationSeconds() > 1 ? .5f : getDurationSeconds() / 2;
            int width = waveform.secondsToPixels(seconds);
            if (envelope != null)
                width = Math.min(width, envelope.start);
            endPos = width;
            if (endPos > totalLength) endPos = totalLength;
            changeSegmentType(0);
        }
        // A 0.3 s recenter, which animateScroll resets to 0.8 s when it ends.
        animDuration = .3f;
        beginRecenter();
    }

    private void flingScroll(float velocityX) {
        // The fling runs over the view's left edge; outside mode 0 its minimum is scrollOffset so
        // extraOffset cannot go below 0.
        int playbackDx = scrollOffset + extraOffset;
        int minX = layoutMode == 0 ? 0 : scrollOffset;
        int maxX = totalLength;
        scroller.forceFinished(true);
        // Velocity is negated because a finger moving right scrolls toward earlier audio.
        scroller.fling(playbackDx, 0, -(int) velocityX, 0, minX, maxX, 0, 0);
        flinging = true;
        touchDownX = 0;
        // The first step runs now and onFrame continues until the scroller finishes.
        continueFling();
    }

    public void selectEndSegment() {
        Segment fadeSegment = null, envelope = null;
        for (Segment segment : visibleSegments) {
            if (segment instanceof FadeInSegment) fadeSegment = segment;
            if (segment instanceof FadeOutSegment) envelope = segment;
        }
        if (envelope != null) {
            // An existing fade-out is selected; otherwise a new one is built ending at the track's
            // end.
            selectSegment(envelope, (envelope.start + envelope.end) / 2);
            layout.startMarker.setVisibility(View.VISIBLE);
            layout.endMarker.setVisibility(View.VISIBLE);
            layout.waveform.markersVisible = true;
            updatePlayback();
        } else {
            // A fade-in that ends on the last sample is shortened by one and focusTime set to that
            // last sample.
            if (fadeSegment != null && fadeSegment.end == soundData.numSamples) {
                fadeSegment.end--;
                fadeSegment.originalEnd--;
                focusTime = soundData.numSamples - 1;
            }
            endPos = totalLength;
            // The new fade-out covers the last 0.5 s, or half the clip when it is 1 s or shorter,
            // starting no earlier than the fade-in's start and within 0..endPos.
            float seconds = getDurationSeconds() > 1 ? .5f : getDurationSeconds() / 2;
            int width = waveform.secondsToPixels(seconds);
            width = endPos - width;
            if (fadeSegment != null)
                width = Math.max(fadeSegment.start, width);
            startPos = width;
            if (startPos > endPos) startPos = endPos;
            if (startPos < 0) startPos = 0;
            changeSegmentType(2);
        }
        animDuration = .3f;
        beginRecenter();
    }

    public void markPendingLoad() {
        // Only marks the next playback start to recenter when a waveform and a player exist.
        if (waveform != null && player != null) {
            pendingScroll = true;
        }
    }

    public void setEditListener(EditListener editListener) {
        this.editListener = editListener;
    }

    public void setZoomLevel(int level) {
        zoomLevel = level;
    }

    public void seekToSeconds(float seconds) {
        // Moves the playhead only; togglePlaybackAt is what starts playback at a time.
        int pixel = waveform.secondsToPixels(seconds);
        waveform.setPlayback(pixel);
        updatePlayback();
        seekPending = true;
    }

    public float getDurationSeconds() {
        // Samples over sample rate, so 88200 samples at 44100 Hz is 2.0 s.
        return soundData.getNumSamples() / (soundData.getSampleRate() * 1f);
    }

    public void setSegmentCallback(SegmentCallback segmentCallback) {
        this.segmentCallback = segmentCallback;
    }

    private Segment segmentAt(int t) {
        // t is in waveform pixels; the first non-cut visible segment whose half-open sample range
        // holds it is returned, or null.
        int value = waveform.pixelsToSamples(t);
        for (Segment segment : visibleSegments) {
            if (segment instanceof CutSegment) continue;
            if (value >= segment.start && value < segment.end)
                return segment;
        }
        return null;
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public Segment lastSegment() {
        // Needs a non-empty list, since get(-1) throws IndexOutOfBoundsException.
        return segments.get(segments.size() - 1);
    }

    public void restoreState(WaveformState state) {
        // A null state leaves the view as it is.
        if (state != null) {
            scrollOffset = state.scrollOffset;
            extraOffset = state.extraOffset;
            waveform.setPlayback(state.playback);
            updatePlayback();
        }
    }

    /**
     * Right edge of the scrollable range in pixels, plus two pixels of tolerance
     */
    private int maxPlaybackX() {
        // Mode 0 allows the whole track; otherwise the limit is the view start plus the activity's
        // duration minus its position, capped at maxPos: start 100, difference 400 and total 450
        // give 452.
        if (layoutMode == 0)
            return waveform.maxPos() + 2;
        else {
            int lastSample = activity.getDuration() - activity.getPosition();
            int total = waveform.maxPos();
            int x = (scrollOffset + extraOffset) + lastSample;
            if (x > total) x = total;
            return x + 2;
        }
    }

    public void setZoom(int percent) {
        // The sample at extraOffset is recorded before the waveform changes scale, and
        // onZoomChanged finishes the change once the waveform calls back.
        zoomAnchor = waveform.pixelsToSamples(extraOffset);
        zoomLevel = percent;
        waveform.setZoomLevel(percent);
        zoomPending = true;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Selects the segment at the center of the view, or places the markers around a free spot
     *
     * @return true if no existing segment was selected
     */
    public boolean snapToNearestSegment() {
        // centerX is the middle of the visible part of the track and delta an eighth of its width:
        // view start 0, limit 2000 and width 800 give centerX 400 and delta 100.
        int playbackDx = scrollOffset + extraOffset;
        int maxX = maxPlaybackX();
        int centerX = playbackDx + (Math.min(maxX - playbackDx, waveform.getWidth()) / 2);
        int delta = Math.min(waveform.getWidth(), maxX - playbackDx);
        delta /= 8;
        Segment segment = segmentAt(centerX);
        // prefer a free spot next to the center over an existing segment
        if (segment != null && !segment.collapsed) {
            int shifted = centerX + delta;
            if (segmentAt(shifted) != null) {
                shifted = centerX - delta;
                if (segmentAt(shifted) == null) {
                    centerX = shifted;
                    segment = null;
                }
            } else {
                centerX = shifted;
                segment = null;
            }
        }

        if (segment != null) {
            // The existing segment is selected, with the center as the point for a collapsed one.
            selectSegment(segment, waveform.pixelsToSamples(centerX));
        } else {
            // If a segment lies within delta of the center, the range shrinks to a quarter of
            // delta and then to zero width, so new markers do not overlap a neighbour.
            if (segmentAt(centerX - delta) != null
                    ||
                    segmentAt(centerX + delta) != null) {
                delta /= 4;
                if (segmentAt(centerX - delta) != null
                        ||
                        segmentAt(centerX + delta) != null) delta = 0;
            }
            startPos = centerX - delta;
            endPos = delta + centerX;
            // focusTime becomes the center sample so later trims split neighbours around it.
            focusTime = waveform.pixelsToSamples(centerX);
        }
        layout.startMarker.setVisibility(View.VISIBLE);
        layout.endMarker.setVisibility(View.VISIBLE);
        layout.waveform.markersVisible = true;
        updatePlayback();
        return segment == null;
    }

    public int getPlaybackPos() {
        return waveform.getPlaybackPos();
    }

    private void setSegmentPoint(Segment segment, int x) {
        // Start and end are set straight from x, giving a one-sample range.
        segment.start = x;
        segment.end = x + 1;
    }

    public int getViewStart() {
        return scrollOffset + extraOffset;
    }

    public Segment getSelectedSegment() {
        return selectedSegment;
    }

    private void continueFling() {
        // Each step moves scrollOffset in mode 0, or extraOffset relative to scrollOffset
        // otherwise, then updates limits, the selection and the drawing.
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            if (layoutMode == 0)
                scrollOffset = x;
            else {
                extraOffset = x - scrollOffset;
                if (editListener != null) editListener.onScrollPositionChanged
                        (waveform.pixelsToSamples(extraOffset));
            }
            updateEndBounds();
            if (selectedSegment != null) refreshSegments();
            updatePlayback();
            updateWaveformView();
        } else {
            // When the fling ends, auto-scroll resumes if the playhead is in view.
            flinging = false;
            checkScrollEdge();
        }
    }

    /**
     * Rebuilds the sorted list of segments that are neither replaced nor covered
     */
    private void rebuildVisibleSegments() {
        visibleSegments.clear();
        for (Segment segment : segments)
            if (segment.replacement == null && segment.coveredBy == null)
                visibleSegments.add(segment);
        // Sorted by Segment's own ordering; drawing, hit tests and range lists depend on this
        // order.
        Collections.sort(visibleSegments);
    }

    public int getSelectedType() {
        return selectedSegment == null ? -1 : selectedSegment.type();
    }

    private void startRecenter() {
        // The distance to cover is from the player's current position to the view's center (capped
        // at totalLength): position 1800 px, view start 1000 and width 1000 give 300, which
        // animateScroll eases to 0.
        int playbackDx = waveform.millisecsToPixels(player.getPositionMillis());
        int width = waveform.getWidth();
        int halfWidth = width / 2;
        int x = getViewStart() + halfWidth;
        animStart = playbackDx - (x > totalLength ? totalLength : x);
        // near the start, scroll back from the current offset instead
        if (playbackDx < halfWidth) {
            recentering = true;
            animStart = getViewStart();
        } else recentering = false;
        animStartTime = System.currentTimeMillis();
        scrollAnimating = true;
    }

    private int clampOffset(int offset) {
        // Limits an offset to 0..totalLength.
        if (offset < 0) offset = 0;
        else offset = offset > totalLength ? totalLength : offset;
        return offset;
    }

    private void collapseSegment(Segment segment) {
        // Cuts starting within its bounds (end inclusive) and non-cuts lying wholly inside them
        // become covered; the rest starting at or after its start move left by its length, so with
        // a cut at 1000..3000 a segment at 5000..6000 moves to 3000..4000.
        int removedSegLen = segment.length();

        for (Segment child : visibleSegments) {
            if (child instanceof CutSegment) {
                if (child.start >= segment.start && child.start <= segment.end)
                    child.coveredBy = segment;
            } else if (child.start >= segment.lowerBound() && child.end <= segment.upperBound())
                child.coveredBy = segment;
            if (child.replacement != null
                    || child.coveredBy != null) continue;

            // shift all segments that come after the removed segment to the left
            if (child.start >= segment.start) {
                child.start -= removedSegLen;
                child.end -= removedSegLen;
            }
        }

        // After the cut is rendered the track width changes, so totalLength, the end limit and the
        // start marker are reset and the markers hidden.
        waveform.applySegment(segment);
        segments.add(segment);
        rebuildVisibleSegments();
        redrawSegments();
        updateWaveformView();
        totalLength = waveform.maxPos();
        startPos = 0;
        updateEndBounds();
        layout.startMarker.setVisibility(View.GONE);
        layout.endMarker.setVisibility(View.GONE);
        updatePlayback();
    }

    /**
     * @return True while playback is running
     */
    public boolean isPlaying() {
        return playing;
    }

    public void updateEndBounds() {
        int maxEnd;
        // Mode 0 with no selection puts the end marker at the end of the track.
        if (layoutMode == 0) {
            if (selectedSegment == null)
                endPos = waveform.maxPos();
            maxEnd = waveform.maxPos();
        } else {
            // Other modes limit the end to the view start plus the activity's duration minus its
            // position, capped at maxPos, and keep startPos at or below endPos.
            int lastSample = activity.getDuration() - activity.getPosition();
            int total = waveform.maxPos();
            int x = (scrollOffset + extraOffset) + lastSample;
            if (selectedSegment != null) {
                maxEnd = Math.min(x, total);
                if (endPos > totalLength)
                    endPos = totalLength;
            } else endPos = maxEnd = Math.min(x, total);
            if (startPos > endPos)
                startPos = endPos;
        }
        // The waveform limits its drawing to maxEnd.
        waveform.setEndLimit(maxEnd);
    }

    public void setLayout(SoundTrackLayout sound_track_layout) {
        // null detaches the views; passing the current layout does nothing; a new one is wired
        // with its listener set at once.
        if (sound_track_layout == null) {
            waveform = null;
            layout = null;
        } else if (sound_track_layout != layout) {
            layout = sound_track_layout;
            setupWaveform(true);
        }
    }

    public void initEditor(String[] args, final int[] data) {
        // Views are wired first so findViewById and the waveform exist before decoding starts.
        setupWaveform(false);
        progressCircle = layout.findViewById(R.id.progress);
        soundData = new AudioDecoder(activity, layoutMode, new AudioDecoder.DecodeListener() {
            @Override
            public void onDecoded(AudioDecoder decoder) {
                // The player is built from the decoded data, then the background task prepares the
                // waveform.
                player = new AudioPlayer(decoder);
                startWaveformTask();
            }

            @Override
            public void onProgress(int i) {
                progressCircle.setProgress(i);
            }

            @Override
            public void onError() {
                // Errors reach the edit listener on the UI thread.
                activity.runOnUiThread(() -> {
                    if (editListener != null)
                        editListener.onLoadError();
                });
            }
        });
        waveform.post(this::computeWaveform);
    }

    public void setEndToPlayhead() {
        // The playhead, clamped to 0..totalLength, becomes the end marker, and the start follows
        // when it lies beyond. Needs a selected segment, since refreshSegments ranges it.
        int x = waveform.getPlaybackPos();
        if (x < 0) x = 0;
        if (x > totalLength) x = totalLength;
        endPos = x;
        if (x < startPos) startPos = x;
        refreshSegments();
        updatePlayback();
    }

    public void setStartToPlayhead() {
        // The playhead, clamped to 0..totalLength, becomes the start marker, and the end follows
        // when it lies before. Needs a selected segment.
        int x = waveform.getPlaybackPos();
        if (x < 0) x = 0;
        if (x > totalLength) x = totalLength;
        startPos = x;
        if (x > endPos) endPos = x;
        refreshSegments();
        updatePlayback();
    }

    /**
     * @param setVolume Turn the selection into a full volume segment first
     * @return False if the edit was discarded, true if it was kept
     */
    public boolean confirmSegment(boolean setVolume) {
        if (setVolume) {
            // The selection becomes a volume segment at full level first.
            changeSegmentType(1);
            if (selectedSegment instanceof VolumeSegment)
                ((VolumeSegment) selectedSegment).level = 1;
        }
        // collapsed follows setVolume.
        selectedSegment.collapsed = setVolume;
        // An edit that changes nothing is cancelled, which restores the original.
        if (canRemoveSegment(selectedSegment)) {
            cancelEditing();
            return false;
        }
        commitSegment(selectedSegment, false);
        updateWaveformView();
        selectedSegment = null;
        clearSelection();
        return true;
    }

    public void changeSegmentType(int newType) {
        // Defaults for a new segment: a fade-in runs 0 to 1, other fades 1 to 0, and volume and
        // ramp use level 1.
        float start = newType == 0 ? 0 : 1;
        float level = 1;
        float end = newType == 0 ? 1 : 0;
        boolean editing = selectedSegment != null;
        Segment parent = null;
        // convert current to new and remove
        if (editing) {
            if (newType == selectedSegment.type()) return;
            if (selectedSegment instanceof FadeInSegment) {
                if (newType == 2) {
                    // Converting between fade types swaps the levels so the shape mirrors: a
                    // fade-in from 0.2 to 0.9 becomes a fade-out from 0.9 to 0.2.
                    start = ((FadeInSegment) selectedSegment).endLevel;
                    end = ((FadeInSegment) selectedSegment).startLevel;
                } else {
                    start = ((FadeInSegment) selectedSegment).startLevel;
                    end = ((FadeInSegment) selectedSegment).endLevel;
                }
            } else if (selectedSegment instanceof FadeOutSegment) {
                if (newType == 0) {
                    start = ((FadeOutSegment) selectedSegment).endLevel;
                    end = ((FadeOutSegment) selectedSegment).startLevel;
                } else {
                    start = ((FadeOutSegment) selectedSegment).startLevel;
                    end = ((FadeOutSegment) selectedSegment).endLevel;
                }
            } else if (selectedSegment instanceof VolumeSegment) {
                level = ((VolumeSegment) selectedSegment).level;
            } else if (selectedSegment instanceof RampSegment) {
                level = ((RampSegment) selectedSegment).middleLevel;
            }
            parent = selectedSegment.original;
            // The old selection is removed and un-rendered, and its original is shown again until
            // relinked below.
            detachSegment(selectedSegment);
            rebuildVisibleSegments();
            selectedSegment = null;
        }
        switch (newType) {
            case 0:
                addFadeInSegment(start, end);
                break;
            case 2:
                addFadeOutSegment(start, end);
                break;
            case 1:
                addVolumeSegment(level);
                break;
            case 3:
                addRampSegment(level);
                break;
            case 4:
                addCutSegment();
                break;
        }
        // Each add method appends its segment, so the new one is last.
        selectedSegment = segments.get(segments.size() - 1);
        centerSegment(selectedSegment);
        layout.surroundingView.setSelected(true);
        int focus = 0;
        if (editing) {
            // While editing, the start is set to focusTime during the rebuild so the sort places
            // it by focusTime, then restored.
            focus = selectedSegment.start;
            selectedSegment.start = focusTime;
        }
        if (parent != null) {
            // The new segment takes over the link to the original so the original stays hidden.
            parent.replacement = selectedSegment;
            selectedSegment.original = parent;
        }
        rebuildVisibleSegments();
        if (editing) selectedSegment.start = focus;
        updateWaveformView();
        updatePlayback();
    }

    /**
     * Re-applies cut segments using their original bounds
     */
    public void reapplyCuts() {
        for (Segment segment : segments) {
            if (segment instanceof CutSegment) {
                // Each cut is rendered with its original bounds, then its shifted bounds are put
                // back for the list and drawing.
                int shiftedStart = segment.start;
                int shiftedEnd = segment.end;
                segment.start = segment.originalStart;
                segment.end = segment.originalEnd;
                waveform.applySegment(segment);
                segment.start = shiftedStart;
                segment.end = shiftedEnd;
            }
        }
        // The rendered cuts set the waveform's width, so totalLength is refreshed.
        totalLength = waveform.maxPos();
    }

    public void redrawSegments() {
        for (Segment segment : visibleSegments)
            if (!(segment instanceof CutSegment)) waveform.applySegment(segment);
    }

    public void resetWaveformSegments() {
        // All effects are cleared before the visible non-cut segments are applied again.
        waveform.resetEffects();
        for (Segment segment : visibleSegments)
            if (!(segment instanceof CutSegment)) waveform.applySegment(segment);
    }

    /**
     * Re-applies the segments that overlap the visible area
     */
    public void drawVisibleSegments() {
        int offset = scrollOffset + extraOffset;
        // A segment is reapplied when its start or end sample lies in the view.
        int start = waveform.pixelsToSamples(offset);
        int end = waveform.pixelsToSamples(offset
                + waveform.getMeasuredWidth());
        for (Segment segment : visibleSegments) {
            if (segment instanceof CutSegment) continue;
            if ((segment.start >= start && segment.start < end)
                    || (segment.end >= start && segment.end < end)) {
                waveform.revertSegment(segment);
                waveform.applySegment(segment);
            }
        }
    }

    public int redoSegment() {
        // Returns -1 with nothing to redo, 4 when a cut was restored, otherwise the type of the
        // restored segment.
        if (redoStack.size() <= 0) return -1;
        hideAllSegments();
        Segment last = redoStack.remove(redoStack.size() - 1);
        boolean fill = false;
        int result = last.type();
        if (last instanceof CutSegment) fill = true;
        restoreSegment(last);
        // restore the rest of the same group
        if (last.group == 0x70000000) {
            for (int i = redoStack.size() - 1; i >= 0; i--) {
                if (redoStack.get(i).group == last.group) {
                    segments.add(redoStack.remove(i));
                    continue;
                }
                break;
            }
            rebuildVisibleSegments();
        } else if (last.group != -1) {
            // Other groups restore each segment from the top of the stack while its group matches.
            for (int i = redoStack.size() - 1; i >= 0; i--) {
                if (redoStack.get(i).group == last.group) {
                    Segment segment = (redoStack.remove(i));
                    fill = fill || segment instanceof CutSegment;
                    restoreSegment(segment);
                } else break;
            }
        }

        if (fill) {
            // Cuts change the layout, so rendered segments are cleared and all cuts are applied
            // again from their original bounds.
            waveform.resetSegments();
            reapplyCuts();
            result = 4;
        }
        redrawSegments();
        updateWaveformView();
        updatePlayback();
        return result;
    }

    public void cancelEditing() {
        if (selectedSegment != null) {
            // Trims are cleared, the copy is detached and its original becomes visible again.
            clearSegmentTrims();
            detachSegment(selectedSegment);
            rebuildVisibleSegments();
            drawVisibleSegments();
            updateWaveformView();
            selectedSegment = null;
        }
        clearSelection();
    }

    public void beginRecenter() {
        // Same as startRecenter but from the playhead instead of the player, and followed by a
        // redraw; usable without playback.
        int playbackDx = getPlaybackPos();
        int width = waveform.getWidth();
        int halfWidth = width / 2;
        int x = getViewStart() + halfWidth;
        animStart = playbackDx - (x > totalLength ? totalLength : x);
        // near the start, scroll back from the current offset instead
        if (playbackDx < halfWidth) {
            recentering = true;
            animStart = getViewStart();
        } else recentering = false;
        animStartTime = System.currentTimeMillis();
        scrollAnimating = true;
        updatePlayback();
    }

    public void releaseResources() {
        // Releases the decoded buffers and the player when they exist.
        if (soundData != null) soundData.releaseBuffers();
        if (player != null) player.release();
    }

    public void remapSegmentGroup(int from, int to) {
        // Moves every segment of one group to another so undo treats them as one.
        for (Segment segment : segments)
            if (segment.group == from) segment.group = to;
    }

    public void clearAll() {
        // Drops every segment and the undo history, then resets rendering, length and end limit.
        segments.clear();
        visibleSegments.clear();
        redoStack.clear();
        waveform.resetSegments();
        totalLength = waveform.maxPos();
        updateEndBounds();
        updateWaveformView();
        updatePlayback();
    }

    public void detachSegment(Segment segment) {
        // The original is shown again on the next rebuild, which the caller must run.
        if (segment.original != null) segment.original.replacement = null;
        waveform.revertSegment(segment);
        segments.remove(segment);
    }

    @Override
    public void onTap() {
        if (editListener != null) {
            // The tapped pixel is scrollOffset plus the touch-down x, converted to seconds.
            int x = (int) (scrollOffset + touchDownX);
            float seconds = waveform.pixelsToSeconds(x);
            editListener.onPositionChanged(seconds);
        }
    }

    public void clearRedoStack() {
        redoStack.clear();
    }

    public void hideAllSegments() {
        // Cuts are not reverted, since they set the track's layout.
        for (Segment segment : visibleSegments)
            if (!(segment instanceof CutSegment)) waveform.revertSegment(segment);
    }

    @Override
    public void onMarkerTouchEnd(MarkerView markerView) {
        if (editListener != null) {
            editListener.onRelease();
        }
    }

    public void updateWaveformView() {
        // top centers the waveform vertically in the surrounding view.
        int top = (layout.surroundingView.getMeasuredHeight() - waveform.getMeasuredHeight()) / 2;
        int width = waveform.getMeasuredWidth();

        trimPath.reset();
        fillPath.reset();
        // The path starts at the top left; gaps between segments are drawn along the top, the
        // full-level line.
        fillPath.moveTo(0, top);
        int offset = scrollOffset + extraOffset;
        // A level maps to innerHeight - level * innerHeight + top: with innerHeight 100 and top
        // 20, level 1 is 20 and level 0.25 is 95.
        float innerHeight = waveform.getMeasuredHeight() / 2f;
        int prevX = 0;
        int y1 = 0;
        int y2 = 0;
        for (Segment segment : visibleSegments) {
            int length = segment.length();
            if (segment.coveredBy != null) continue;
            // A cut draws a vertical line at its start in trimPath.
            if (segment instanceof CutSegment) {
                int edgeX = waveform.samplesToPixels(segment.start) - offset;
                trimPath.moveTo(edgeX, top);
                trimPath.lineTo(edgeX, waveform.getMeasuredHeight() + top);
                continue;
            }
            // A segment trimmed by its whole length is skipped.
            if (length != 0
                    && (segment.trimStart >= length || segment.trimEnd >= length))
                continue;
            int startX = waveform.samplesToPixels(segment.trimmedStart()) - offset;
            int endX = waveform.samplesToPixels(segment.trimmedEnd()) - offset;
            // A segment beyond the view by more than two stroke widths is skipped, but the
            // selected one still passes its positions to updateControlPoints.
            if (startX > width + Envolvente.strokeWidthDefault * 2) {
                if (segment == selectedSegment)
                    updateControlPoints(startX, y1, endX, y2);
                continue;
            } else if (endX < -Envolvente.strokeWidthDefault * 2) {
                if (segment == selectedSegment)
                    updateControlPoints(startX, y1, endX, y2);
                continue;
            }
            if (segment instanceof VolumeSegment) {
                y1 = y2 = (int) (innerHeight - (((VolumeSegment) segment).level * innerHeight)) + top;
                // A gap after the previous segment is drawn along the top first.
                if (startX > prevX) {
                    fillPath.lineTo(prevX, top);
                    fillPath.lineTo(startX, top);
                }
                fillPath.lineTo(startX, y1);
                fillPath.lineTo(endX, y2);
            } else if (segment instanceof FadeInSegment) {
                FadeInSegment fade = (FadeInSegment) segment;
                y1 = (int) (innerHeight - (fade.startLevel * innerHeight)) + top;
                y2 = (int) (innerHeight - (fade.endLevel * innerHeight)) + top;
                if (startX > prevX) {
                    fillPath.lineTo(prevX, top);
                    fillPath.lineTo(startX, top);
                }
                fillPath.lineTo(startX, y1);
                // Control points at a third of the width keep both ends flat: startX 0 and endX
                // 300 give points at 100 and 200.
                float cpx = (endX - startX) / 3f;
                fillPath.cubicTo(startX + cpx, y1, endX - cpx, y2, endX, y2);
            } else if (segment instanceof FadeOutSegment) {
                FadeOutSegment envelope = (FadeOutSegment) segment;
                y1 = (int) (innerHeight - (envelope.startLevel * innerHeight)) + top;
                y2 = (int) (innerHeight - (envelope.endLevel * innerHeight)) + top;
                if (startX > prevX) {
                    fillPath.lineTo(prevX, top);
                    fillPath.lineTo(startX, top);
                }
                fillPath.lineTo(startX, y1);
                float cpx = (endX - startX) / 3f;
                fillPath.cubicTo(startX + cpx, y1, endX - cpx, y2, endX, y2);
            } else if (segment instanceof RampSegment) {
                // half is half the trimmed length when it is under 44100 samples, otherwise 22050;
                // a 30000-sample ramp gets 15000, so it reaches the middle level at its center and
                // turns back there.
                int half = 44100 > segment.trimmedLength() ? segment.trimmedLength() / 2 : 22050;
                RampSegment tempo = (RampSegment) segment;
                int segmentCenterX = waveform.samplesToPixels(segment.trimmedStart() + half) - offset;

                y1 = (int) (innerHeight - (tempo.edgeLevel * innerHeight)) + top;
                y2 = (int) (innerHeight - (tempo.middleLevel * innerHeight)) + top;
                if (startX > prevX) {
                    fillPath.lineTo(prevX, top);
                    fillPath.lineTo(startX, top);
                }
                fillPath.lineTo(startX, y1);
                float cpx = (segmentCenterX - startX) / 3f;
                fillPath.cubicTo(startX + cpx, y1, segmentCenterX - cpx, y2,
                        segmentCenterX, y2);
                // The path stays at the middle level until half before the end, then eases back to
                // the edge level.
                int segLeftX = waveform.samplesToPixels(segment.trimmedEnd() - half) - offset;
                fillPath.lineTo(segLeftX, y2);
                // ramp back to the edge level at the end of the segment
                int midY = y2;
                y2 = (int) (innerHeight - (tempo.edgeLevel * innerHeight) + top);
                cpx = (endX - segLeftX) / 3f;
                fillPath.cubicTo(segLeftX + cpx, midY, endX - cpx, y2,
                        endX, y2);
                // y1 is reset to the middle level so the ramp's handles are the middle point and
                // the end point.
                y1 = (int) (innerHeight - (tempo.middleLevel * innerHeight)) + top;
            }
            if (segment == selectedSegment)
                updateControlPoints(startX, y1, endX, y2);
            prevX = endX;
        }
        // The path is closed along the top to the right edge.
        if (prevX < width) {
            fillPath.lineTo(prevX, top);
            fillPath.lineTo(width, top);
        }
        layout.surroundingView.setPath(fillPath);
        layout.surroundingView.setTrimPath(trimPath);
        layout.surroundingView.setControlPoints(controlPoints);
    }

    @Override
    public void onTouchMove(float x) {
        if (draggingPlayhead) {
            // The playhead follows the finger's offset from touch down and the callback hears each
            // step.
            int diff = (int) (x - touchDownX);
            int value = touchPlayback + diff;
            segmentCallback.onSegmentDrag(layoutMode, getViewStart(), value);
            waveform.setPlayback(value);
            waveform.invalidate();
            return;
        }
        // Otherwise the drag scrolls; outside mode 0 limits and the selection are refreshed.
        if (layoutMode == 0) {
            scrollByDeltaX(x);
        } else {
            scrollExtraByDeltaX(x);
            if (editListener != null) editListener.onScrollPositionChanged
                    (waveform.pixelsToSamples(extraOffset));
            updateEndBounds();
            if (selectedSegment != null) refreshSegments();
        }
        updatePlayback();
        updateWaveformView();
    }

    @Override
    public void onTouchStart(float x, float y) {
        // A touch stops a running fling.
        if (flinging) {
            flinging = false;
            scroller.forceFinished(true);
        }

        // The touch drags the playhead only when it starts on the handle.
        draggingPlayhead = isTouchingHandle((int) x, (int) y);

        if (draggingPlayhead) {
            segmentCallback.onSegmentDragStart(layoutMode, scrollOffset, getPlaybackPos());
        } else if (editListener != null) {
            editListener.onTouchStart(layoutMode);
        }
        // Down values are captured for the deltas, and auto-scroll and following stop until
        // checkScrollEdge or a recenter resumes them.
        touchDownX = x;
        autoScroll = false;
        followPlayback = false;
        touchPlayback = waveform.getPlaybackPos();
        downExtraOffset = extraOffset;
        downScrollOffset = scrollOffset;
        endMarkerDownPos = endPos;
        startMarkerDownPos = startPos;
    }

    @Override
    public void onZoomChanged() {
        // Runs only after setZoom, and only once per zoom change.
        if (zoomPending) {
            zoomPending = false;
            // Order: restore the anchor, reapply cuts and segments, take the new width, then
            // restore the view and limits.
            extraOffset = waveform.samplesToPixels(zoomAnchor);
            reapplyCuts();
            redrawSegments();
            totalLength = waveform.maxPos();
            restoreViewState();
            updateEndBounds();
            updateWaveformView();
            updatePlayback();
            if (editListener != null) editListener.onDragEnd();
        }
    }

    @Override
    public void onFling(float vx, float vy) {
        // A fling after a playhead drag ends the drag and does not scroll.
        if (draggingPlayhead) {
            checkScrollEdge();
            segmentCallback.onSegmentDragEnd(layoutMode, getViewStart(), getPlaybackPos());
        } else {
            flingScroll(vx);
        }
    }

    @Override
    public void onTouchEnd(float x) {
        // The playhead drag ends here too when no fling followed.
        if (draggingPlayhead) {
            segmentCallback.onSegmentDragEnd(layoutMode, getViewStart(), getPlaybackPos());
        }
        checkScrollEdge();
    }

    @Override
    public void onMarkerFocus(MarkerView markerView) {
    }

    @Override
    public void onMarkerEnter(MarkerView markerView) {
    }

    @Override
    public void onMarkerLeft(MarkerView markerView, int i) {
    }

    @Override
    public void onFrame() {
        // Playback updates take precedence over an eased scroll; a fling advances on every frame
        // either way.
        if (playing)
            updatePlayback();
        else if (scrollAnimating) {
            animateScroll(getPlaybackPos());
            updatePlayback();
        }
        if (flinging) continueFling();
    }

    @Override
    public void onZoomIn() {
    }

    @Override
    public void onMarkerTouchMove(MarkerView markerView, float x) {
        // Each marker moves by the finger delta from its down position, clamped to 0..totalLength,
        // and pushes the other along: start down 100, delta 250 and end 300 give both 350.
        int dx = (int) (x - touchDownX);
        int id = markerView.getId();
        if (id == R.id.start_marker) {
            int startX = startMarkerDownPos + dx;
            startPos = startX;
            if (startX > totalLength) startPos = totalLength;
            else if (startX < 0) startPos = 0;
            if (startPos > endPos) endPos = startPos;
        } else if (id == R.id.end_marker) {
            int endX = endMarkerDownPos + dx;
            endPos = endX;
            if (endX > totalLength) endPos = totalLength;
            else if (endX < 0) endPos = 0;
            if (endPos < startPos) startPos = endPos;
        }
        if (selectedSegment != null) refreshSegments();
        updatePlayback();
    }

    @Override
    public void onMarkerRight(MarkerView markerView, int i) {
    }

    @Override
    public void onMarkerTouchStart(MarkerView markerView, float x) {
        // Down positions and finger x are captured for the deltas in onMarkerTouchMove.
        endMarkerDownPos = endPos;
        startMarkerDownPos = startPos;
        touchDownX = x;
        if (editListener != null) editListener.onDragStart();
    }

    @Override
    public void onZoomOut() {
    }

    public void saveState(WaveformState state) {
        // Saves both offsets and the playhead for restoreState.
        state.scrollOffset = scrollOffset;
        state.extraOffset = extraOffset;
        state.playback = waveform.getPlaybackPos();
    }

    public void stopPlayback(AudioPlayer.OnStopListener listener) {
        // Without a player the listener is called at once.
        playing = false;
        if (player != null) player.stop(listener);
        else listener.onStopped();
    }

    public float getStartSeconds() {
        // Start marker in seconds at the current zoom.
        return waveform.pixelsToSeconds(startPos);
    }

    public int getZoomValue() {
        return waveform.getZoomLevel();
    }

    public void removeSelectedSegment() {
        // Turns the selection into a cut only when it is in the list.
        int index = segments.indexOf(selectedSegment);
        if (index >= 0 && index < segments.size()) {
            hideSegmentsOffscreen();
            // Committing with force attaches covered cuts to the selection.
            commitSegment(selectedSegment, true);
            Segment removeSegment = segments.remove(segments.indexOf(selectedSegment));
            // A cut with the same bounds takes its fields; segments covered by the removed
            // selection are released first so collapseSegment can recover and shift them.
            Segment remover = new CutSegment(removeSegment.start, removeSegment.end);
            remover.copyFrom(removeSegment);
            for (Segment child : segments)
                if (child.coveredBy == removeSegment)
                    child.coveredBy = null;
            rebuildVisibleSegments();
            collapseSegment(remover);
            selectedSegment = null;
            resetMarkers();
            clearSelection();
        }
    }

    /**
     * Records the anchor used to keep the view in place across a zoom change
     */
    public void prepareZoomChange() {
        // viewStart is the playhead's distance from the view's left edge.
        int playbackDx = getPlaybackPos();
        int viewStart = playbackDx - getViewStart();
        int width = waveform.getWidth();
        // With the playhead out of view the anchor is the view center, or the middle of the track
        // when the center lies past its end, shown at half width.
        if (viewStart < 0 || viewStart > width) {
            int x = getViewStart() + width / 2;
            x = x > totalLength ? totalLength / 2 : x;
            anchorPos = waveform.pixelsToSamples(x);
            anchorOffset = width / 2;
        } else {
            anchorPos = waveform.pixelsToSamples(playbackDx);
            // keep the playhead where it is unless it is near an edge, then center it
            if (viewStart < width / 4.0f
                    || viewStart > (width * .75f))
                anchorOffset = width / 2;
            else
                anchorOffset = viewStart;
        }
        if (selectedSegment != null) {
            savedStart = waveform.pixelsToSamples(startPos);
            savedEnd = waveform.pixelsToSamples(endPos);
        }
    }

    public synchronized void pausePlayback() {
        // The player is paused only while it plays, and the flag is cleared either way.
        if (player != null && player.isPlaying())
            player.pause();
        playing = false;
    }

    public void splitAt(int leftSplit, int rightSplit) {
        // Keeps the samples from leftSplit to rightSplit: numSamples 100000, leftSplit 20000 and
        // rightSplit 70000 give a left cut 0..20000 and a right cut 50000..80000 in the timeline
        // shifted by the left cut.
        int groupID = segments.size();
        int len;
        Segment left = new CutSegment(0, leftSplit);
        left.originalStart = left.start;
        left.originalEnd = left.end;
        len = left.length();
        // Both cuts share one group so one undo removes them together.
        Segment right = new CutSegment(rightSplit - len, soundData.numSamples - len);
        right.originalStart = right.start;
        right.originalEnd = right.end;
        left.group = groupID;
        right.group = groupID;
        splitSegment(left, right);
    }

    public void animateEnvelope(boolean show) {
        // The envelope view animates in when show is true and out otherwise.
        layout.surroundingView.startAnimation(show);
    }

    /**
     * Applies the cuts before and after the kept range, attaching the segments they cover
     * and shifting the rest to the left
     */
    private void splitSegment(Segment left, Segment right) {
        hideSegmentsOffscreen();
        int removedLeft = left.length();
        int removedRight = right.length();

        for (Segment child : visibleSegments) {
            // First pass: cuts starting within the left cut and non-cuts ending at or before its
            // end are covered; the rest starting at or after its start move left by its length.
            if (child instanceof CutSegment) {
                if (child.start >= left.start && child.start <= left.end)
                    child.coveredBy = left;
            } else if (child.end <= left.end)
                child.coveredBy = left;
            if (child.coveredBy != null) continue;
            if (child.start >= left.start) {
                child.start -= removedLeft;
                child.end -= removedLeft;
            }
        }
        rebuildVisibleSegments();
        // Second pass on the rebuilt list: everything starting at or after the right cut's start
        // is covered, cuts only when they start within it.
        for (Segment child : visibleSegments) {
            if (child instanceof CutSegment) {
                if (child.start >= right.start && child.start <= right.end)
                    child.coveredBy = right;
            } else if (child.start >= right.start)
                child.coveredBy = right;
            if (child.coveredBy != null) continue;
            if (child.start >= right.start) {
                child.start -= removedRight;
                child.end -= removedRight;
            }
        }
        segments.add(left);
        segments.add(right);
        rebuildVisibleSegments();
        waveform.applySegment(left);
        waveform.applySegment(right);
        // The view and playhead go back to the start of the kept audio.
        scrollOffset = 0;
        extraOffset = 0;
        waveform.setPlayback(0);
        drawVisibleSegments();
        updateWaveformView();
        totalLength = waveform.maxPos();
        updatePlayback();
    }

    public void resetMarkers() {
        startPos = 0;
        updateEndBounds();
        layout.startMarker.setVisibility(View.GONE);
        layout.endMarker.setVisibility(View.GONE);
        layout.waveform.markersVisible = false;
        updatePlayback();
        // focusTime is cleared after the redraw so the next edit sets a new one.
        focusTime = -1;
    }

    public int undoSegment(Segment segment) {
        // Returns -1 with nothing to undo, 4 when a cut was undone, otherwise the type of the
        // removed segment.
        if (segments.size() <= 0) return -1;
        hideAllSegments();
        boolean fill = false;
        // A given segment is removed from anywhere in the list; otherwise the last one is.
        if (segment != null)
            segments.remove(segment);
        else
            segment = segments.remove(segments.size() - 1);
        int result = segment.type();
        if (segment instanceof CutSegment) fill = true;
        removeSegmentInternal(segment);
        // move the rest of the same group as well
        if (segment.group == 0x70000000) {
            for (int i = segments.size() - 1; i >= 0; i--) {
                if (segments.get(i).group == segment.group) {
                    redoStack.add(segments.remove(i));
                    continue;
                }
                break;
            }
            rebuildVisibleSegments();
        } else if (segment.group != -1) {
            // Other groups pop from the end while the group matches, each handled by
            // removeSegmentInternal.
            for (int i = segments.size() - 1; i >= 0; i--) {
                if (segments.get(i).group == segment.group) {
                    Segment removed = (segments.remove(i));
                    fill = fill || removed instanceof CutSegment;
                    removeSegmentInternal(removed);
                } else break;
            }
        }

        if (fill) {
            // Cuts changed the layout, so rendered segments are cleared and all remaining cuts
            // applied again.
            waveform.resetSegments();
            reapplyCuts();
        }
        redrawSegments();
        totalLength = waveform.maxPos();
        updateEndBounds();
        updateWaveformView();
        updatePlayback();
        return fill ? 4 : result;
    }

    private void onLoadSucceeded() {
        // The progress circle is hidden on the UI thread.
        activity.runOnUiThread(this::hideProgress);
    }

    /**
     * Release the segments covered by the removed one, shift the following segments back for a
     * cut, and add the segment to the undo stack
     */
    private void removeSegmentInternal(Segment segment) {

        // release segments covered by this one
        for (Segment s : segments) {
            if (s.coveredBy == segment) {
                s.coveredBy = null;
                s.trimStart = 0;
                s.trimEnd = 0;
            }
        }
        if (segment.original != null) segment.original.replacement = null;

        // Later segments move right by the cut's length: undoing a cut at 1000..3000 moves a
        // segment at 1500..2000 to 3500..4000.
        int removedSegLen = segment.end - segment.start;

        if (segment instanceof CutSegment) {
            for (Segment child : visibleSegments) {
                if (child != segment) {
                    if (child.start >= segment.start) {
                        // shift all segments that come after the removed segment to the right
                        child.start += removedSegLen;
                        child.end += removedSegLen;
                    }
                }
            }
        }
        rebuildVisibleSegments();
        // The segment becomes the top of the redo stack.
        redoStack.add(segment);
    }

    /**
     * Prepares the waveform after decoding: doInBackground sets the editor's fields directly off
     * the UI thread, then onPostExecute hides the progress, attaches the listener and draws on the
     * UI thread.
     */
    private static class WaveformLoadTask extends AsyncTask<Void, Void, Void> {
        private final WaveEditorController editor;

        private WaveformLoadTask(WaveEditorController editor) {
            this.editor = editor;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            editor.waveform.setSoundFile(editor.soundData, editor.zoomLevel);
            editor.waveform.setDensity(editor.density);
            editor.waveform.setWaveformHeight(editor.waveform.getMeasuredHeight());
            editor.totalLength = editor.waveform.maxPos();
            editor.rangeStart = 0;
            // The range starts as the whole clip in milliseconds: 88200 samples at 44100 Hz give
            // 2000.
            editor.rangeEnd = (int) (editor.soundData.numSamples / (editor.soundData.sampleRate * 1f) * 1000);
            editor.scrollOffset = 0;
            editor.zoomLevel = editor.waveform.getZoomLevel();
            // The start marker goes to 0 and the end to the track end, then the end is capped at
            // maxPlaybackX.
            editor.resetStartToZero();
            final int x = editor.maxPlaybackX();
            if (editor.endPos > x)
                editor.endPos = x;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            editor.onLoadSucceeded();
            // The waveform's listener is attached only after loading on the initEditor path, so
            // touches and frames reach the editor once the data is ready.
            editor.waveform.setListener(editor);
            editor.waveform.invalidate();
            editor.updatePlayback();
            if (editor.editListener != null)
                editor.editListener.onLoadComplete();
        }
    }
}
