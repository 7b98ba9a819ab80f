package state;

/** The waveform's scroll offsets and playhead (px), kept while the edition screen is rebuilt. */
public class WaveformState {
    public int scrollOffset, extraOffset, playback;
}
