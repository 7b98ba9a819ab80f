package com.pellania.audiotrimmer.audio;

/**
 * Format of the loaded source, built by the native library (no-arg constructor, then its int
 * fields by name). Samples here are frames.
 */
public class RawAudioInfo {
    public int nChannels;
    public int sampleRate;
    public int estimatedNumSamples;
    /** Codec frame length in frames; seeks are rounded to it. */
    public int frameSize;

    /** The given byte count rounded up to whole codec frames. */
    public int getRecommendedPlayerBufferSize(int minBytes) {
        int frameBytes = frameSize * nChannels * 2;
        return (minBytes + frameBytes - 1) / frameBytes * frameBytes;
    }
}
