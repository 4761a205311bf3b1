/*
 * Samples the microphone on a background thread and reports a coarse loudness level from 0 to
 * MAX_MIC to a MicListener. The constructor opens a mono 16-bit recorder and throws if it did not
 * initialize; otherwise it starts recording and the SamplingTask thread. stop() clears bActive, so
 * the loop ends and the thread stops and releases the recorder itself.
 */
package com.gmail.fenyeer.puffsnow;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class MicSensor implements AudioRecord.OnRecordPositionUpdateListener {
	private AudioRecord audioRecord;
	private int bufferSize;
	private MicListener micListener;
	private SamplingTask samplingTask;
	/**
	 * It is volatile because stop() writes it from another thread while SamplingTask reads it.
	 */
	private volatile boolean bActive;
	private final int SAMPLE_INDEX = 256;
	public final int MAX_MIC = 10;
	private static final int SAMPLE_RATE = 11025;
	static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	public MicSensor(MicListener listener) {
		bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				channelConfiguration, audioEncoding);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE, channelConfiguration, audioEncoding, bufferSize);
		// a recorder that failed to initialize (no permission, or the mic is busy) stays so
		if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			throw new IllegalStateException("AudioRecord not initialized");
		}

		this.micListener = listener;
		audioRecord.startRecording();
		bActive = true;

		samplingTask = new SamplingTask();
		samplingTask.start();

	}

	class SamplingTask extends Thread {

		@Override
		public void run() {
			short[] buffer;
			while (bActive) {

				if (audioRecord != null) {
					buffer = new short[bufferSize];
					int bufferReadResult = audioRecord.read(buffer, 0,
							bufferSize);
					// Only the value at index 256 is used, and only if the read returned more than
					// 256 values. For example, 12800 gives 12800/256/10 = 5, while -30000 gives
					// abs(-117/10) = 11, which is capped to MAX_MIC.
					if (SAMPLE_INDEX < bufferReadResult) {
						int mic = Math.abs(buffer[SAMPLE_INDEX] / 256 / 10);

						if (mic > MAX_MIC) {
							mic = MAX_MIC;
						}

						micListener.micResponse(mic);
					}

				}

			}

			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}
			System.gc();

		}

	}

	public void stop() {
		bActive = false;
	}

	public void onMarkerReached(AudioRecord recorder) {
		System.out.println("onMarkerReached");
	}

	public void onPeriodicNotification(AudioRecord recorder) {
		System.out.println("onPeriodicNotification");

	}

	interface MicListener {
		public void micResponse(int volume);
	}
}
