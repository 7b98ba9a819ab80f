// Stand-in for the device microphone behind android.media.MediaRecorder: Robolectric's
// ShadowMediaRecorder writes no file, so this shadow writes the take to the output file that the
// code set when it stops: silence as long as the time recorded (pauses left out, time read from
// SystemClock, which Robolectric's looper advances), as 16-bit PCM WAV data whatever the file name.
package com.pellania.audiotrimmer.host;

import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {
    private long recordedMs;
    private long since = -1;

    @Implementation
    @Override
    protected void start() {
        super.start();
        recordedMs = 0;
        since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        if (since >= 0) recordedMs += SystemClock.uptimeMillis() - since;
        since = -1;
    }

    @Implementation
    protected void resume() {
        since = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        pause();
        super.stop();
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 44100;
        int channels = getAudioChannels() > 0 ? getAudioChannels() : 1;
        int bytes = (int) (recordedMs * rate / 1000) * channels * 2;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(h.array());
            out.write(new byte[bytes]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
