/*
 * Decodes audio through JNI into two direct byte buffers used in turn, and serves fixed-size
 * chunks of 16-bit PCM from them to a playback loop. It also produces a per-frame gain array for
 * drawing a waveform. readSamples expects each call to start exactly one chunk after the last; any
 * other start triggers loadChunk and returns -1 until that fill completes. While one buffer is
 * read, the other is filled in the background, and the lock guards the swap and the start
 * positions the callbacks record. computeWaveform runs separately and reports through
 * DecodeListener.
 */
package com.pellania.audiotrimmer.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.pellania.audiotrimmer.AudioFileUtils;
import com.pellania.audiotrimmer.EditorActivity;
import com.pellania.audiotrimmer.JNI;
import com.pellania.audiotrimmer.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class AudioDecoder {
	
	/**
	 * Per-frame gains copied out of waveformBuffer once getFrameGains succeeds; null until then,
	 * so getWaveformLength needs computeWaveform to have finished.
	 */
	private int[] waveform;
	
	public int bytesPerSample = 4;
	private ByteBuffer waveformBuffer = null;
	/**
	 * Start frame of the last chunk served; the next read counts as contiguous only if it starts
	 * exactly chunkSize frames later, and -1 means nothing has been served.
	 */
	private int lastReadEnd = -1;
	private int readPosition = -1;
	
	/**
	 * Frame just past the range held by activeBuffer, which is also where the other buffer's fill
	 * begins; a read reaching it swaps the buffers.
	 */
	private int bufferStart = 0;
	/**
	 * Start of the next fill, recorded by decodeCallback: readyBufferStart is used when bufferB
	 * becomes active, nextBufferStart when bufferA does.
	 */
	private int nextBufferStart = 0;
	private int readyBufferStart = 0;
	
	/**
	 * loading covers any running buffer fill; decodeStarted covers a loadChunk request until its
	 * result arrives.
	 */
	private boolean loading = false;
	private boolean decodeStarted = false;
	
	private final Object lock = new Object();
	private final JNI.ResultListener decodeCallback;
	
	private int progress = 0;
	private final Runnable progressRunnable;
	
	private final DecodeListener listener;
	
	/**
	 * Four times minBufferSize, so each buffer holds four chunks.
	 */
	private final int bufferBytes;
	
	private ByteBuffer bufferA;
	private ByteBuffer bufferB;
	private ByteBuffer activeBuffer;
	
	public final EditorActivity activity;
	private final JNI jni;

	public final RawAudioInfo audioInfo;
	
	public int channels;
	public int numSamples;
	public int totalSamples;
	
	public int sampleRate;
	private int minBufferSize;
	
	public AudioDecoder(EditorActivity activity, int audioType, DecodeListener listener) {
		decodeCallback = new JNI.ResultListener() {
			@Override
			public void onSuccess(String outputPath) {
				// After a refill, records where the following refill must begin, one buffer length
				// past the range just filled.
				int framesRead = bufferBytes / (channels * 2);
				synchronized (lock) {
					if (activeBuffer == bufferA) {
						readyBufferStart = bufferStart + framesRead;
					} else {
						nextBufferStart = bufferStart + framesRead;
					}
					loading = false;
				}
			}
			@Override
			public void onFinished(String outputPath) { }

			@Override
			public void onProgress(int progress) { }

			@Override
			public void onCancelled() { }
		};

		this.progressRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null) listener.onProgress(progress);
			}
		};
		this.listener = listener;
		this.activity = activity;
		jni = new JNI(activity);
		audioInfo = jni.getRawAudioInfo(audioType);
		this.channels = audioInfo.nChannels;
		this.totalSamples = (this.numSamples = audioInfo.estimatedNumSamples);
		this.sampleRate = audioInfo.sampleRate;
		// A chunk is at least one second of 16-bit PCM, for example 2 * 44100 * 2 = 176400 bytes
		// for 44100 Hz stereo, before getRecommendedPlayerBufferSize adjusts it. AudioPlayer sizes
		// its buffer the same way, so one chunk matches its sample buffer.
		this.minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate, (this.channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		if (this.minBufferSize < this.channels * this.sampleRate * 2) {
			this.minBufferSize = this.channels * this.sampleRate * 2;
		}
		this.minBufferSize = audioInfo.getRecommendedPlayerBufferSize(this.minBufferSize);
		this.bufferBytes = this.minBufferSize * 4;
		this.bufferA = ByteBuffer.allocateDirect(this.bufferBytes);
		this.bufferB = ByteBuffer.allocateDirect(this.bufferBytes);
		this.activeBuffer = bufferA;
	}
	
	/**
	 * Fills bufferB from readPosition. On success, lastReadEnd is set one chunk earlier and
	 * bufferStart to -1, so a retry at the same position passes the contiguity test, swaps bufferB
	 * in and starts filling bufferA after it.
	 */
	private void loadChunk() {
		int framesRead = bufferBytes / (channels * 2);
		// The start is kept, as readPosition may move on before the fill ends.
		final int loadStart = readPosition;
		jni.getRawSamples(bufferB, loadStart, framesRead, new JNI.ResultListener() {
			@Override
			public void onSuccess(String s) {
				readyBufferStart = loadStart + framesRead;
				synchronized (lock) {
					lastReadEnd = loadStart - minBufferSize / (channels * 2);
					activeBuffer = bufferA;
					bufferStart = -1;
					decodeStarted = false;
					loading = false;
				}
			}

			@Override
			public void onFinished(String s) {

			}

			@Override
			public void onCancelled() {

			}

			@Override
			public void onProgress(int i) {

			}
		});
	}
	
	public int getWaveformLength() {
		return waveform.length;
	}
	
	public int getNumSamples() {
		return this.numSamples;
	}
	
	public int getSampleRate() {
		return this.sampleRate;
	}
	
	// Double-buffered read: returns -1 while the decoder is still filling a buffer
	public int readSamples(ShortBuffer dst, int startSample) {
		// Returns frames written to dst, capped at chunkSize and at the frames left; with 1000
		// frames left it returns 1000.
		readPosition = startSample;
		int chunkSize = this.minBufferSize / (this.channels * 2);
		int bufferFrames = bufferBytes / (channels * 2);
		synchronized (lock)
		{
			// A read that is not exactly one chunk after the previous one (a first read or a seek)
			// starts a reload and returns -1 until the reload finishes. A fill still under way
			// ends first, so the two never write the same buffer.
			if(readPosition - lastReadEnd != chunkSize) {
				if(!this.decodeStarted && !loading) {
					this.loadChunk();
					this.decodeStarted = true;
				}
				return -1;
			} else if (startSample >= bufferStart) {
				// A read that reaches the buffer end while the other buffer is still filling gets
				// -1 without moving lastReadEnd, so retrying the same startSample comes back here.
				if (loading) { return -1; }
				ByteBuffer bufferToFill;
				if (activeBuffer == bufferA) {
					activeBuffer = bufferB;
					bufferToFill = bufferA;
					
					this.bufferStart = readyBufferStart;
				} else {
					activeBuffer = bufferA;
					bufferToFill = bufferB;
					
					this.bufferStart = nextBufferStart;
				}
				loading = true;
				jni.getRawSamples(bufferToFill, bufferStart, bufferFrames, decodeCallback);
			}
		}
		lastReadEnd = startSample;
		
		// The active buffer covers the bufferFrames frames ending at bufferStart; with both at
		// 176400, startSample 44100 lands at local frame 44100.
		int localStartFrame = startSample - (bufferStart - bufferFrames);
		int localEndFrame = localStartFrame + chunkSize;
		
		ShortBuffer sourceBuf = activeBuffer.asShortBuffer();
		int samplePosition = channels * localStartFrame;
		int sampleLimit = channels * localEndFrame;
		
		// Each bound is applied only when it lies inside the view; otherwise it keeps its default.
		if(samplePosition >= 0 && samplePosition <= sourceBuf.limit())
			((Buffer) sourceBuf).position(localStartFrame * channels);
		if(sampleLimit >= 0 && sampleLimit <= sourceBuf.capacity())
			((Buffer) sourceBuf).limit(localEndFrame * channels);
		
		// Any exception, such as dst being too small, is printed and the count is still returned.
		try {
			((Buffer) dst).position(0);
			dst.put(sourceBuf);
		} catch (Exception e) { e.printStackTrace(); }
		
		return Math.max(0, Math.min(numSamples - startSample, chunkSize));
	}
	
	public int getChunkSize() {
		// A fixed 1024, not derived from the chunkSize readSamples uses.
		return 1024;
	}
	
	public boolean isBusy() {
		return this.decodeStarted | this.loading;
	}
	
	public void computeWaveform(int length) {
		if (audioInfo != null) {
			bytesPerSample = 4;
			// Four bytes per gain, with the count rounded down by integer division; 10000 samples
			// with frameSize 100 give 10000/100/4*4 = 100 bytes, room for 25 ints.
			this.waveformBuffer = ByteBuffer.allocateDirect(audioInfo.estimatedNumSamples / audioInfo.frameSize / bytesPerSample * 4);
			jni.getFrameGains(this.waveformBuffer, bytesPerSample, length, new JNI.ResultListener()
			{
				@Override
				public void onSuccess(String decoderError)
				{
					waveform = new int[waveformBuffer.capacity() / 4];
					waveformBuffer.asIntBuffer().get(waveform);
					((Buffer) waveformBuffer).clear();
					waveformBuffer = null;
					if (listener != null) listener.onDecoded(AudioDecoder.this);
				}
				@Override
				public void onProgress(int newProgress) {
					if (listener != null)
					{
						// Kept in a field so progressRunnable can pass it to the listener on the
						// UI thread.
						progress = newProgress;
						activity.runOnUiThread(progressRunnable);
					}
				}
				@Override
				public void onFinished(String userCancelled) {
					if (listener != null) listener.onError();
				}
				@Override
				public void onCancelled() { }
			});
		} else {
			// Without raw audio info, only a toast is shown and the listener is not called.
			AudioFileUtils.showToastRes(activity, R.string.something_went_wrong, false);
		}
	}

	public void releaseBuffers() {
		// readSamples dereferences activeBuffer, so it must not run after this.
		this.bufferA = null;
		this.bufferB = null;
		this.activeBuffer = null;
		this.waveformBuffer = null;
	}
	
	public void resetState() {
		// With lastReadEnd at -1, the next read reloads from its own position unless it starts at
		// frame chunkSize - 1.
		decodeStarted = false;
		lastReadEnd = -1;
	}

	public int getChannels() {
		return this.channels;
	}

	public int msToFrameOffset(int targetMs) {
		// Rounds down to a multiple of frameSize; 1500 ms at 44100 Hz is 66150, which a frameSize
		// of 1000 makes 66000.
		float adjustedPosition = (targetMs/1000f) * sampleRate;
		int adjustedFrameSize = this.audioInfo.frameSize;
		return ((int) (adjustedPosition / adjustedFrameSize)) * adjustedFrameSize;
	}

	public int[] getWaveform() {
		return waveform;
	}

	public interface DecodeListener {
		void onDecoded(AudioDecoder decoder);
		void onError();
		void onProgress(int progress);
	}
}
