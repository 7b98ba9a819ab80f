// Stand-in for the sound output behind android.media.AudioTrack: Robolectric's ShadowAudioTrack
// counts byte and ByteBuffer writes only, and its head position jumps to whatever was written.
// Here 16-bit short[] writes (the editor's player) are passed on as little-endian bytes, and the
// head plays them at the sample rate on Robolectric's clock: a blocking write waits until the
// track's buffer has room for it, as on a device.
package com.pellania.audiotrimmer.host;

import android.media.AudioTrack;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioTrackShadow extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private volatile int base; // frames played when the clock last started or stopped
    private volatile long since = -1; // clock time the track started playing, -1 while it doesn't

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int frames = size / track.getChannelCount();
        while (blocking && since >= 0
                && super.getPlaybackHeadPosition() + frames - getPlaybackHeadPosition() > track.getBufferSizeInFrames()) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        int written = native_write_byte(bytes.array(), 0, size * 2, format, blocking);
        return written < 0 ? written : written / 2;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        int written = super.getPlaybackHeadPosition();
        long start = since;
        if (start < 0) return Math.min(base, written);
        return (int) Math.min(written, base + (SystemClock.uptimeMillis() - start) * track.getSampleRate() / 1000);
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        base = getPlaybackHeadPosition();
        since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        halt();
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    protected void stop() {
        halt();
        Shadow.directlyOn(track, AudioTrack.class, "stop");
    }

    private void halt() {
        base = getPlaybackHeadPosition();
        since = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        base = 0;
        if (since >= 0) since = SystemClock.uptimeMillis();
    }
}
