/*
 * Static wrapper over Android SharedPreferences for typed reads, writes, key removal and prefix
 * checks. Every accessor first calls selectPreferences, which stores the chosen store in the
 * shared static prefs field, and then works on that field. Writes go through an editor and are
 * committed at once. buildParameterReport reuses whichever store was last selected and renders all
 * of its entries as a text or HTML list.
 */
package com.obrolio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.obrolio.ObrolioLauncherApplication;

import java.util.Iterator;
import java.util.Map;

public class AgPreferences {

	/**
	 * Marker name, not a file name: when it is passed, selectPreferences opens the application's
	 * default shared preferences instead of a named file.
	 */
	public static String DEFAULT_PREFERENCES_NAME = "---DEFAULT_PREFERENCES_AG---";

	/**
	 * Shared by all methods and replaced on every select. buildParameterReport is the only reader
	 * that does not select first, and it fills this field only while it is still null.
	 */
	private static SharedPreferences prefs;

	/**
	 * A null name throws NullPointerException because equals is called on it. Named stores are
	 * opened in private mode through the application context.
	 */
	private static void selectPreferences(String preferencesName) {
		if (preferencesName.equals(DEFAULT_PREFERENCES_NAME)) {
			prefs = PreferenceManager.getDefaultSharedPreferences(ObrolioLauncherApplication.instance.getApplicationContext());
		} else {
			prefs = ObrolioLauncherApplication.instance.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		}
	}


	public static String getString(String preferencesName, String key, String defaultValue) {
		if(preferencesName.equals(DEFAULT_PREFERENCES_NAME)==false)
		{
			selectPreferences(DEFAULT_PREFERENCES_NAME);
		}
		else
		selectPreferences(preferencesName);
		// Returns defaultValue when the key is absent. A key stored with another type makes
		// getString throw ClassCastException.
		return prefs.getString(key, defaultValue);
		
	}


	public static String getString(String key, String defaultValue) {
		return getString(DEFAULT_PREFERENCES_NAME, key, defaultValue);
	}
	
	
    public static Boolean getBoolean(String preferencesName, String key, Boolean defaultValue) 
    {
    	if(preferencesName.equals(DEFAULT_PREFERENCES_NAME)==false)
    	{
    		selectPreferences(DEFAULT_PREFERENCES_NAME);
    	}
    	else
    	selectPreferences(preferencesName);
        return prefs.getBoolean(key,defaultValue);
    }

	public static Boolean getBoolean(String key, Boolean defaultValue) {
		return getBoolean(DEFAULT_PREFERENCES_NAME, key, defaultValue);
	}
	
	
	/**
	 * The Integer default is unboxed when passed to getInt, so a null default throws
	 * NullPointerException.
	 */
	public static int getInt(String preferencesName, String key, Integer defaultValue) 
    {
    	if(preferencesName.equals(DEFAULT_PREFERENCES_NAME)==false)
    	{
    		selectPreferences(DEFAULT_PREFERENCES_NAME);
    	}
    	else
    	selectPreferences(preferencesName);
        return prefs.getInt(key,defaultValue);
    }
	
	public static int getInt(String key, Integer defaultValue)
	{
		return getInt(DEFAULT_PREFERENCES_NAME, key, defaultValue);
	}

	   
	public static Long getLong(String preferencesName, String key, Long defaultValue) 
    {
    	if(preferencesName.equals(DEFAULT_PREFERENCES_NAME)==false)
    	{
    		selectPreferences(DEFAULT_PREFERENCES_NAME);
    	}
    	else
    	selectPreferences(preferencesName);
        return prefs.getLong(key,defaultValue);
    }


	public static Long getLong(String key, Long defaultValue)
	{
		return getLong(DEFAULT_PREFERENCES_NAME, key, defaultValue);
	}

	
	
	public static void putString(String preferencesName, String key, String value)
	{
    	if(preferencesName.equals(DEFAULT_PREFERENCES_NAME)==false)
    	{
    		selectPreferences(DEFAULT_PREFERENCES_NAME);
    	}
    	else
    	selectPreferences(preferencesName);
        // commit writes synchronously, so the value is stored by the time the call returns.
        SharedPreferences.Editor ev=prefs.edit();
        ev.putString(key, value);
        ev.commit();
        
	}

    public static void putString(String key, String value)
    {
    	putString(DEFAULT_PREFERENCES_NAME, key, value);
    }
    
	
	public static void putInt(String preferencesName, String key, int value)
    {
    	if(preferencesName.equals(DEFAULT_PREFERENCES_NAME)==false)
    	{
    		selectPreferences(DEFAULT_PREFERENCES_NAME);
    	}
    	else
    	selectPreferences(preferencesName);

        SharedPreferences.Editor ev=prefs.edit();
        ev.putInt(key, value);
        ev.commit();
    }
	
	public static void putInt(String key, int value)
	{
		putInt(DEFAULT_PREFERENCES_NAME, key, value);
	}
	

	public static void putBoolean(String preferencesName, String key, boolean value)
    {
    	if(preferencesName.equals(DEFAULT_PREFERENCES_NAME)==false)
    	{
    		selectPreferences(DEFAULT_PREFERENCES_NAME);
    	}
    	else
    	selectPreferences(preferencesName);
    	
        SharedPreferences.Editor ev=prefs.edit(); 
        ev.putBoolean(key, value);
        ev.commit();
    }

	public static void putBoolean(String key, boolean value)
	{
		putBoolean(DEFAULT_PREFERENCES_NAME, key, value);
	}
	
	
	public static void putLong(String preferencesName, String key,Long value)
    {
		if (preferencesName.equals(DEFAULT_PREFERENCES_NAME) == false) {
			selectPreferences(DEFAULT_PREFERENCES_NAME);
		} else
			selectPreferences(preferencesName);
		SharedPreferences.Editor ev = prefs.edit();
		// value is unboxed for putLong, so passing null throws NullPointerException.
		ev.putLong(key, value);
		ev.commit();
    }
	
	public static void putLong(String key,Long value)
	{
		putLong(DEFAULT_PREFERENCES_NAME, key, value);
	}
	
	public static void removeByPrefix(String preferencesName, String prefix) {
		if (preferencesName.equals(DEFAULT_PREFERENCES_NAME) == false) {
			selectPreferences(DEFAULT_PREFERENCES_NAME);
		} else
			selectPreferences(preferencesName);

		// Removals are only staged in the editor, so iterating the keys from getAll is not
		// disturbed, and one commit applies them all together. An empty prefix matches every key.
		SharedPreferences.Editor ev = prefs.edit();

		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(prefix)) {
				ev.remove(key);
			}
		}
		ev.commit();
	}
	
	public static void removeByPrefix(String prefix)
	{
		removeByPrefix(DEFAULT_PREFERENCES_NAME,prefix);
	}
	
	
	/**
	 * Takes the key before the store name, the reverse of the other two-argument methods. The
	 * commit runs even when the key is absent.
	 */
	public static void remove(String key,String preferencesName)
	{
		if (preferencesName.equals(DEFAULT_PREFERENCES_NAME) == false) {
			selectPreferences(DEFAULT_PREFERENCES_NAME);
		} else
			selectPreferences(preferencesName);

		SharedPreferences.Editor ev = prefs.edit();
		if (prefs.getAll().keySet().contains(key)) {
			ev.remove(key);
		}
		ev.commit();
	}
	
	
	public static void remove(String key)
	{
		remove(key,DEFAULT_PREFERENCES_NAME);
    }
	
	public static boolean containsPrefix(String preferencesName, String prefix) {
		boolean r = false;
		
		if (preferencesName.equals(DEFAULT_PREFERENCES_NAME) == false) {
			selectPreferences(DEFAULT_PREFERENCES_NAME);
		} else
			selectPreferences(preferencesName);

		// Stops at the first key that starts with prefix. An empty prefix gives true whenever the
		// store has any key.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(prefix)) {
				r = true;
				break;
			}
		}

		return r;
	}

	public static boolean containsPrefix(String prefix) {
		return containsPrefix(DEFAULT_PREFERENCES_NAME, prefix);
	}
	
	
	/**
	 * Renders a header, the app version and then each entry of the current store as "key =>
	 * value". Lines are separated by <br> when useHtmlTags is true and by newlines otherwise.
	 */
	public static String buildParameterReport(Context context,Boolean useHtmlTags)
	{
		// The default store of the given context is read only when no accessor has selected a
		// store yet.
		if(prefs==null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		String r="***PARAMETERS***"+(useHtmlTags?"<br>":"\n");
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String appVersionName = pInfo.versionName;
			r+="Application version => "+appVersionName+(useHtmlTags?"<br>":"\n");
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}
		
		Map<String,?> prefsMap=prefs.getAll();
		
		if(prefsMap.size()>0)
		{
		
			 Iterator it = prefsMap.keySet().iterator();
			 
			 // The loop is entered only when the map is non-empty, so the first next() always has
			 // an element. The break on hasNext ends it after the last key.
			 do
			 {
			   String key =(String) it.next();
			   
			   // A null value makes toString throw, and the empty catch absorbs it, so that key is
			   // left out of the report.
			   try
			   {
				   // secret values are masked in the report
				   if(key.equals("edit_password")||key.equals("securitycode")||key.equals("edit_password_blackbox")||key.equals("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD"))
				   {
					   r+=key+" => *****"+(useHtmlTags?"<br>":"\n");
				   }
				   else
					   r+=key+" => " +(prefsMap.get(key).toString())+(useHtmlTags?"<br>":"\n");
			   }  catch (Exception e)
			   {
			   }
			   
			   
			 
			   if(it.hasNext()==false)
			   {
				   break;
			   }
			 }
			 while(1==1);
			 
			
		}
		
		return r;
		
		
	}


	
}
