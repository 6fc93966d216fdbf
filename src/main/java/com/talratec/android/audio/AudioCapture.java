package com.talratec.android.audio;

import android.media.audiofx.Visualizer;

/**
 * Captures the output mix, everything the phone plays, through a Visualizer on audio session 0.
 */
public class AudioCapture {
	private final int mType;
	private final Visualizer mVisualizer;
	private final byte[] mRawData;

	/**
	 * Type 1 captures the FFT, as (real, imaginary) byte pairs; any other type the waveform. size
	 * is the caller's band count: the raw data does not depend on it.
	 */
	public AudioCapture(int type, int size) {
		mType = type;
		mVisualizer = new Visualizer(0);
		// The largest capture size, 1024 on devices; it can only be set while disabled.
		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		mRawData = new byte[mVisualizer.getCaptureSize()];
	}

	public void start() {
		mVisualizer.setEnabled(true);
	}

	public void stop() {
		mVisualizer.setEnabled(false);
	}

	public void release() {
		mVisualizer.release();
	}

	/** Fills the one buffer with the current capture and returns it. */
	public byte[] getRawData() {
		if (mType == 1) {
			mVisualizer.getFft(mRawData);
		} else {
			mVisualizer.getWaveForm(mRawData);
		}
		return mRawData;
	}
}
