package com.obrolio.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.obrolio.R;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.logging.SystemLogger;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;

/**
 * Fragment - settings screen - "System log"
 */
public class SystemLogFragment extends PreferenceFragmentCompat
{	
	/**
	 * Tag used for this fragment's log entries.
	 */
	private static final String logTag = "com.obrolio.activities.a"; 
	
	// preference components	
	PreferenceScreen rootScreen;
	
	PreferenceCategory systemLogCategory,  
					   systemLogTagsCategory;
	
	CheckBoxPreference allPref,
	                   exceptionPref,
	                   actionPref, 
	                   parsingPref, 
	                   speedPref, 
	                   replicationPref, 
	                   databasePref, 
	                   otherPref, 
	                   memoryPref, 
	                   activityPref, 
	                   trafficPref,
	                   gnValuePref, 
	                   connectionPref,
	                   servicePref, 
	                   infoPref;
	
	EditTextPreference logFileSizePref;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	{
		// Every findPreference call in onCreate needs the keys defined in this resource. A missing
		// key makes the cast result null, and the next call on it throws.
		setPreferencesFromResource(R.xml.systemlog_pref, rootKey);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 	
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The dark background is set on the view returned by the superclass, so the preference
		// list draws over it.
		view.setBackgroundColor(Color.parseColor("#2E2E2E"));
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// onCreate finds the preferences and attaches their listeners. Each checkbox is tied to
		// one LogGroup, and the same LogGroup name is later read back through the preference to
		// choose the group.
		Logger2.logGroup(LogGroup.ACTIVITY, logTag, "onCreate()");
		
		rootScreen = (PreferenceScreen)findPreference("PREF_KEY_SCREEN");

		systemLogCategory  = (PreferenceCategory)findPreference("PREF_KEY_CATEGORY_SYSTEM_LOG");
		systemLogCategory.f(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsCategorySystemLogTitle"));
		
		systemLogTagsCategory  = (PreferenceCategory)findPreference("PREF_KEY_CATEGORY_SYSTEM_LOG_TAGS");
		systemLogTagsCategory.f(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsCategorySystemLogTagsTitle"));
	       
		
		logFileSizePref = (EditTextPreference)findPreference("PREF_KEY_LOG_FILE_SIZE");
		logFileSizePref.f(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeTitle"));
		logFileSizePref.e(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeSubtitle"));
		logFileSizePref.a((CharSequence)ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeDialogTitle"));
		logFileSizePref.b(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeDialogMessage"));
		logFileSizePref.c(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeButtonSet"));
		logFileSizePref.d(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeButtonCancel"));
		logFileSizePref.setOnPreferenceClickListener(new LogFileSizeClickListener());

		
		allPref = (CheckBoxPreference)findPreference("PREF_KEY_ALL");
		allPref.f(LogGroup.ALL.getName()); 
		allPref.setOnPreferenceChangeListener(new LogLevelChangeListener()); 
		
		exceptionPref = (CheckBoxPreference)findPreference("PREF_KEY_EXCEPTION"); 
		exceptionPref.f(LogGroup.EXCEPTION.getName());
		exceptionPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		actionPref = (CheckBoxPreference)findPreference("PREF_KEY_ACTION"); 
		actionPref.f(LogGroup.ACTION.getName());
		actionPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		parsingPref = (CheckBoxPreference)findPreference("PREF_KEY_PARSING"); 
		parsingPref.f(LogGroup.PARSING.getName());
		parsingPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		speedPref = (CheckBoxPreference)findPreference("PREF_KEY_SPEED"); 
		speedPref.f(LogGroup.SPEED.getName());
		speedPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		replicationPref = (CheckBoxPreference)findPreference("PREF_KEY_REPLICATION"); 
		replicationPref.f(LogGroup.REPLICATION.getName());
		replicationPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		databasePref = (CheckBoxPreference)findPreference("PREF_KEY_DATABASE"); 
		databasePref.f(LogGroup.DATABASE.getName());
		databasePref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		otherPref = (CheckBoxPreference)findPreference("PREF_KEY_OTHER"); 
		otherPref.f(LogGroup.OTHER.getName());
		otherPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		memoryPref = (CheckBoxPreference)findPreference("PREF_KEY_MEMORY"); 
		memoryPref.f(LogGroup.MEMORY.getName());
		memoryPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		activityPref = (CheckBoxPreference)findPreference("PREF_KEY_ACTIVITY"); 
		activityPref.f(LogGroup.ACTIVITY.getName());
		activityPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		trafficPref = (CheckBoxPreference)findPreference("PREF_KEY_TRAFFIC"); 
		trafficPref.f(LogGroup.TRAFFIC.getName());
		trafficPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		gnValuePref = (CheckBoxPreference)findPreference("PREF_KEY_GNVALUE"); 
		gnValuePref.f(LogGroup.GNVALUE.getName());
		gnValuePref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		connectionPref = (CheckBoxPreference)findPreference("PREF_KEY_CONNECTION"); 
		connectionPref.f(LogGroup.CONNECTION.getName());
		connectionPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		servicePref = (CheckBoxPreference)findPreference("PREF_KEY_SERVICE"); 
		servicePref.f(LogGroup.SERVICE.getName());
		servicePref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		infoPref = (CheckBoxPreference)findPreference("PREF_KEY_INFO");
		infoPref.f(LogGroup.INFO.getName());
		infoPref.setOnPreferenceChangeListener(new LogLevelChangeListener());

		
		// Checkbox states are loaded from Logger2 before the ALL handling below. That handling
		// depends on the synced state of allPref.
		syncLogLevels();
			
		// When ALL is already on at startup, the single-group boxes are adjusted the same way the
		// change listener adjusts them when ALL is toggled.
		if (allPref.b() == true)
		{
			exceptionPref.a(false);
			actionPref.a(false);
			parsingPref.a(false);
			speedPref.a(false);
			replicationPref.a(false);
			databasePref.a(false);
			otherPref.a(false);
			memoryPref.a(false);
			activityPref.a(false);
			trafficPref.a(false);
			gnValuePref.a(false);
			connectionPref.a(false);
			servicePref.a(false);
			infoPref.a(false);
		}

	}

	/**
	 * Logger2 is treated as the source of truth. Every checkbox and the file size field are
	 * overwritten from it, so any state held only in the UI is discarded.
	 */
	private void syncLogLevels()
	{
		allPref.e(Logger2.isGroupEnabled(LogGroup.ALL));
		exceptionPref.e(Logger2.isGroupEnabled(LogGroup.EXCEPTION));
		actionPref.e(Logger2.isGroupEnabled(LogGroup.ACTION));
		parsingPref.e(Logger2.isGroupEnabled(LogGroup.PARSING));
		speedPref.e(Logger2.isGroupEnabled(LogGroup.SPEED));
		replicationPref.e(Logger2.isGroupEnabled(LogGroup.REPLICATION));
		databasePref.e(Logger2.isGroupEnabled(LogGroup.DATABASE));
		otherPref.e(Logger2.isGroupEnabled(LogGroup.OTHER));
		memoryPref.e(Logger2.isGroupEnabled(LogGroup.MEMORY));
		activityPref.e(Logger2.isGroupEnabled(LogGroup.ACTIVITY));
		trafficPref.e(Logger2.isGroupEnabled(LogGroup.TRAFFIC));
		gnValuePref.e(Logger2.isGroupEnabled(LogGroup.GNVALUE));
		connectionPref.e(Logger2.isGroupEnabled(LogGroup.CONNECTION));
		servicePref.e(Logger2.isGroupEnabled(LogGroup.SERVICE));
		infoPref.e(Logger2.isGroupEnabled(LogGroup.INFO));
		
		// The maximum log file size is shown as a decimal string of the long value.
		logFileSizePref.a(Long.toString(SystemLogger.getMaxFileSize()));
	}
	
	/**
	 * The change listener for the size field is attached here, on the first click, not in
	 * onCreate. Each later click replaces it with a new instance.
	 */
	class LogFileSizeClickListener implements Preference.OnPreferenceClickListener
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			if ((logFileSizePref != null) && (preference == logFileSizePref))
			{
				// The field is filled from the stored preference string. An empty string is the
				// fallback when nothing has been saved.
				logFileSizePref.a(AgPreferences.getString("PREF_KEY_LOG_FILE_SIZE", ""));
				logFileSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						try
						{
							// Non-numeric input makes parseLong throw. Returning false then
							// rejects the change, and the logger keeps its previous size.
							SystemLogger.setMaxFileSize(StorageManager.getInstance().getContext(), Long.parseLong((String)newValue));
							
							return true;
						}
						catch (Exception e)
						{
							e.printStackTrace();
							
							return false;
						}
					}
				});
			}
			
			// Returning false lets the default click handling go ahead, so the edit dialog still
			// opens.
			return false;
		}
	}
	
	/**
	 * One instance is shared in behaviour by all group checkboxes. The group is chosen from the
	 * preference's own text, not from its key.
	 */
	class LogLevelChangeListener implements Preference.OnPreferenceChangeListener
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// CheckBoxPreference passes its new state as a Boolean, so the cast holds for the
			// checkboxes this listener is attached to.
			boolean isChecked = (Boolean) newValue;

			if (isChecked == true)
				Logger2.enableGroups(StorageManager.getInstance().getContext(), LogGroup.fromString(preference.x().toString()));
			else
				Logger2.disableGroups(StorageManager.getInstance().getContext(), LogGroup.fromString(preference.x().toString()));
			
			// The UI is re-synced right after Logger2 changes, so any side effects of enabling or
			// disabling one group on other groups show up at once.
			syncLogLevels();						

			// "ALL" switches the single groups off while it is checked
			if (preference.x().toString().equals("ALL"))
			{
				exceptionPref.a(!isChecked);
				actionPref.a(!isChecked);
				parsingPref.a(!isChecked);
				speedPref.a(!isChecked);
				replicationPref.a(!isChecked);
				databasePref.a(!isChecked);
				otherPref.a(!isChecked);
				memoryPref.a(!isChecked);
				activityPref.a(!isChecked);
				trafficPref.a(!isChecked);
				gnValuePref.a(!isChecked);
				connectionPref.a(!isChecked);
				servicePref.a(!isChecked);
				infoPref.a(!isChecked);
			}

			// Always accepting the change lets the checkbox commit its new state even though the
			// sync above has already set it.
			return true; 
		}
	}
}
