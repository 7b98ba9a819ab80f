/*
 * Compound layout that inflates the sound_track layout into itself and exposes its waveform, two
 * markers and surrounding Envolvente as public fields for callers to drive. It also applies the
 * optional waveformColor attribute as the waveform background.
 */
package com.pellania.audiotrimmer.myviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.pellania.audiotrimmer.R;
import com.pellania.audiotrimmer.audio.MarkerView;
import com.pellania.audiotrimmer.audio.WaveformView;

public class SoundTrackLayout extends FrameLayout {

    public Envolvente surroundingView;
    public WaveformView waveform;
    public MarkerView startMarker;
    public MarkerView endMarker;

    public SoundTrackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor nothing is inflated, so all four fields stay null there.
        if (isInEditMode()) return;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sound_track, this);
        // Each lookup assumes the inflated layout has this id with a matching view type; a
        // mismatch fails with a ClassCastException at the assignment.
        waveform = findViewById(R.id.waveform);
        startMarker = findViewById(R.id.start_marker);
        endMarker = findViewById(R.id.end_marker);
        surroundingView = findViewById(R.id.surrounding);
        // With null attrs, the waveform keeps the background set by the inflated layout.
        if(attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.SoundTrackLayout,
                    0, 0);
            try {
                // waveformColor sets the waveform background, with the given default when the
                // attribute is absent.
                int colorInt = a.getColor(R.styleable.SoundTrackLayout_waveformColor, 0xFF0a242d);
                waveform.setBackgroundColor(colorInt);
            } finally {
                a.recycle();
            }
        }
    }
}
