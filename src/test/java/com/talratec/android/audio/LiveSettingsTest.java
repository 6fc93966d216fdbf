/*
 * Checks that editing the settings screen changes what an already shown wallpaper draws. With
 * waiting mode 1, each value typed into the count preference is expected to change the line count
 * of the next silent frame, two lines per grid cell.
 */
package com.talratec.android.audio;

import static com.talratec.android.audio.LiveHost.frame;
import static com.talratec.android.audio.LiveHost.show;
import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import com.talratec.android.stubs.ShadowOutputMix;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talratec.android.audio", shadows = ShadowOutputMix.class)
public class LiveSettingsTest {
	@Test
	public void theScreenSetsTheRunningGrid() {
		WallpaperService.Engine engine = show();
		// setup() runs onCreate, so these preferences write to Live.SHARED_PREFS_NAME, the file
		// the shown engine reads.
		LiveSettings settings = Robolectric.buildActivity(LiveSettings.class).setup().get();
		((ListPreference) settings.findPreference("waitingmode")).setValue("1");
		EditTextPreference count = (EditTextPreference) settings.findPreference("count");

		count.setText("5");
		assertEquals("5 by 5 crosses of two lines", 50, frame(engine).getLinePaintHistoryCount());
		count.setText("");
		assertEquals("empty: 8 by 8", 128, frame(engine).getLinePaintHistoryCount());
		count.setText("20");
		// 20 gives 13 * 13 * 2 = 338 lines, so the grid side is held to at most 13.
		assertEquals("capped: 13 by 13", 338, frame(engine).getLinePaintHistoryCount());
	}
}
