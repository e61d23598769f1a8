/*
 * Builds the settings screen from the preferences XML resource; PreferenceActivity keeps each
 * chosen value in the default shared preferences, where the drawing code reads it.
 */
package com.drarorio.android.daylight_gradient;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings read by DrawerClass (temperature unit, time format, the wallpaper's category) and the
 * entry that opens LocationActivity.
 */
public class PrefsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
