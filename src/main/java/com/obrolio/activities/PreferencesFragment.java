package com.obrolio.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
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

		// request codes as PreferencesActivity.onActivityResult handles them
		findPreference("PREF_KEY_EXPORT_DATABASE").setOnPreferenceClickListener(new ExportClickListener(9, "application/zip", "obrolioDatabase.zip"));
		findPreference("PREF_KEY_EXPORT_FILE_LIST").setOnPreferenceClickListener(new ExportClickListener(12, "text/plain", "files.txt"));
		findPreference("PREF_KEY_EXPORT_ATTACHMENTS").setOnPreferenceClickListener(new ExportClickListener(13, "application/zip", "attachments.zip"));
		findPreference("PREF_KEY_EXPORT_LOGS").setOnPreferenceClickListener(new ExportClickListener(14, "application/zip", "logs.zip"));
		findPreference("PREF_KEY_EXPORT_HEAP_DUMP").setOnPreferenceClickListener(new ExportClickListener(15, "application/zip", "heapdump.zip"));
	}

	/**
	 * Asks the system for a place to write an export. The activity, not this fragment, is started
	 * for the result, so the place comes back to PreferencesActivity under the request code.
	 */
	class ExportClickListener implements Preference.OnPreferenceClickListener
	{
		private final int requestCode;
		private final String mimeType;
		private final String fileName;

		ExportClickListener(int requestCode, String mimeType, String fileName)
		{
			this.requestCode = requestCode;
			this.mimeType = mimeType;
			this.fileName = fileName;
		}

		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_TITLE, fileName);
			requireActivity().startActivityForResult(intent, requestCode);
			return true;
		}
	}
}
