/*
 * Shows a launcher screen that, when KioskService reports kiosk mode on, runs fullscreen,
 * collapses the status bar and starts that service, and otherwise finishes and hands the home
 * screen back. Each resume rebuilds a single row of tiles. Folders under the apps folder that have
 * an icon come first, opened through StartActivity with the folder name as text. Other installed
 * packages whose names start with com.obrolio follow, opened through their launch intent. A gear
 * icon opens the preferences screen. Static fields hold the live instance, a pending app key
 * cleared on each resume, and a once-per-process flag for a process restart.
 */
package com.obrolio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.logging.ToastManager;
import com.obrolio.resources.ResourceManager;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.services.KioskService;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.StatusBarCollapser;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.storage2.AppFiles;

import java.util.Date;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class KioskActivity extends Activity
{
	/**
	 * Set in onCreate and cleared in onDestroy, so other classes can reach the live screen; null
	 * while none exists.
	 */
	public static KioskActivity instance;
	
	/**
	 * Cleared on every resume; otherwise read and written only through the static accessors at the
	 * end of the class.
	 */
	private static String pendingAppKey;

	private final static String logTag = KioskActivity.class.getName();	
	/**
	 * Static, so it lasts as long as the process: after the first resume of a process the restart
	 * check is skipped, and a new process starts with it false again.
	 */
	private static boolean bootFixDone = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Logger2.logGroup(LogGroup.ACTIVITY, logTag, "onCreate()");
		instance = this;

		StorageManager.init(this);

		if (KioskService.isKioskModeEnabled(this))
		{
			// Collapses the status bar and starts KioskService before any window feature or layout
			// is set.
			startKioskMode(this);
			
			// Request fullscreen mode.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						         WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// Comes after requestWindowFeature above; requesting a window feature once content has
		// been set throws.
		setContentView(R.layout.act_kiosk);
	}
	
	@Override
	protected void onDestroy()
	{
		// Status-bar collapsing is stopped only when kiosk mode has already been turned off; in
		// kiosk mode a destroyed screen leaves it running.
		if (!KioskService.isKioskModeEnabled(this))
			stopKioskMode(this);
		
		super.onDestroy();
		
		instance = null;

		Logger2.logGroup(LogGroup.ACTIVITY, logTag, "onDestroy()");
	}
	
	@Override
	public void onBackPressed()
	{
		// In kiosk mode Back is swallowed: the default handling that would finish the screen is
		// not called, but the press is still logged.
		if (!KioskService.isKioskModeEnabled(this))
			super.onBackPressed();
		
		Logger2.logGroup(LogGroup.ACTIVITY, logTag, "onBackPressed()");		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Kiosk mode was turned off while away. The screen finishes and clears any
		// preferred-activity choice held by this package. On API levels above Jelly Bean it also
		// fires a home intent so the system picks a launcher again. The rest of this method still
		// runs on the finishing screen.
		if (!KioskService.isKioskModeEnabled(this))
		{
			finish();
			getPackageManager().clearPackagePreferredActivities(getPackageName());
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			{
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startActivity(startMain);
			}
		}
		Logger2.logGroup(LogGroup.ACTIVITY, logTag, "onResume()");
		
		
		KioskActivity.pendingAppKey = null;
		
		// A LayoutActivity still open is closed whenever this screen comes back to the front.
		if (LayoutActivity.instance != null)
			LayoutActivity.instance.finish();
		
		// Rebuilt on every resume, so apps added or removed in the meantime show up.
		populateAppGrid();
		
		if (!KioskActivity.bootFixDone)
		{
			KioskActivity.bootFixDone = true;
			
			// Exit the process once, unless that was already done within the last 3 seconds
			if (AgPreferences.getLong("onBootKioskModeFixExecuted", 0L) < (new Date().getTime() - 3000))
			{
				// The time is saved before exiting. A stored time only 1000 ms old is not below
				// now minus 3000, so a process resumed that soon keeps running and cannot loop.
				// The default 0 always passes the check.
				AgPreferences.putLong("onBootKioskModeFixExecuted", new Date().getTime());
				
				System.exit(0);
			}
		}
	}
	
	/**
	 * The app's icon: its drawable appIcon, else app_icon (a bitmap of null when it has neither).
	 */
	public static BitmapDrawable appIcon(String appKey) {
		BitmapDrawable appDrawable = (BitmapDrawable) ResourceManager.getInstance().loadDrawable(new ObrolioApp(appKey), "@drawable/appIcon").getDrawable();
		// A drawable whose bitmap is null counts as missing; populateAppGrid tests the same bitmap
		// to decide whether to show the app.
		if (appDrawable.getBitmap() == null)
			appDrawable = (BitmapDrawable) ResourceManager.getInstance().loadDrawable(new ObrolioApp(appKey), "@drawable/app_icon").getDrawable();
		return appDrawable;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		Logger2.logGroup(LogGroup.ACTIVITY, logTag, "onPause()");        
	}
	
	/**
	 * Fills the row in two passes, folder apps first and packages second, and clears the row
	 * itself so it can be called on every resume.
	 */
	private void populateAppGrid()
	{
		ImageView ivSettings = (ImageView)findViewById(R.id.ivSettings);
		// The settings icon comes from the $defaultApp resources; in kiosk mode it is pushed down
		// by 15 dp of top padding.
		final BitmapDrawable settingsIcon = (BitmapDrawable) ResourceManager.getInstance().loadDrawable(new ObrolioApp("$defaultApp"), "@drawable/settings").getDrawable(); 
		if (KioskService.isKioskModeEnabled(this))
			ivSettings.setPadding(0, DeviceUtils.dpToPx(15), 0, 0);
		ivSettings.setImageDrawable(settingsIcon);
		ivSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    final Intent pPreferencesActivity = new Intent(KioskActivity.this, PreferencesActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    pPreferencesActivity.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesFragment.class.getName());
			    pPreferencesActivity.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			    // Opens the preferences as a single fragment with no header list, reusing an
			    // instance already on top.
			    startActivityForResult(pPreferencesActivity, 4);
			}
		});
		
    	LinearLayout llApps = (LinearLayout)findViewById(R.id.llApps);
    	// Cleared first so a repeated resume does not append duplicate tiles.
    	llApps.removeAllViews();

		// Each entry name in the apps folder is taken as an app key; names starting with $ (such
		// as $defaultApp) and the name files are skipped.
		for (final String appKey : AppFiles.INSTANCE.getAppsFolder().list())
		{
			if (appKey.startsWith("$") || appKey.equals("files"))
				continue;
			
			BitmapDrawable appDrawable = appIcon(appKey);
			// A folder with neither icon is skipped entirely.
	    	if (appDrawable.getBitmap() != null)
	    	{
	    		String appName = ResourceManager.getInstance().loadString(new ObrolioApp(appKey), "@string/appNameShortcut");
	    		// A missing short name only raises a toast; the tile is still added, with an empty
	    		// label.
	    		if (appName == null)
	    		{
	    			try
	    			{
	    				// The toast is shown only while the screen has not been torn down.
	    				if (!isDestroyed())
	    					ToastManager.show(KioskActivity.this, "()", "Missing resource application name that has same name as app folder in strings.xml", Toast.LENGTH_LONG);
	    			}
	    			catch (Exception e)
	    			{
	    				e.printStackTrace();
	    			}
	    		}
				final View llApp0 = LayoutInflater.from(KioskActivity.this).inflate(R.layout.act_kiosk_app, null);
				LinearLayout llApp = (LinearLayout)llApp0.findViewById(R.id.llApp);
				llApp.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The tap goes through StartActivity with a custom action and the app key
						// as EXTRA_TEXT rather than opening the app directly; SINGLE_TOP reuses
						// StartActivity when it is already on top.
						Intent launchIntent = new Intent(Intent.ACTION_SEND);
						launchIntent.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");
						launchIntent.setClassName(KioskActivity.this, StartActivity.class.getName());
						launchIntent.putExtra(Intent.EXTRA_TEXT, appKey);
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(launchIntent);
					}
				});
				ImageView ivAppIcon = (ImageView)llApp0.findViewById(R.id.ivAppIcon);
				ivAppIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		    	ivAppIcon.setImageDrawable(appDrawable);
				TextView txtAppName = (TextView)llApp0.findViewById(R.id.txtAppName);
				txtAppName.setText(appName);
				llApps.addView(llApp0);
	    	}
	    }

		// Only sibling packages whose names begin with "com.obrolio" are listed. The bare
		// "com.obrolio" package and this launcher itself are excluded.
		for (final PackageInfo pi : ObrolioLauncherApplication.getInstance().getPackageManager().getInstalledPackages(0))
		{
			if (pi.packageName.equals("com.obrolio"))
				continue;
			
			if (!pi.packageName.startsWith("com.obrolio"))
				continue;
			
			if (pi.packageName.equals(getPackageName()))
				continue;

			// A failed icon lookup leaves the icon null, and that package gets no tile.
			Drawable appIcon = null;
	    	try 
	    	{
	    		appIcon = ObrolioLauncherApplication.getInstance().getPackageManager().getApplicationIcon(pi.packageName);
	    	} 
	    	catch (PackageManager.NameNotFoundException e) 
	    	{
	    		e.printStackTrace();
	    	}
	    	
	    	if (appIcon == null)
	    		continue;
	    	
    		String appName = ObrolioLauncherApplication.getInstance().getPackageManager().getApplicationLabel(pi.applicationInfo).toString();
    		if (appName == null)
    		{
    			try
    			{
    				if (!isDestroyed())
    					ToastManager.show(KioskActivity.this, "()", "Missing resource application name that has same name as app folder in strings.xml", Toast.LENGTH_LONG);
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    		
    		
			final View llApp0 = LayoutInflater.from(KioskActivity.this).inflate(R.layout.act_kiosk_app, null);
			LinearLayout llApp = (LinearLayout)llApp0.findViewById(R.id.llApp);
			llApp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The launch intent is looked up at tap time, so a package with no launcher
					// entry, or one removed since the row was built, does nothing.
					Intent launchIntent = KioskActivity.this.getPackageManager().getLaunchIntentForPackage(pi.packageName);
					if (launchIntent != null)
						KioskActivity.this.startActivity(launchIntent);
				}
			});
			ImageView ivAppIcon = (ImageView)llApp0.findViewById(R.id.ivAppIcon);
			ivAppIcon.setScaleType(ImageView.ScaleType.FIT_XY);
	    	ivAppIcon.setImageDrawable(appIcon);
			TextView txtAppName = (TextView)llApp0.findViewById(R.id.txtAppName);
			txtAppName.setText(appName);
			llApps.addView(llApp0);
	    }

	}
	
	/**
	 * Public and static so other code can enter kiosk mode; starting a service that is already
	 * running just delivers another start to it.
	 */
	public static void startKioskMode(Context ctx)
	{
    	StatusBarCollapser statusBarCollapser = StatusBarCollapser.getInstance(ctx);
    	statusBarCollapser.collapse();
    	ctx.startService(new Intent(ctx, KioskService.class));
	}
	
	/**
	 * Only stops the status-bar collapsing; KioskService is not stopped here.
	 */
	public static void stopKioskMode(Context ctx)
	{
    	StatusBarCollapser statusBarCollapser = StatusBarCollapser.getInstance(ctx);
    	statusBarCollapser.stopCollapse();
	}

	public static String getPendingAppKey() 
	{
		return pendingAppKey;
	}

	public static void setPendingAppKey(String pendingAppKey) 
	{
		KioskActivity.pendingAppKey = pendingAppKey;
	}
}
