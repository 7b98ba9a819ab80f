/*
 * Shared setup for the Robolectric tests of the app. setUp registers the two content providers
 * under the media and contacts authorities, grants storage and writes false under "st"; each test
 * class calls it in its @Before, before any activity starts. wav and mp3 write audio files into a
 * directory they create if needed. loaded and waitFor let a test poll the app's state while
 * driving the main looper.
 */
package com.pellania.audiotrimmer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pellania.audiotrimmer.host.ContactsProvider;
import com.pellania.audiotrimmer.host.MediaStoreProvider;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the host's stand-ins, the storage permission, and audio files. */
final class Host {
    private Host() {
    }

    /** Registers the stand-in providers, grants storage, skips the first-run tutorial. */
    static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // The newer audio permission and the older storage pair are all granted; MainScreenTest
        // denies READ_MEDIA_AUDIO alone to reach the no-permission layout.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit writes synchronously, so the value is stored before the activity under test reads
        // it; MainScreenTest sets the same key true to make the tutorial show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("st", false).commit();
        return app;
    }

    /** A 16-bit PCM WAV file of a 440 Hz tone. */
    static File wav(File dir, String name, double seconds, int channels, int rate) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        // The int cast truncates. For example, 0.2 s at 8000 Hz mono gives 1600 frames and 3200
        // data bytes, two bytes per sample per channel.
        int frames = (int) (seconds * rate), bytes = frames * channels * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so each multi-byte field is reversed into the
            // little-endian order WAV uses; the RIFF size is the 36 header bytes after this field
            // plus the data.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(rate));
            // Byte rate and block align follow from 16-bit samples: 22050 Hz mono gives 44100
            // bytes per second and 2 bytes per frame.
            out.writeInt(Integer.reverseBytes(rate * channels * 2));
            out.writeShort(Short.reverseBytes((short) (channels * 2)));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            for (int i = 0; i < frames; i++) {
                // Amplitude 8000 stays well inside the 16-bit range, and every channel gets the
                // same sample.
                short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
                for (int c = 0; c < channels; c++) out.writeShort(Short.reverseBytes(v));
            }
        }
        return f;
    }

    /** A 2 s mono 22050 Hz MP3 file. */
    static File mp3(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (InputStream in = Host.class.getResourceAsStream("/fixtures/tone.mp3")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    /** Whether the editor holds its source with the waveform loaded. */
    static boolean loaded(EditorActivity a) {
        // The emptiness check comes first, so an editor that has not yet added a source gives
        // false instead of throwing.
        return !a.audioSources.isEmpty() && a.audioSources.get(0).loaded && a.audioPlayer.waveform.hasSoundFile();
    }

    /** Runs the main looper, letting worker threads post to it, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The 20 s deadline is wall-clock time, not looper time, because worker threads run in
        // real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idleFor advances the paused main looper 50 ms and runs what is due; the short sleep
            // gives background threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever work the final successful check left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
