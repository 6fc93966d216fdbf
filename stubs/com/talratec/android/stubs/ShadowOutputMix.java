package com.talratec.android.stubs;

import android.media.audiofx.Visualizer;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Stand-in for the phone's output mix, everything it plays, as a Visualizer on a device captures
 * it. Robolectric's ShadowVisualizer answers zeros and has no capture size range; this one answers
 * a device's range and hands the FFT of what a test or the start example sets playing.
 */
@Implements(Visualizer.class)
public class ShadowOutputMix extends ShadowVisualizer {
	private static byte[] sPlaying;

	/**
	 * Sets what the phone plays, as FFT bytes in Visualizer's layout; null for silence. It lasts
	 * until set again, across tests.
	 */
	public static void play(byte[] fft) {
		sPlaying = fft;
	}

	@Implementation
	protected static int[] getCaptureSizeRange() {
		return new int[] {128, 1024};
	}

	@Override
	@Implementation
	protected int native_getFft(byte[] fft) {
		Arrays.fill(fft, (byte) 0);
		if (sPlaying != null) {
			System.arraycopy(sPlaying, 0, fft, 0, Math.min(sPlaying.length, fft.length));
		}
		return Visualizer.SUCCESS;
	}
}
