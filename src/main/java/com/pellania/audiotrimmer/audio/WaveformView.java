/*
 * Holds a precomputed peak-gain table for each of the five zoom levels and converts between
 * pixels, frames, seconds and milliseconds at the current zoom. It also keeps the applied cuts and
 * effects that onDraw uses to collapse removed ranges and rescale gains. Each drawn column maps
 * through toSource back to the uncut table, so a cut never needs the tables rebuilt. Touch events
 * go to the listener directly and through a GestureDetector for taps and flings. Every onDraw ends
 * by calling the listener's onFrame.
 */
package com.pellania.audiotrimmer.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import effects.CutSegment;
import effects.FadeInSegment;
import effects.FadeOutSegment;
import effects.RampSegment;
import effects.Segment;
import effects.VolumeSegment;

/**
 * Draws the decoder's frame gains at one of five zoom levels (0 closest: 40 dp a second, halved at
 * each level), with the applied cuts collapsed and the effects' gains shown, the selection and the
 * playback line. Pixels count from the start of the edited timeline; samples are frames.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void onTap();
        void onTouchStart(float x, float y);
        void onTouchMove(float x);
        void onTouchEnd(float x);
        void onFling(float vx, float vy);
        void onZoomChanged();
        void onFrame();
        void onZoomIn();
        void onZoomOut();
    }

    /**
     * The selection rectangle is drawn only while this is true.
     */
    public boolean markersVisible;
    private WaveformListener listener;
    private AudioDecoder decoder;
    /** Per zoom level, the peak gain (0..1) of each pixel of the uncut source. */
    private float[][] levels;
    /**
     * setSoundFile falls back to 2 when it is given a level outside 0..4.
     */
    private int zoomLevel = 2;
    private float density;
    /**
     * Used for conversions until setSoundFile replaces it with the decoder's rate.
     */
    private int sampleRate = 44100;
    /**
     * removedSamples is the summed length of the applied cuts, which maxPos subtracts from the
     * source length.
     */
    private int totalSamples, removedSamples;
    private int waveformHeight;
    /**
     * All in timeline pixels. Drawing stops at endLimit, and Integer.MAX_VALUE leaves it
     * unlimited.
     */
    private int startPx, endPx, offset, playback, endLimit = Integer.MAX_VALUE;
    /** Applied cuts as {start, end}, in the order applied, each on the timeline left by the ones before. */
    private final ArrayList<int[]> cuts = new ArrayList<>();
    private final ArrayList<Segment> effects = new ArrayList<>();
    private final Paint wavePaint = new Paint(), effectPaint = new Paint(), selectionPaint = new Paint(),
            playbackPaint = new Paint();
    private final GestureDetector gestures;
    /**
     * Set by the detector's fling callback during onTouchEvent and read right after it, so a fling
     * suppresses onTouchEnd.
     */
    private boolean flung;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        wavePaint.setColor(0xFF4DD0E1);
        effectPaint.setColor(0xFFFFB300);
        selectionPaint.setColor(0x33FFFFFF);
        playbackPaint.setColor(0xFFFFFFFF);
        playbackPaint.setStrokeWidth(2 * density);
        // These callbacks use the listener without a check, because onTouchEvent returns before it
        // feeds the detector when no listener is set.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                flung = true;
                listener.onFling(vx, vy);
                return true;
            }
        });
        // With long press off, a press held in place still ends as a tap.
        gestures.setIsLongpressEnabled(false);
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setSoundFile(AudioDecoder decoder, int zoomLevel) {
        this.decoder = decoder;
        this.zoomLevel = zoomLevel < 0 || zoomLevel > 4 ? 2 : zoomLevel;
        sampleRate = decoder.sampleRate;
        totalSamples = decoder.totalSamples;
        buildLevels();
    }

    public boolean hasSoundFile() {
        return levels != null;
    }

    public void setDensity(float density) {
        this.density = density;
        // framesPerPixel depends on density, so every zoom table has to be rebuilt.
        if (decoder != null) buildLevels();
    }

    public void setWaveformHeight(int height) {
        waveformHeight = height;
    }

    private void buildLevels() {
        int[] gains = decoder.getWaveform();
        // Still decoding: the gains come with the next setSoundFile.
        if (gains == null) return;
        int framesPerGain = decoder.audioInfo.frameSize * decoder.bytesPerSample;
        // Starting at 1 keeps an all-silent source from dividing by zero, and the peaks end up
        // normalised to 0..1.
        float max = 1;
        for (int g : gains) max = Math.max(max, g);
        float[][] built = new float[5][];
        for (int l = 0; l < 5; l++) {
            double fpp = framesPerPixel(l);
            // The source's frame count divided by frames per pixel, plus one for a partial last
            // pixel. For example, 441000 frames at 4410 frames a pixel gives 101 entries.
            built[l] = new float[(int) (gains.length * (double) framesPerGain / fpp) + 1];
            for (int i = 0; i < built[l].length; i++) {
                int from = (int) (i * fpp / framesPerGain);
                // Each pixel covers at least one gain, because when zoomed in a pixel can span
                // less than a gain and from would otherwise equal to.
                int to = Math.max(from + 1, (int) ((i + 1) * fpp / framesPerGain));
                for (int j = from; j < to && j < gains.length; j++)
                    built[l][i] = Math.max(built[l][i], gains[j] / max);
            }
        }
        // Assigned only once all five tables are complete, so onDraw never sees a half-built set.
        levels = built;
    }

    private double framesPerPixel(int level) {
        // For example, at 44100 Hz and density 1, level 2 gives 44100*4/40 = 4410 frames a pixel
        // (10 px a second), and level 0 gives 1102.5 (40 px a second).
        return sampleRate * (double) (1 << level) / (40 * density);
    }

    /** Width in pixels of the timeline left after the cuts. */
    public int maxPos() {
        return samplesToPixels(totalSamples - removedSamples);
    }

    public void setParameters(int startPx, int endPx, int offsetPx) {
        this.startPx = startPx;
        this.endPx = endPx;
        this.offset = offsetPx;
    }

    public void setPlayback(int px) {
        playback = px;
    }

    public int getPlaybackPos() {
        return playback;
    }

    public void setEndLimit(int px) {
        endLimit = px;
    }

    public int millisecsToPixels(int ms) {
        return secondsToPixels(ms / 1000.0);
    }

    public int pixelsToMillisecs(int px) {
        // All of these conversions round to the nearest value at the current zoom. A pixel value
        // taken before setZoomLevel means something different afterwards.
        return (int) Math.round(px * framesPerPixel(zoomLevel) * 1000 / sampleRate);
    }

    public int pixelsToSamples(int px) {
        return (int) Math.round(px * framesPerPixel(zoomLevel));
    }

    public int samplesToPixels(int samples) {
        return (int) Math.round(samples / framesPerPixel(zoomLevel));
    }

    public int secondsToPixels(double seconds) {
        return samplesToPixels((int) Math.round(seconds * sampleRate));
    }

    public float pixelsToSeconds(int px) {
        return (float) (px * framesPerPixel(zoomLevel) / sampleRate);
    }

    /**
     * Drops the cuts, which the listener applies again at the new scale in onZoomChanged (posted,
     * so the caller can prepare for it first).
     */
    public void setZoomLevel(int level) {
        // A negative change means a closer level, which is reported as zoom in.
        int change = level - zoomLevel;
        zoomLevel = level;
        cuts.clear();
        removedSamples = 0;
        // Posted, so the listener hears about the change only after the caller's current work has
        // returned.
        post(() -> {
            if (listener == null) return;
            if (change < 0) listener.onZoomIn();
            else if (change > 0) listener.onZoomOut();
            listener.onZoomChanged();
        });
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** A cut removes its range from the drawn timeline; any other segment is drawn over it. */
    public void applySegment(Segment segment) {
        if (segment instanceof CutSegment) {
            // Stored in the timeline positions it had when applied, which is why toSource undoes
            // the cuts in reverse order.
            cuts.add(new int[]{segment.start, segment.end});
            removedSamples += segment.length();
        } else if (!effects.contains(segment)) effects.add(segment);
    }

    public void revertSegment(Segment segment) {
        // Only removes effects. Cuts stay until resetSegments, clear or setZoomLevel.
        effects.remove(segment);
    }

    public void resetSegments() {
        cuts.clear();
        removedSamples = 0;
        effects.clear();
    }

    public void resetEffects() {
        effects.clear();
    }

    public void clear() {
        resetSegments();
        decoder = null;
        levels = null;
        totalSamples = 0;
        playback = 0;
        invalidate();
    }

    /** Maps an edited-timeline sample back to the source, undoing the cuts from the last one. */
    private int toSource(int sample) {
        // For example, with cuts [100,200] then [50,80], sample 120 becomes 150 after undoing the
        // second cut and 250 after undoing the first, which is its source position.
        for (int i = cuts.size() - 1; i >= 0; i--)
            if (sample >= cuts.get(i)[0]) sample += cuts.get(i)[1] - cuts.get(i)[0];
        return sample;
    }

    /** Gain of an effect at a sample, eased as in the native filters and the drawn envelope. */
    private static float gainAt(Segment s, int sample) {
        int len = s.trimmedLength();
        // t runs from 0 at the trimmed start to 1 at the trimmed end. onDraw only calls this for
        // samples inside that range, so len is at least 1 there.
        float t = (sample - s.trimmedStart()) / (float) len;
        switch (s.type()) {
            case 0:
                return ease(((FadeInSegment) s).startLevel, ((FadeInSegment) s).endLevel, t);
            case 2:
                return ease(((FadeOutSegment) s).startLevel, ((FadeOutSegment) s).endLevel, t);
            case 1:
                return ((VolumeSegment) s).level;
            case 3:
                // The eased edge is 22050 frames, or half the length when the segment is shorter
                // than 44100. For a 30000-frame ramp, half is 15000, so a sample 5000 from the
                // nearer end eases with t = 1/3.
                int half = 44100 > len ? len / 2 : 22050;
                int edge = Math.min(sample - s.trimmedStart(), s.trimmedEnd() - sample);
                RampSegment r = (RampSegment) s;
                return edge >= half ? r.middleLevel : ease(r.edgeLevel, r.middleLevel, edge / (float) half);
        }
        return 1;
    }

    private static float ease(float a, float b, float t) {
        // A smoothstep. With a=0 and b=1, t=0.5 gives 0.5 and t=0.25 gives 0.156, so the change is
        // flat at both ends.
        return a + (b - a) * t * t * (3 - 2 * t);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The waveform height follows the view on every resize, overriding any earlier
        // setWaveformHeight.
        setWaveformHeight(h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] gains = levels == null ? null : levels[zoomLevel];
        if (gains != null) {
            int height = getHeight();
            float half = waveformHeight / 2f;
            double fpp = framesPerPixel(zoomLevel);
            if (markersVisible) canvas.drawRect(startPx - offset, 0, endPx - offset, height, selectionPaint);
            // Stops at the first of the edited timeline's end, the end limit and the view's right
            // edge.
            int end = Math.min(Math.min(maxPos(), endLimit), offset + getWidth());
            for (int x = Math.max(0, offset); x < end; x++) {
                // The column becomes a timeline frame, toSource maps that frame into the uncut
                // source, and dividing by fpp again gives the index into the uncut table.
                int sample = (int) (x * fpp);
                int i = (int) (toSource(sample) / fpp);
                // Columns past the table's end draw as silence.
                float gain = i < gains.length ? gains[i] : 0;
                boolean effect = false;
                // Segments that have been replaced or covered are skipped. Overlapping effects
                // multiply their gains together.
                for (Segment s : effects)
                    if (s.replacement == null && s.coveredBy == null
                            && sample >= s.trimmedStart() && sample < s.trimmedEnd()) {
                        gain *= gainAt(s, sample);
                        effect = true;
                    }
                // A floor of half a pixel keeps silent columns visible as a thin line.
                float h = Math.max(.5f, gain * half);
                canvas.drawLine(x - offset, height / 2f - h, x - offset, height / 2f + h,
                        effect ? effectPaint : wavePaint);
            }
            // Drawn last, after every column.
            canvas.drawLine(playback - offset, 0, playback - offset, height, playbackPaint);
        }
        // Called on every draw, even before any levels exist.
        if (listener != null) listener.onFrame();
    }

    /** Down, moves and up go to the listener; an up ends as a fling, or as a tap and a touch end. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) return false;
        // Cleared before the detector runs, so only a fling from this very event can suppress
        // onTouchEnd.
        flung = false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) listener.onTouchStart(event.getX(), event.getY());
        else if (action == MotionEvent.ACTION_MOVE) listener.onTouchMove(event.getX());
        // The detector sees the event after the listener's start or move call and before the end
        // check.
        gestures.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung)
            listener.onTouchEnd(event.getX());
        return true;
    }
}
