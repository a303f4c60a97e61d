/*
 * Holds resolved resources in memory, keyed first by app id and then by name. Generic entries add
 * a middle level keyed by resource type, while drawables and styles use two-level maps. Each put
 * and get first lets an app id segment found in the name by ResourcePaths replace the given
 * domain, then strips that segment, so a qualified name and its short form share one slot. Lookups
 * return null for any missing level, and the clear methods empty everything, one kind, or all apps
 * but one.
 */
package com.obrolio.resources;

import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;

import java.util.HashMap;

public class ResourceCache<T>
{
	HashMap<String, HashMap<String, HashMap<String, T>>> genericEntries;
	HashMap<String, HashMap<String, GnDrawable>> drawables;
	HashMap<String, HashMap<String, GnStyle>> styles;
	
	private static ResourceCache instance;
	
	/**
	 * Created on first call and shared afterwards; the field is a raw type, so T is not fixed for
	 * the shared instance.
	 */
	public static ResourceCache getInstance()
	{
		if (instance == null) {
			instance = new ResourceCache();
		}
		
		return instance;
	}
	
	private ResourceCache()
	{
		genericEntries = new HashMap<>();
		drawables = new HashMap<>();
		styles = new HashMap<>();
	}
	
	public void putEntry(String appDomain, String type, String entryName, T object)
	{
		// A string equal to its own name is not stored, so any earlier value under that name
		// stays.
		if (object instanceof String && ((String)object).equals(entryName)) {
			return;
		}
		
		
		String appDomainSegment = ResourcePaths.getAppIdSegment(entryName);
		if (appDomainSegment != null) {
			appDomain = appDomainSegment;
		}
		entryName = ResourcePaths.removeAppIdSegment(entryName);
		
		HashMap<String, HashMap<String, T>> appEntries = genericEntries.get(appDomain);
		
		// The app map and the type map are each created on the first put for that app or type.
		if (appEntries == null) {
			appEntries = new HashMap<>();
			if (genericEntries.get(appDomain) == null) {
				genericEntries.put(appDomain, appEntries);
			}
		}
		
		HashMap<String, T> typedResource = appEntries.get(type);
		
		if (typedResource == null) {
			typedResource = new HashMap<>();
			if (genericEntries.get(appDomain).get(type) == null) {
				genericEntries.get(appDomain).put(type, typedResource);
			}
		}
		
		// An existing value under the same name is replaced.
		genericEntries.get(appDomain).get(type).put(entryName, object);
	}
	
	public T getEntry(String appDomain, String type, String entryName)
	{
		try
		{
			String appId = appDomain;
			String appDomainSegment = ResourcePaths.getAppIdSegment(entryName);
			if (appDomainSegment != null) {
				appId = appDomainSegment;
			}
			
			
			entryName = ResourcePaths.removeAppIdSegment(entryName);
			
			// A missing app or type map throws NullPointerException here, and the catch turns it
			// into null.
			return genericEntries.get(appId).get(type).get(entryName);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	
	
	public void putDrawable(String appDomain, String dynamicResourceName, GnDrawable dynamicResource)
	{
		String appId = appDomain;
		String appDomainSegment = ResourcePaths.getAppIdSegment(dynamicResourceName);
		if (appDomainSegment != null) {
			appId = appDomainSegment;
		}
		dynamicResourceName = ResourcePaths.removeAppIdSegment(dynamicResourceName);
		
		HashMap<String, GnDrawable> appDrawables = drawables.get(appId);
		
		if (appDrawables == null) {
			appDrawables = new HashMap<>();
			drawables.put(appId, appDrawables);
		}
		
		appDrawables.put(dynamicResourceName, dynamicResource);
	}
	
	public GnDrawable getDrawable(String appDomain, String dynamicResourceName)
	{
		try
		{
			String appId = appDomain;
			String appDomainSegment = ResourcePaths.getAppIdSegment(dynamicResourceName);
			if (appDomainSegment != null) {
				appId = appDomainSegment;
			}
			dynamicResourceName = ResourcePaths.removeAppIdSegment(dynamicResourceName);
			
			return drawables.get(appId).get(dynamicResourceName);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public void putStyle(String appDomain, String styleName, GnStyle gnStyle)
	{
		String appId = appDomain;
		String appDomainSegment = ResourcePaths.getAppIdSegment(styleName);
		if (appDomainSegment != null) {
			appId = appDomainSegment;
		}
		styleName = ResourcePaths.removeAppIdSegment(styleName);
		
		HashMap<String, GnStyle> appStyles = styles.get(appId);
		
		if (appStyles == null) {
			appStyles = new HashMap<>();
			styles.put(appId, appStyles);
		}
		
		appStyles.put(styleName, gnStyle);
	}
	
	public GnStyle getStyle(String appDomain, String styleName)
	{
		try
		{
			String appId = appDomain;
			String appDomainSegment = ResourcePaths.getAppIdSegment(styleName);
			if (appDomainSegment != null) {
				appId = appDomainSegment;
			}
			styleName = ResourcePaths.removeAppIdSegment(styleName);
			
			// Lookups always use the prefixed name. putStyle stores names as given, so only styles
			// stored with ResourcePaths.stylePrefix can be found here.
			if (!styleName.startsWith(ResourcePaths.stylePrefix)) {
				styleName = ResourcePaths.stylePrefix + styleName;
			}
			
			return styles.get(appId).get(styleName);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	
	public void clearEntries() {
		genericEntries.clear();
	}
	
	public void clearDrawables() {
		drawables.clear();
	}
	
	public void clearStyles() {
		styles.clear();
	}
	
	/**
	 * A null id clears all three caches outright. Otherwise each other app's inner map is emptied
	 * but its key stays, so later puts reuse that map.
	 */
	public void clearExcept(String currAppId) 	
	{
		try
		{
			if (currAppId == null) {
				if (genericEntries != null) {
					genericEntries.clear();
				}
				
				if (drawables != null) {
					drawables.clear();
				}
				
				if (styles != null) {
					styles.clear();
				}
			}
			else {
				if (genericEntries != null) {
					for (String appId : genericEntries.keySet()) {
						if (!currAppId.equals(appId)) {
							genericEntries.get(appId).clear();
						}
					}
				}
				
				if (drawables != null) {
					for (String appId : drawables.keySet()) {
						if (!currAppId.equals(appId)) {
							drawables.get(appId).clear();
						}
					}
				}
				
				if (styles != null) {
					for (String appId : styles.keySet()) {
						if (!currAppId.equals(appId)) {
							styles.get(appId).clear();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored inner map itself, not a copy, or null when nothing was put under that app
	 * id.
	 */
	public HashMap<String, GnStyle> getStylesFor(String username) {
		return styles.get(username);
	}
	
}
