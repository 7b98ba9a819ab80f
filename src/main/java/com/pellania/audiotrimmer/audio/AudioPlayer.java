/*
 * Plays audio by streaming 16-bit PCM from an AudioDecoder into a streaming AudioTrack. play
 * starts a thread that loops on readSamples and writes each chunk to the track. The thread sleeps
 * while the decoder is filling and schedules completion when it returns 0. seek and stop first
 * halt and join that thread; if the decoder is still busy, they wait on a separate thread before
 * seeking or notifying. Completion can come from the track's notification marker or from the
 * delayed scheduleFinish, and the armed flag lets only the first reach the listener.
 */
package com.pellania.audiotrimmer.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.widget.Toast;

import com.pellania.audiotrimmer.EditionFragment;
import com.pellania.audiotrimmer.JNI;
import com.pellania.audiotrimmer.R;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer {
	
	private final AudioDecoder decoder;
	
	private final int sampleRate;
	private final int channels;
	
	/**
	 * Frame the playback thread starts reading from; changed only by seeking, and the base for
	 * getPositionMillis.
	 */
	private int startSample;
	
	/**
	 * Computed as in AudioDecoder, so one decoder chunk fills sampleBuffer exactly.
	 */
	private int bufferSize;
	
	private ShortBuffer sampleBuffer;
	private final short[] pcmBuffer;
	
	private Thread playbackThread;
	/**
	 * Volatile because stop and pause clear it on one thread while the playback loop reads it on
	 * another.
	 */
	private volatile boolean playing;
	
	private OnCompleteListener completeListener = null;
	
	private AudioTrack track;
	
	public AudioPlayer(final AudioDecoder decoder) {
		this.track = null;
		this.handler = null;
		this.armed = new AtomicBoolean(true);
		this.decoder = decoder;
		this.sampleRate = decoder.getSampleRate();
		this.channels = decoder.getChannels();
		this.startSample = 0;
		this.bufferSize = AudioTrack.getMinBufferSize(this.sampleRate, (this.channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		if (this.bufferSize < this.channels * this.sampleRate * 2) {
			this.bufferSize = this.channels * this.sampleRate * 2;
		}
		this.bufferSize = decoder.audioInfo.getRecommendedPlayerBufferSize(this.bufferSize);
		this.sampleBuffer = ShortBuffer.allocate(this.bufferSize / 2);
		this.pcmBuffer = new short[this.bufferSize/2];
		this.recreateTrack();
		this.playbackThread = null;
		this.playing = true;
		this.completeListener = null;
	}
	
	/**
	 * Created by ensureHandler on the first thread to call play, so scheduleFinish from the
	 * playback thread posts back to that thread.
	 */
	private Handler handler;
	// Ensures the completion listener fires only once per seek
	private final AtomicBoolean armed;
	
	private void scheduleFinish() {
		handler.postDelayed(this::onPlaybackEnded, 1000);
	}
	
	/**
	 * startSample ends up clamped to [0, numSamples], and the completion guard is re-armed.
	 */
	private void seekToMillis(int targetMs) {
		int targetSample = decoder.msToFrameOffset(targetMs);
		if(targetSample < 0)
			targetSample = 0;
		JNI.seekAudioSample(targetSample, 2, EditionFragment.locationBuffer);
		this.startSample = targetSample;
		if (this.startSample > decoder.getNumSamples())
			this.startSample = decoder.getNumSamples();
		// Makes the decoder reload from the new start instead of expecting a contiguous chunk.
		decoder.resetState();
		// Measured on the playback head, which getPositionMillis also counts from startSample;
		// with 441000 frames and startSample 44100, the marker is 396899.
		track.setNotificationMarkerPosition(decoder.getNumSamples() - 1 - startSample);
		armed.set(true);
	}
	
	private void stopPlayback() {
		// Clearing playing ends the playback loop, and the join waits for that thread to exit, so
		// no read is in flight when the caller changes shared state.
		if (this.isPlaying() || this.isPaused()) {
			this.playing = false;
			this.track.pause();
			this.track.stop();
			if (this.playbackThread != null) {
				try {
					this.playbackThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.playbackThread = null;
			}
		}
		// Runs even when nothing was playing, dropping any queued data.
		this.track.flush();
	}

	private void recreateTrack() {
		if(track != null){
			try {
				track.stop();
				track.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// In stream mode, data arrives only through write calls from the playback loop.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		this.track.flush();
		track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override
			public void onMarkerReached(AudioTrack track) {
				stopPlayback();
				onPlaybackEnded();
			}

			@Override
			public void onPeriodicNotification(AudioTrack track) {
			}
		});
	}
	
	private void ensureHandler() {
		if(handler == null)
			handler = new Handler();
	}
	
	private boolean isPaused() {
		return this.track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
	}
	
	private void seekAndNotify(final int targetMs, final OnSeekListener listener) {
		this.seekToMillis(targetMs);
		if (listener != null) listener.onSeeked();
	}
	
	private void seekInBackground(Handler handler, final int targetMs, final OnSeekListener listener) {
		// Polls every 50 ms until the decoder is idle, then runs the seek on the thread that
		// created the handler in seek.
		while (decoder.isBusy()) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
		handler.post(() -> this.seekAndNotify(targetMs, listener));
	}
	
	private static void notifyListener(OnStopListener listener) {
		if (listener != null) listener.onStopped();
	}
	
	private void stopInBackground(OnStopListener listener) {
		// Same wait as seekInBackground, but the listener is called on the UI thread.
		while (decoder.isBusy()) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
		decoder.activity.runOnUiThread(() -> notifyListener(listener));
	}
	
	private void onPlaybackEnded() {
		// compareAndSet fires the listener at most once until seekToMillis() sets armed again.
		if(armed.compareAndSet(true, false)) {
			if (completeListener != null) {
				ensureHandler();
				completeListener.onComplete();
			}
		}
	}
	
	public void release() {
		this.stopPlayback();
		this.track.release();
		this.track = null;
		this.sampleBuffer = null;
	}
	
	public void seek(final int targetMs, final OnSeekListener listener) {
		// Stopping first keeps the playback thread from reading while startSample and the decoder
		// state change; if the decoder is busy, onSeeked arrives later.
		this.stopPlayback();
		if(!decoder.isBusy()) {
			this.seekToMillis(targetMs);
			if (listener != null) listener.onSeeked();
			return;
		}
		final Handler handler = new Handler();
		new Thread(() -> this.seekInBackground(handler, targetMs, listener)).start();
	}

	public void setCompletionListener(OnCompleteListener listener) {
		this.completeListener = listener;
	}

	public void play() {
		ensureHandler();
		if (isPlaying()) {
			return;
		}
		this.playing = true;
		// If play throws, a toast is shown and no playback thread is started.
		this.track.flush();
		try {
			this.track.play();
		} catch (final Exception e) {
			(Toast.makeText(decoder.activity, R.string.something_went_wrong, Toast.LENGTH_LONG)).show();
			return;
		}
		(this.playbackThread = new Thread() {
			@Override
			public void run() {
				int samplesToRead = 0;
				// Local to this thread, starting at startSample and advancing by the frames each
				// read returns.
				int currentSample = startSample;
				while (AudioPlayer.this.playing) {
					// Frames written, 0 at the end of the audio, or -1 while the decoder is
					// filling.
					samplesToRead = decoder.readSamples(sampleBuffer, currentSample);
						if (samplesToRead > 0) {
							// write takes a count of shorts: one per channel for each frame.
							final int shortCount = samplesToRead * channels;
							if (samplesToRead > pcmBuffer.length) {
								samplesToRead = pcmBuffer.length;
							}
							((Buffer) AudioPlayer.this.sampleBuffer).position(0);
							((Buffer) AudioPlayer.this.sampleBuffer).limit(AudioPlayer.this.sampleBuffer.capacity());
							AudioPlayer.this.sampleBuffer.get(pcmBuffer);
							AudioPlayer.this.track.write(pcmBuffer, 0, shortCount);
							currentSample += samplesToRead;
						} else if (samplesToRead == 0) {
							// End of audio reached
							AudioPlayer.this.playing = false;
							AudioPlayer.this.scheduleFinish();
						} else {
							// Decoder is still filling its buffer
							try {
								Thread.sleep(50L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
				}
			}
		}).start();
	}

	public void stop(OnStopListener listener) {
		this.stopPlayback();
		if(!decoder.isBusy()) {
			if (listener != null) listener.onStopped();
			return;
		}
		new Thread(() -> this.stopInBackground(listener)).start();
	}

	public int getPositionMillis() {
		if (this.track != null && this.track.getState() == AudioTrack.STATE_INITIALIZED) {
			// For example, startSample 44100 plus head 22050 at 44100 Hz gives 1500 ms.
			return (int) ((this.startSample + this.track.getPlaybackHeadPosition()) * (1000.0 / this.sampleRate));
		}
		// Without an initialized track, only startSample counts.
		return (int) (this.startSample * (1000.0 / this.sampleRate));
	}
	
	boolean isPlaying() {
		// Reads the track state rather than the playing flag.
		return this.track != null && this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	public void pause() {
		if(isPlaying()) {
			// Clearing playing ends the loop, but the thread is not joined here.
			this.track.pause();
			this.playing = false;
		}
	}

	public interface OnSeekListener
	{
		void onSeeked();
	}

	public interface OnStopListener
	{
		void onStopped();
	}

	public interface OnCompleteListener
	{
		void onComplete();
	}
}
