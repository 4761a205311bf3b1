/*
 * Shows the preferences in R.xml.setting; PreferenceActivity writes each change to the default
 * shared preferences, and nothing else happens here.
 */
package com.gmail.fenyeer.puffsnow;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: tilt, microphone and finger following, saved in the default preferences
 * that Main reads back in initConfig.
 */
public class ConfigActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}
}
