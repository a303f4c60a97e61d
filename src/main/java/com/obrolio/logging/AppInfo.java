/*
 * Builds a text report: the launcher's version code, then one line per app id giving the
 * app_version string read from that app's settings common.xml.
 */
package com.obrolio.logging;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.utils.XmlUtils;

public class AppInfo {
	public static String describe() {
		String report = "***APPLICATION INFO***\n";
		
		report += "fieldapp launcher: " + DeviceUtils.getAppVersionCode() + "\n";
		for(String appName : AppFiles.INSTANCE.listAppIds()){
			String appVersion = XmlUtils.getStringResource(AppFiles.INSTANCE.getSettingsFolder(new ObrolioApp(appName)).child("common.xml"), "app_version");
			report += appName + ": " + appVersion + "\n";
		}
						
		return report;
	}
}
