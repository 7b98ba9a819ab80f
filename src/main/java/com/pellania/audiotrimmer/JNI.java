/*
 * Wraps the native audio library: background requests each run on a new thread, run one at a time
 * under a static lock, and post their result back through a Handler. A static stop flag is shared
 * by all instances and mirrored into the native side by setStopped. Native work reports progress
 * through updateJniWorkProgress to whichever listener the running request set. runRender instead
 * works on the calling thread and returns once rendering ends.
 */
package com.pellania.audiotrimmer;

import android.content.Context;
import android.os.Handler;

import com.pellania.audiotrimmer.audio.RawAudioInfo;

import java.nio.ByteBuffer;

public class JNI {
    private static final Object lock = new Object();
    /**
     * Volatile because worker threads and the calling thread both read and write it.
     */
    private static volatile boolean stopped;
    /**
     * Selects the operation in doWork: 0 raw samples, 1 frame gains, 2 render.
     */
    private int mode = 0;
    private ResultListener listener = null;
    private final Handler handler;
    Context context;

    public JNI(Context context) {
        this.context = context;
        // The Handler binds to the constructing thread's looper, so posted results arrive on that
        // thread, and building it on a thread without a looper throws.
        handler = new Handler();
    }

    public static void stopAll() {
        // setStopped writes the same flag again and passes the stop on to the native side.
        stopped = true;
        setStopped(true);
    }

    /**
     * Any earlier stop request is cleared before the new work starts. Each request keeps its own
     * mode and listener, so a second request made before the first runs changes neither.
     */
    private void runInBackground(final int workMode, final ResultListener workListener, final Object... args) {
        resetStop();
        Thread thread = new Thread(() -> runWork(workMode, workListener, args));
        thread.start();
    }

    private void runWork(int workMode, ResultListener workListener, Object[] args) {
        // The lock is static, so work from separate instances waits its turn. The fields are set
        // under it for doWork and for the progress that the native side reports meanwhile.
        synchronized (lock) {
            mode = workMode;
            listener = workListener;
            postResult(workListener, doWork(args));
        }
    }

    /**
     * No output path exists for background work, so onSuccess receives null here.
     */
    private void deliverResult(ResultListener listener, String result) {
        notifyResult(listener, result, null);
    }

    private void resetStop() {
        setStopped(false);
    }

    private void postResult(final ResultListener listener, final String result) {
        handler.post(() -> deliverResult(listener, result));
    }

    private String doWork(Object... args) {
        switch (mode) {
            case 0:
                return String.valueOf(getRawSamplesJni((ByteBuffer) args[0], (Integer) args[1], (Integer) args[2]));
            case 1:
                getFrameGainsJni((ByteBuffer) args[0], (Integer) args[1], (Integer) args[2]);
                return "";
            case 2:
                return String.valueOf(renderAudio((String) args[0]));
            default:
                return "";
        }
    }

    /**
     * Runs on the caller's thread after seeking to the first sample. It returns the stop flag, so
     * true means the render was stopped.
     */
    public boolean runRender(String outFile, ResultListener listener) {
        mode = 2;
        seekAudioSample(0, 2, EditorActivity.seekSampleBuffer);
        this.listener = listener;
        resetStop();
        String result = doWork(outFile);
        notifyResult(listener, result, outFile);
        return stopped;
    }

    private void notifyResult(ResultListener listener, String result, String outFile) {
        if (listener != null) {
            // A stop outranks the result: onFinished gets the raw result string whatever it holds.
            if (stopped) listener.onFinished(result);
            else {
                // A numeric result of -100 means cancelled, and any other value counts as success.
                // For example, "-100" calls onCancelled, while "42" calls onSuccess with the
                // output path.
                int resultInt = AudioFileUtils.isNumeric(result) ? Integer.parseInt(result) : 0;
                if (resultInt == -100) listener.onCancelled();
                else listener.onSuccess(outFile);
            }
        }
    }

    public void getFrameGains(ByteBuffer samplesBuffer, int totalSamples, int zoom, ResultListener listener) {
        // The mode goes with the request, so doWork sees the right operation.
        runInBackground(1, listener, samplesBuffer, totalSamples, zoom);
    }

    public void getRawSamples(ByteBuffer samplesBuffer, int startFrame, int frameCount, ResultListener listener) {
        runInBackground(0, listener, samplesBuffer, startFrame, frameCount);
    }

    /**
     * Sends progress to the current request's listener and returns the stop flag, so each progress
     * report also tells the caller whether to halt.
     */
    public boolean updateJniWorkProgress(int progress) {
        if (listener != null) listener.onProgress(progress);
        return stopped;
    }

    public static void setStopped(boolean stopped) {
        JNI.stopped = stopped;
        stopItJni(stopped);
    }

    private native static void stopItJni(boolean stopped);

    private native int getFrameGainsJni(ByteBuffer gainFramesBuffer, int totalSamples, int totalFrames);

    private native int getRawSamplesJni(ByteBuffer samplesBuffer, int startFrame, int frameCount);

    public native RawAudioInfo getRawAudioInfo(int sourceId);

    public native int renderAudio(String audioPath);

    static {
        // The library loads and is initialized once, when the class is first used, before any
        // native method runs.
        System.loadLibrary("native");
        initialize();
    }

    public static native int setAudioSources(String[] paths, int[] offsets);

    public static native void initialize();

    public static native int releaseAudioVideoSources(int sourceId, boolean disposeMode);

    public static native void updateTrimsArray(int[] trims, int pairCount, int layoutMode);

    public static native int getGainStep(int[] trims, int valCount);

    public static native void updateFiltersArray(float[] filters, int count, int layoutMode);

    public static native boolean seekAudioSample(int pos, int posOffset, int[] result);

    public static native void updateGlobalVolume(float[] zoomValue, int presetId);

    public static native boolean isSourceLoaded(String path);

    public static native void releaseResource(String resourcePath);

    public interface ResultListener {
        void onSuccess(String finalAudioOutputPath);

        void onFinished(String finalAudioOutputPath);

        void onProgress(int progress);

        void onCancelled();
    }
}
