package com.talratec.android.audio;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen: it writes the preferences that Live's engine reads.
 */
public class LiveSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(Live.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
