package com.obrolio.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obrolio.R;
import com.obrolio.entities.GnPreference;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.XmlUtils;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.crypto.ApplicationNameCodec;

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

		// the boot app is one of the deployed apps, as the kiosk grid shows them, or none
		List<String> bootApps = new ArrayList<String>();
		bootApps.add("$none");
		for (String appId : AppFiles.INSTANCE.listAppIds())
		{
			if (!appId.startsWith("$") && !appId.equals("files"))
				bootApps.add(appId);
		}
		ListPreference bootAppPref = (ListPreference) findPreference("PREF_KEY_BOOT_APP");
		bootAppPref.setEntries(bootApps.toArray(new String[0]));
		bootAppPref.setEntryValues(bootApps.toArray(new String[0]));

		ResourceManager.Language[] languages = ResourceManager.Language.values();
		String[] languageNames = new String[languages.length];
		String[] languageCodes = new String[languages.length];
		for (int i = 0; i < languages.length; i++)
		{
			languageNames[i] = languages[i].name();
			languageCodes[i] = languages[i].getCode();
		}
		ListPreference localePref = (ListPreference) findPreference("PREF_KEY_LOCALE");
		localePref.setEntries(languageNames);
		localePref.setEntryValues(languageCodes);

		// request codes as PreferencesActivity.onActivityResult handles them
		findPreference("PREF_KEY_EXPORT_DATABASE").setOnPreferenceClickListener(new ExportClickListener(9, "application/zip", "obrolioDatabase.zip"));
		findPreference("PREF_KEY_EXPORT_FILE_LIST").setOnPreferenceClickListener(new ExportClickListener(12, "text/plain", "files.txt"));
		findPreference("PREF_KEY_EXPORT_ATTACHMENTS").setOnPreferenceClickListener(new ExportClickListener(13, "application/zip", "attachments.zip"));
		findPreference("PREF_KEY_EXPORT_LOGS").setOnPreferenceClickListener(new ExportClickListener(14, "application/zip", "logs.zip"));
		findPreference("PREF_KEY_EXPORT_HEAP_DUMP").setOnPreferenceClickListener(new ExportClickListener(15, "application/zip", "heapdump.zip"));

		findPreference("PREF_KEY_LOGIN_CREDENTIALS").setOnPreferenceClickListener(new CredentialsClickListener());

		findPreference("PREF_KEY_RESET_DATABASE").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// the user's deployed apps pull their configuration sets again; DatabaseManager
				// drops the databases once the last one is in (at once when there is none)
				StorageManager.getInstance().getDatabaseManager().startBroadcastListening();
				return true;
			}
		});

		// rows the running configuration set hides (settings/preferences.xml: gn:key, gn:isVisible)
		Map<String, GnPreference> configured = XmlUtils.parsePreferences(AppFiles.INSTANCE.getSettingsFolder().child("preferences.xml"));
		if (configured != null)
		{
			for (GnPreference gnPref : configured.values())
			{
				Preference row = gnPref.getKey() != null ? findPreference(gnPref.getKey()) : null;
				if (row != null && Boolean.FALSE.equals(gnPref.getIsVisible()))
					row.setVisible(false);
			}
		}
	}

	/**
	 * Opens the sign-in dialog in the activity's fields, where its NfcTagListener puts a scanned
	 * card. The card (PREF_KEY_LOGIN_NFC), else a password typed twice
	 * (PREF_KEY_LOGIN_CREDENTIALS_PASSWORD), is kept encrypted.
	 */
	class CredentialsClickListener implements Preference.OnPreferenceClickListener
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			final PreferencesActivity activity = (PreferencesActivity) requireActivity();
			View view = getLayoutInflater().inflate(R.layout.dialog_login_credentials, null);
			activity.setPasswordField((EditText) view.findViewById(R.id.etPassword));
			activity.setConfirmField((EditText) view.findViewById(R.id.etConfirm));
			activity.setTagIdField((EditText) view.findViewById(R.id.etTagId));
			activity.setNfcTagId("");
			((CheckBox) view.findViewById(R.id.cbShowPassword)).setOnCheckedChangeListener(
					new PasswordVisibilityListener(activity.getPasswordField(), activity.getConfirmField()));

			// OK gets its own click listener after show(), so a refused entry keeps the dialog open
			activity.setDialog(new AlertDialog.Builder(activity)
					.setTitle(preference.getTitle())
					.setView(view)
					.setPositiveButton(android.R.string.ok, NoOpClickListener.INSTANCE)
					.setNegativeButton(android.R.string.cancel, DismissClickListener.INSTANCE)
					.create());
			activity.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if (activity.getNfcService() != null)
						activity.getNfcService().stop();
				}
			});
			activity.getDialog().show();
			activity.startNfcListening();
			activity.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String password = activity.getPasswordField().getText().toString();
					if (!activity.getNfcTagId().equals(""))
					{
						AgPreferences.putString("PREF_KEY_LOGIN_NFC", ApplicationNameCodec.INSTANCE.encrypt(activity.getNfcTagId()));
					}
					else if (!password.equals(activity.getConfirmField().getText().toString()))
					{
						activity.getConfirmField().setError(getString(R.string.settingsPasswordsDoNotMatch));
						return;
					}
					else
					{
						AgPreferences.putString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", ApplicationNameCodec.INSTANCE.encrypt(password));
					}
					activity.getDialog().dismiss();
				}
			});
			return true;
		}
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
