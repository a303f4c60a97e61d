/*
 * Builds the System log settings page: one checkbox per log group and an editable maximum log file
 * size, on a dark background. onCreate looks up each preference by key and titles the categories
 * and the size field from the default app's strings. It titles each checkbox with its group name
 * and gives each its own change listener. The boxes are then set from Logger2's current groups,
 * and that read-back runs again after every change. While ALL is checked the single-group boxes
 * are disabled. The size listener is attached only once the size preference is clicked, and it
 * passes the parsed number to SystemLogger.
 */
package com.obrolio.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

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
	private static final String logTag = "com.obrolio.activities.SystemLogFragment"; 
	
	// preference components	
	PreferenceScreen rootScreen;
	
	/**
	 * These fields are filled in onCreate and read later by syncLogLevels and the listeners.
	 */
	PreferenceCategory systemLogCategory,  
					   systemLogTagsCategory;
	
	/**
	 * Each box's title is its LogGroup name, and LogLevelChangeListener turns the title back into
	 * a group, so the two must stay in step.
	 */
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
	
	/**
	 * Holds the size as text; syncLogLevels writes SystemLogger's current maximum into it as a
	 * decimal string.
	 */
	EditTextPreference logFileSizePref;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	{
		// Inflates the systemlog_pref XML; every key that onCreate looks up must exist there, or
		// the following casts and calls fail on null.
		setPreferencesFromResource(R.xml.systemlog_pref, rootKey);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 	
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Paints the list container dark grey; onCreateRecyclerView gives the rows matching light
		// text.
		view.setBackgroundColor(Color.parseColor("#2E2E2E"));
		return view;
	}

	@Override
	public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// the rows are inflated in the list's context: a dark theme gives them light text on the dark background
		return super.onCreateRecyclerView(inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), R.style.ThemeOverlay_AppCompat_Dark)), parent, savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate runs onCreatePreferences, so the preference tree exists before the
		// findPreference calls below.
		super.onCreate(savedInstanceState);
		
		Logger2.logGroup(LogGroup.ACTIVITY, logTag, "onCreate()");
		
		rootScreen = (PreferenceScreen)findPreference("PREF_KEY_SCREEN");

		systemLogCategory  = (PreferenceCategory)findPreference("PREF_KEY_CATEGORY_SYSTEM_LOG");
		// Titles come from the $defaultApp string table through ResourceManager, not from Android
		// string resources.
		systemLogCategory.setTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsCategorySystemLogTitle"));
		
		systemLogTagsCategory  = (PreferenceCategory)findPreference("PREF_KEY_CATEGORY_SYSTEM_LOG_TAGS");
		systemLogTagsCategory.setTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsCategorySystemLogTagsTitle"));
	       
		
		logFileSizePref = (EditTextPreference)findPreference("PREF_KEY_LOG_FILE_SIZE");
		logFileSizePref.setTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeTitle"));
		logFileSizePref.setSummary(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeSubtitle"));
		logFileSizePref.setDialogTitle((CharSequence)ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeDialogTitle"));
		logFileSizePref.setDialogMessage(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeDialogMessage"));
		logFileSizePref.setPositiveButtonText(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeButtonSet"));
		logFileSizePref.setNegativeButtonText(ResourceManager.getInstance().getStringForDefaultApp("@string/$inSettingsLogfileSizeButtonCancel"));
		// Only a click listener at first; the change listener that actually applies the size is
		// attached on the first click.
		logFileSizePref.setOnPreferenceClickListener(new LogFileSizeClickListener());

		
		// Every checkbox gets its own LogLevelChangeListener instance; they share nothing beyond
		// the fragment's fields.
		allPref = (CheckBoxPreference)findPreference("PREF_KEY_ALL");
		allPref.setTitle(LogGroup.ALL.getName()); 
		allPref.setOnPreferenceChangeListener(new LogLevelChangeListener()); 
		
		exceptionPref = (CheckBoxPreference)findPreference("PREF_KEY_EXCEPTION"); 
		exceptionPref.setTitle(LogGroup.EXCEPTION.getName());
		exceptionPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		actionPref = (CheckBoxPreference)findPreference("PREF_KEY_ACTION"); 
		actionPref.setTitle(LogGroup.ACTION.getName());
		actionPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		parsingPref = (CheckBoxPreference)findPreference("PREF_KEY_PARSING"); 
		parsingPref.setTitle(LogGroup.PARSING.getName());
		parsingPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		speedPref = (CheckBoxPreference)findPreference("PREF_KEY_SPEED"); 
		speedPref.setTitle(LogGroup.SPEED.getName());
		speedPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		replicationPref = (CheckBoxPreference)findPreference("PREF_KEY_REPLICATION"); 
		replicationPref.setTitle(LogGroup.REPLICATION.getName());
		replicationPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		databasePref = (CheckBoxPreference)findPreference("PREF_KEY_DATABASE"); 
		databasePref.setTitle(LogGroup.DATABASE.getName());
		databasePref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		otherPref = (CheckBoxPreference)findPreference("PREF_KEY_OTHER"); 
		otherPref.setTitle(LogGroup.OTHER.getName());
		otherPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		memoryPref = (CheckBoxPreference)findPreference("PREF_KEY_MEMORY"); 
		memoryPref.setTitle(LogGroup.MEMORY.getName());
		memoryPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		activityPref = (CheckBoxPreference)findPreference("PREF_KEY_ACTIVITY"); 
		activityPref.setTitle(LogGroup.ACTIVITY.getName());
		activityPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		trafficPref = (CheckBoxPreference)findPreference("PREF_KEY_TRAFFIC"); 
		trafficPref.setTitle(LogGroup.TRAFFIC.getName());
		trafficPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		gnValuePref = (CheckBoxPreference)findPreference("PREF_KEY_GNVALUE"); 
		gnValuePref.setTitle(LogGroup.GNVALUE.getName());
		gnValuePref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		connectionPref = (CheckBoxPreference)findPreference("PREF_KEY_CONNECTION"); 
		connectionPref.setTitle(LogGroup.CONNECTION.getName());
		connectionPref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		servicePref = (CheckBoxPreference)findPreference("PREF_KEY_SERVICE"); 
		servicePref.setTitle(LogGroup.SERVICE.getName());
		servicePref.setOnPreferenceChangeListener(new LogLevelChangeListener());
		
		infoPref = (CheckBoxPreference)findPreference("PREF_KEY_INFO");
		infoPref.setTitle(LogGroup.INFO.getName());
		infoPref.setOnPreferenceChangeListener(new LogLevelChangeListener());

		
		// Runs only after every field is assigned, since it writes to all of them.
		syncLogLevels();
			
		// The same disable rule LogLevelChangeListener applies on change, applied here to the
		// state found when the page opens.
		if (allPref.isChecked() == true)
		{
			exceptionPref.setEnabled(false);
			actionPref.setEnabled(false);
			parsingPref.setEnabled(false);
			speedPref.setEnabled(false);
			replicationPref.setEnabled(false);
			databasePref.setEnabled(false);
			otherPref.setEnabled(false);
			memoryPref.setEnabled(false);
			activityPref.setEnabled(false);
			trafficPref.setEnabled(false);
			gnValuePref.setEnabled(false);
			connectionPref.setEnabled(false);
			servicePref.setEnabled(false);
			infoPref.setEnabled(false);
		}

	}

	/**
	 * Reads the state back from Logger2 and SystemLogger rather than from the preference store, so
	 * the boxes show whatever the logger reports.
	 */
	private void syncLogLevels()
	{
		allPref.setChecked(Logger2.isGroupEnabled(LogGroup.ALL));
		exceptionPref.setChecked(Logger2.isGroupEnabled(LogGroup.EXCEPTION));
		actionPref.setChecked(Logger2.isGroupEnabled(LogGroup.ACTION));
		parsingPref.setChecked(Logger2.isGroupEnabled(LogGroup.PARSING));
		speedPref.setChecked(Logger2.isGroupEnabled(LogGroup.SPEED));
		replicationPref.setChecked(Logger2.isGroupEnabled(LogGroup.REPLICATION));
		databasePref.setChecked(Logger2.isGroupEnabled(LogGroup.DATABASE));
		otherPref.setChecked(Logger2.isGroupEnabled(LogGroup.OTHER));
		memoryPref.setChecked(Logger2.isGroupEnabled(LogGroup.MEMORY));
		activityPref.setChecked(Logger2.isGroupEnabled(LogGroup.ACTIVITY));
		trafficPref.setChecked(Logger2.isGroupEnabled(LogGroup.TRAFFIC));
		gnValuePref.setChecked(Logger2.isGroupEnabled(LogGroup.GNVALUE));
		connectionPref.setChecked(Logger2.isGroupEnabled(LogGroup.CONNECTION));
		servicePref.setChecked(Logger2.isGroupEnabled(LogGroup.SERVICE));
		infoPref.setChecked(Logger2.isGroupEnabled(LogGroup.INFO));
		
		// The size becomes a plain decimal string; for example, 1048576 is shown as "1048576".
		logFileSizePref.setText(Long.toString(SystemLogger.getMaxFileSize()));
	}
	
	class LogFileSizeClickListener implements Preference.OnPreferenceClickListener
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			// Acts only for the size preference; returning false below leaves the click unhandled,
			// so the default handling still opens the edit dialog.
			if ((logFileSizePref != null) && (preference == logFileSizePref))
			{
				// The dialog text is reset from the stored PREF_KEY_LOG_FILE_SIZE string, or empty
				// if none is stored.
				logFileSizePref.setText(AgPreferences.getString("PREF_KEY_LOG_FILE_SIZE", ""));
				// Each click installs a new change listener that replaces the previous one.
				logFileSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						try
						{
							// The entered text is parsed as a long: for "2048" the limit becomes
							// 2048, and true lets the preference keep the text. Text that does not
							// parse, such as "2k", throws and is printed, and false rejects the
							// new value.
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
			
			return false;
		}
	}
	
	class LogLevelChangeListener implements Preference.OnPreferenceChangeListener
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// newValue is the state the box is about to take; the box itself still shows the old
			// state at this point.
			boolean isChecked = (Boolean) newValue;

			// The group is found from the preference title with LogGroup.fromString, the reverse
			// of the getName call used to set the titles.
			if (isChecked == true)
				Logger2.enableGroups(StorageManager.getInstance().getContext(), LogGroup.fromString(preference.getTitle().toString()));
			else
				Logger2.disableGroups(StorageManager.getInstance().getContext(), LogGroup.fromString(preference.getTitle().toString()));
			
			// Resets every box from Logger2 first; returning true afterwards then lets this box
			// take newValue.
			syncLogLevels();						

			// "ALL" switches the single groups off while it is checked
			if (preference.getTitle().toString().equals("ALL"))
			{
				exceptionPref.setEnabled(!isChecked);
				actionPref.setEnabled(!isChecked);
				parsingPref.setEnabled(!isChecked);
				speedPref.setEnabled(!isChecked);
				replicationPref.setEnabled(!isChecked);
				databasePref.setEnabled(!isChecked);
				otherPref.setEnabled(!isChecked);
				memoryPref.setEnabled(!isChecked);
				activityPref.setEnabled(!isChecked);
				trafficPref.setEnabled(!isChecked);
				gnValuePref.setEnabled(!isChecked);
				connectionPref.setEnabled(!isChecked);
				servicePref.setEnabled(!isChecked);
				infoPref.setEnabled(!isChecked);
			}

			// Accepting the change lets the framework show the new checked state.
			return true; 
		}
	}
}
