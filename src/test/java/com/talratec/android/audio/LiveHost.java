package com.talratec.android.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import com.talratec.android.stubs.ShadowOutputMix;
import com.talratec.android.stubs.ShadowScreen;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does what the phone's wallpaper host does to show Live, lets it draw in silence and
 * then to music, and writes both screens to target/. Run it with mvn -q test -Dtest=LiveHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talratec.android.audio", shadows = {ShadowOutputMix.class, ShadowScreen.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveHost {
	static final int WIDTH = 1080;
	static final int HEIGHT = 1920;

	/** Binds Live, creates its engine and shows it on a WIDTH by HEIGHT surface. */
	static WallpaperService.Engine show() {
		Live live = Robolectric.setupService(Live.class);
		WallpaperService.Engine engine = live.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** FFT bytes in which each of Live's 32 bands, 16 bytes of a 1024 byte capture, holds one value. */
	static byte[] spectrum(int... bands) {
		byte[] fft = new byte[1024];
		for (int i = 0; i < 32 * 16; i++) {
			fft[i] = (byte) bands[i / 16];
		}
		return fft;
	}

	/** The canvas that the engine draws on, as the legacy graphics mode records it, history cleared. */
	static ShadowCanvas canvas(WallpaperService.Engine engine) {
		SurfaceHolder holder = engine.getSurfaceHolder();
		Canvas canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		ShadowCanvas drawn = Shadows.shadowOf(canvas);
		drawn.resetCanvasHistory();
		return drawn;
	}

	/** Runs what is due now, then the next frame alone, whatever its delay; returns what it drew. */
	static ShadowCanvas frame(WallpaperService.Engine engine) {
		ShadowLooper.shadowMainLooper().idle();
		ShadowCanvas drawn = canvas(engine);
		ShadowLooper.runMainLooperOneTask();
		return drawn;
	}

	/** Runs the main looper, and so Live's frames and clock, for ms milliseconds. */
	static void run(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void start() throws IOException {
		Bitmap screen = ShadowScreen.open(WIDTH, HEIGHT);
		show();
		run(2000);
		write(screen, "live-waiting.png");

		// A loud spectrum falling from the low bands to the high ones: band e has level
		// (22 - 13e/31)^2 / 2, from 242 down to 40.
		int[] bands = new int[32];
		for (int e = 0; e < 32; e++) {
			bands[e] = 22 - 13 * e / 31;
		}
		ShadowOutputMix.play(spectrum(bands));
		run(2000);
		write(screen, "live-music.png");
	}

	private static void write(Bitmap screen, String name) throws IOException {
		File file = new File("target", name);
		try (OutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("\nWrote " + file.getAbsolutePath());
	}
}
