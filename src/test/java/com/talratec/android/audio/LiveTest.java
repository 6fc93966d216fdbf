/*
 * Drives a shown engine through silence, music, gestures, hiding and teardown, and checks what the
 * recorded canvas holds. Preferences are written before show() so the engine starts with them.
 * ShadowOutputMix feeds FFT bytes, run() advances the looper, frame() reads one frame and canvas()
 * collects a span of them. silence() resets the static capture after each test, because it would
 * otherwise carry into the next one.
 */
package com.talratec.android.audio;

import static com.talratec.android.audio.LiveHost.canvas;
import static com.talratec.android.audio.LiveHost.frame;
import static com.talratec.android.audio.LiveHost.run;
import static com.talratec.android.audio.LiveHost.show;
import static com.talratec.android.audio.LiveHost.spectrum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RadialGradient;
import android.media.audiofx.Visualizer;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import com.talratec.android.stubs.ShadowOutputMix;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talratec.android.audio", shadows = ShadowOutputMix.class)
public class LiveTest {
	/** scale for 1080 by 1920 and the default waiting size 1: 1080 / 56 / 3 * 2 * 0.9. */
	private static final float SCALE = 10.8f;

	/** Even bands at level 40 (byte 9: 16 * 81 / 32), odd bands at 32 (byte 8), one below. */
	private static byte[] evenBandsAt40() {
		int[] bands = new int[32];
		for (int e = 0; e < 32; e++) {
			// Even bands get byte 9 and odd bands byte 8. The tests expect only the 16 even bands
			// to be drawn.
			bands[e] = e % 2 == 0 ? 9 : 8;
		}
		return spectrum(bands);
	}

	/**
	 * commit() writes synchronously, so the value is in place before show() or the next frame
	 * reads it.
	 */
	private static void set(String key, String value) {
		RuntimeEnvironment.getApplication().getSharedPreferences(Live.SHARED_PREFS_NAME, 0).edit()
				.putString(key, value).commit();
	}

	private static void touch(WallpaperService.Engine engine, int action, float x, float y) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Starts at (500, 1000), then gives 250 ms of frames so the next frame shows the result.
	 */
	private static void swipe(WallpaperService.Engine engine, float dx, float dy) {
		touch(engine, MotionEvent.ACTION_DOWN, 500, 1000);
		touch(engine, MotionEvent.ACTION_UP, 500 + dx, 1000 + dy);
		run(250);
	}

	/** The colour of the music in the next frame, with every band at level 40. */
	private static int musicColor(WallpaperService.Engine engine) {
		// Valid only with figure 0, where each band is a circle.
		return frame(engine).getDrawnCircle(0).paint.getColor();
	}

	@After
	public void silence() {
		ShadowOutputMix.play(null);
	}

	@Test
	public void musicOver300msIsDrawnBandByBand() {
		set("figure", "0");
		WallpaperService.Engine engine = show();
		run(500);
		ShadowOutputMix.play(evenBandsAt40());
		// After 200 ms of music the frame still shows the waiting circle, so music has to last
		// longer before it is drawn.
		run(200);
		ShadowCanvas drawn = frame(engine);
		assertEquals("still waiting: one filled circle", 1, drawn.getCirclePaintHistoryCount());
		assertEquals(56 * SCALE, drawn.getDrawnCircle(0).radius, 0.01f);

		// 500 ms in all, past the 300 ms the test name gives.
		run(300);
		drawn = frame(engine);
		assertEquals(16, drawn.getCirclePaintHistoryCount());
		int[] evenRadii = {0, 14, 20, 24, 28, 32, 35, 37, 40, 42, 45, 47, 49, 51, 53, 55}; // 10*sqrt(e)
		for (int i = 0; i < 16; i++) {
			// Circle i is band 2i. For circle 3, 10 * sqrt(6) = 24.5 is listed as 24, and 24 *
			// 10.8 = 259.2 pixels.
			ShadowCanvas.CirclePaintHistoryEvent circle = drawn.getDrawnCircle(i);
			assertEquals(evenRadii[i] * SCALE, circle.radius, 0.01f);
			// The centre is half of 1080 by 1920.
			assertEquals(540f, circle.centerX, 0f);
			assertEquals(960f, circle.centerY, 0f);
			// With no colour set, level 40 is drawn as green 40.
			assertEquals(Color.rgb(0, 40, 0), circle.paint.getColor());
		}
	}

	@Test
	public void silenceDrawsTheChosenWaitingAnimation() {
		set("waitingmode", "1");
		WallpaperService.Engine engine = show();
		ShadowCanvas drawn = frame(engine);
		assertEquals("8 by 8 crosses of two lines", 128, drawn.getLinePaintHistoryCount());
		assertEquals(0, drawn.getPathPaintHistoryCount());

		set("waitingmode", "2");
		// No rebuild is needed; the next frame already follows the new mode.
		drawn = frame(engine);
		assertEquals("the filled triangle", 1, drawn.getPathPaintHistoryCount());
		assertTrue(drawn.getDrawnPathPaint(0).getShader() instanceof RadialGradient);
		assertEquals(0, drawn.getLinePaintHistoryCount());

		set("waitingmode", "0");
		// History is cleared here, so the assertions cover the whole 2000 ms.
		drawn = canvas(engine);
		run(2000);
		assertEquals(0, drawn.getPathPaintHistoryCount() + drawn.getLinePaintHistoryCount()
				+ drawn.getCirclePaintHistoryCount());
		assertTrue(drawn.getDescription().contains("Bitmap"));
	}

	@Test
	public void gesturesChangeFigureAndColour() {
		set("figure", "0");
		set("color", "0");
		WallpaperService.Engine engine = show();
		ShadowOutputMix.play(evenBandsAt40());
		run(500);
		assertEquals(Color.rgb(40, 0, 0), musicColor(engine));

		swipe(engine, 0, -140);
		assertEquals("up from red wraps to orange", Color.rgb(70, 35, 0), musicColor(engine));
		swipe(engine, 0, 140);
		assertEquals("down from orange wraps to red", Color.rgb(40, 0, 0), musicColor(engine));
		// 139 falls one short of the 140 that worked above. 101 sideways is one past the -100 that
		// the next swipe allows.
		swipe(engine, 0, 139);
		swipe(engine, 101, 300);
		assertEquals("too short or drifting", Color.rgb(40, 0, 0), musicColor(engine));
		swipe(engine, -100, 200);
		assertEquals("down to green", Color.rgb(0, 40, 0), musicColor(engine));

		// Two taps in a row switch the figure.
		touch(engine, MotionEvent.ACTION_DOWN, 500, 1000);
		touch(engine, MotionEvent.ACTION_UP, 500, 1000);
		touch(engine, MotionEvent.ACTION_DOWN, 500, 1000);
		touch(engine, MotionEvent.ACTION_UP, 500, 1000);
		ShadowCanvas drawn = frame(engine);
		assertEquals("circles become triangles", 0, drawn.getCirclePaintHistoryCount());
		// 16 bands, three lines per triangle.
		assertEquals(16 * 3, drawn.getLinePaintHistoryCount());
	}

	@Test
	public void hiddenOrWithoutSurfaceNothingIsDrawn() {
		set("figure", "0");
		WallpaperService.Engine engine = show();
		ShadowOutputMix.play(evenBandsAt40());
		run(500);
		// These are private fields, so they are read by reflection.
		Object capture = ReflectionHelpers.getField(engine, "mAudioCapture");
		Visualizer visualizer = ReflectionHelpers.getField(capture, "mVisualizer");

		engine.onVisibilityChanged(false);
		ShadowCanvas drawn = canvas(engine);
		run(2000);
		assertEquals("", drawn.getDescription());
		// getEnabled throws once the Visualizer is released, which shows that hiding releases the
		// capture.
		assertThrows("released", IllegalStateException.class, visualizer::getEnabled);

		engine.onVisibilityChanged(true);
		// Showing again needs a new capture, because the old one is released.
		assertNotNull(ReflectionHelpers.getField(engine, "mAudioCapture"));
		run(500);
		drawn = frame(engine);
		assertEquals("music again", 16, drawn.getCirclePaintHistoryCount());

		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		drawn = canvas(engine);
		run(2000);
		assertEquals("", drawn.getDescription());

		// The same object must remain after onDestroy, proving that the settings listener is gone.
		Object background = ReflectionHelpers.getField(engine, "gradientBitmap");
		engine.onDestroy();
		set("gradient", "2");
		assertSame("destroyed: settings no longer rebuild it", background,
				ReflectionHelpers.getField(engine, "gradientBitmap"));
	}
}
