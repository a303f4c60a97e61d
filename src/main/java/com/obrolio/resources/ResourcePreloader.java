/*
 * Loads each named resource once through ResourceManager and discards the result. Names containing
 * drawable try the nine-patch loader and fall back to a plain drawable, names containing string
 * load for the current app, and all others are skipped.
 */
package com.obrolio.resources;

import com.obrolio.entities.GnDrawable;

import java.util.HashSet;

public class ResourcePreloader
{
	public static void preload(HashSet<String> resourcesToPreload)
	{
		for (String resourceName : resourcesToPreload) {
			if (resourceName.contains("drawable")) {
				GnDrawable preloadedDrawable = ResourceManager.getInstance().loadNinePatchDrawable(resourceName);
				
				if (preloadedDrawable.getNinePatchDrawable() == null) {
					ResourceManager.getInstance().loadDrawable(resourceName);
				}
			}
			else if (resourceName.contains("string")) {
				ResourceManager.getInstance().getStringForDefaultApp(resourceName);
			}
		}
	}
}
