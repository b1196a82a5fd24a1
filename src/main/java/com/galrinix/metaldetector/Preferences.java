package com.galrinix.metaldetector;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Each preference stores itself in the default shared preferences, under the
 * keys that MetalDetector.loadPreferences reads when this activity returns.
 */
public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
