package com.talratec.android.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's screen behind the wallpaper's surface: every frame is drawn into one
 * ARGB_8888 bitmap, so that under the native graphics mode what the wallpaper draws becomes real
 * pixels. Robolectric's own native Surface hangs with no window behind it.
 */
@Implements(Surface.class)
public class ShadowScreen {
	private static Bitmap sScreen;

	/** Makes a screen of width by height pixels and returns it. */
	public static Bitmap open(int width, int height) {
		sScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return sScreen;
	}

	@Implementation
	protected Canvas lockCanvas(Rect inOutDirty) {
		return new Canvas(sScreen);
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
	}
}
