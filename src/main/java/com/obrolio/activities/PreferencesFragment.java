package com.obrolio.activities;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.obrolio.R;

/**
 * Fragment - settings screen - the root of the launcher's settings; the system log screen opens
 * from it through PreferencesActivity.
 */
public class PreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.launcher_preferences, rootKey);
	}
}
