/*
 * Singleton that forwards every ResourceProvider call to a delegate created in its constructor.
 * Because mode is always MODE_DEFAULT at that point, the delegate is a ResourceManager2 given a
 * back reference to this manager. It also exposes mutable static settings shared across the
 * process: language, density, default theme and domain names, orientation strings and mode
 * constants.
 */
package com.obrolio.resources;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;

import java.io.File;

public class ResourceManager implements ResourceProvider
{
	public static enum Language
	{
		/**
		 * ARABIC uses the code eg, which is the value isArabic compares against.
		 */
		ENGLISH("en"), GERMAN("de"), SPANISH("es"), FRENCH("fr"), ITALIAN("it"), ARABIC("eg");
		
		private final String code;
		
		private Language(String code)
		{
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}
		
		/**
		 * "default" maps to ENGLISH, an unknown code returns null, and a null code throws
		 * NullPointerException.
		 */
		public static Language fromCode(String code) {
			if (code.equals("default")) {
				return ENGLISH;
			}
			
			for (Language language : values()) {
				if (language.getCode().equals(code)) {
					return language;
				}
				
			}
			
			return null;
		}
	}
	
	/**
	 * initDelegate creates a delegate only for MODE_DEFAULT.
	 */
	public static int MODE_ALT = 1;
	public static int MODE_DEFAULT = 0;
	
	private int mode = MODE_DEFAULT;
	
	public static String LANDSCAPE = "land";
	public static String PORTRAIT = "port";
	
	
	public static Language language = Language.ENGLISH;
	public static String DENSITY = "hdpi";
	public static String DEFAULT_THEME = "default$Theme";
	
	public static String DEFAULT_DOMAIN = "default$Domain";
	
	private static ResourceManager instance;
	
	public static ResourceManager getInstance()
	{
		if (instance == null) {
			instance = new ResourceManager();
		}
		
		return instance;
	}
	
	ResourceProvider delegate;
	
	
	
	private ResourceManager()
	{
		initDelegate();
	}
	
	private void initDelegate()
	{
		if (mode == MODE_DEFAULT) {
			delegate = new ResourceManager2(this);
		}
	}

	@Override
	public GnDrawable loadDrawable(String resourcePath)
	{
		return delegate.loadDrawable(resourcePath);
	}
	
	@Override
	public GnDrawable loadDrawable(ObrolioApp app, String path)
	{
		return delegate.loadDrawable(app, path);
	}
	
	/**
	 * Resolves against the app that ObrolioLauncherApplication reports as current.
	 */
	public String getStringForDefaultApp(String resourcePath)
	{
		ObrolioApp app = ObrolioLauncherApplication.getInstance().getCurrentApp();
		return loadString(app, resourcePath);
	}
	
	@Override
	public String loadString(ObrolioApp app, String resourcePath)
	{
		return delegate.loadString(app, resourcePath);
	}
	
	@Override
	public String loadLayout(String module)
	{
		return delegate.loadLayout(module);
	}
	
	@Override
	public String loadControlLayout(String module)
	{
		return delegate.loadControlLayout(module);
	}
	
	@Override
	public String[] loadStringArray(String path)
	{
		return delegate.loadStringArray(path);
	}
	
	@Override
	public GnDrawable loadNinePatchDrawable(String resourcePath)
	{
		return delegate.loadNinePatchDrawable(resourcePath);
	}
	
	@Override
	public File getFile(String path)
	{
		return delegate.getFile(path);
	}
	
	@Override
	public String getPath(String path)
	{
		return delegate.getPath(path);
	}
	
	@Override
	public GnStyle loadStyle(String styleName)
	{
		return delegate.loadStyle(styleName);
	}	
	
	@Override
	public GnStyle loadStyle(ObrolioApp app, String styleName)
	{
		return delegate.loadStyle(app, styleName);
	}
	
	@Override
	public String[] loadArray(String arrayName)
	{
		return delegate.loadArray(arrayName);
	}
	
	/**
	 * Reads the application's locale code rather than the language field.
	 */
	public boolean isArabic() {
		return ObrolioLauncherApplication.getLocaleCode().equals("eg");
	}
}
