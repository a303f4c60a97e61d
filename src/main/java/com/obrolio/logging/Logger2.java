/*
 * Static logging front end over android.util.Log. Callers build "||"-separated event lines tagged
 * with a LogGroup, and all output passes through the synchronized writeLog. writeLog drops
 * disabled groups, sends errors to Log.e, and writes over-long messages to SystemLogger.writer,
 * leaving only a short notice in LogCat. The enabled groups live in a static set mirrored to
 * default SharedPreferences under "loggingGroups" as comma-separated enum names; loadGroups
 * restores them, and enables ALL when nothing is stored.
 */
package com.obrolio.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.activities.LayoutActivity;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;

public class Logger2 {

	/**
	 * The code is printed before every message as "code:". ALL has an empty code and serves as the
	 * switch that lets every group through.
	 */
	public enum LogGroup {
		ALL(""),
		EXCEPTION("EXCEPTION"),
		ACTION("ACTION"),
		PARSING("PARSING"),
		SPEED("SPEED"),
		REPLICATION("REPLICATION"),
		DATABASE("DATABASE"),
		OTHER("OTHER"),
		MEMORY("MEMORY"),
		ACTIVITY("ACTIVITY"),
		TRAFFIC("TRAFFIC"),
		GNVALUE("GNVALUE"),
		CONNECTION("CONNECTION"),
		SERVICE("SERVICE"),
		INFO("INFO"),
		HARDWARE_INFO("HARDWARE_INFO_B4Bx3cB0"),
		APKINFO("APKINFO_s4x183gL"),
		SESSION_TREE("SESSION_TREE_cIBbh2Ot"), 
		MEMORY_INFO("MEMORY_INFO_armswt4a"),
		APPLICATION_LIFECYCLE("APPLICATION_LIFECYCLE_8csycty2");
		
		private final String code;
		
	    private LogGroup(String code) {
			this.code = code;
		}
				
		public String getName(){
			return this.name();
		}
		
		public String getCode(){
			return this.code;
		}
		
		/**
		 * Matches the enum name, not the code, case-insensitively; an unknown or null name prints
		 * a stack trace and returns null.
		 */
		public static LogGroup fromString(String groupName) {
			try {
				return LogGroup.valueOf(groupName.toUpperCase());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	};
	
	public enum Stage {
		START("S"),
		END("E"),
		SESSION("X"),
		IP("IP"),
		OP("OP");
		private final String label;

	    private Stage(String label) {
			this.label = label;
		}
	    
	    public String getLabel(){
	    	return this.label;
	    }
	};


	/**
	 * Shared by all callers and inserted between the group code and every message.
	 */
	public static String prefix = "";

	public static void logAction(String tag, Stage stage, LogGroup group, String extraInfo, WidgetDataNode node){

		// Holds the key of the node's first child, or 0 when the node has no children.
		Long parentId = 0L;
		
		String actionValue = node.getValue();

		if(node.getChildren() != null && !node.getChildren().isEmpty()){
			parentId = node.getChildren().get(0).computeKey();
		}

		// the value is left out for END lines
		if(Stage.END == stage){
			actionValue = "";
		}

		// Fields: label, key, parentId, extraInfo, current screen id, user name (only for
		// gn:act_toLayoutClick), node name, value. LayoutActivity.instance must be set when this
		// runs.
		String newLine  = stage.getLabel()+"||"+node.computeKey() + "||"+ parentId+
						  "||"+extraInfo+"||"+LayoutActivity.instance.viewPager.getCurrentScreenId()+
						  "||"+ (node.getName().equals("gn:act_toLayoutClick") ? LayoutActivity.instance.user.getUserName() : "") + 
						  "||" + node.getName() + "||" + actionValue;

		// A line of 4000 or more characters keeps only its first 400 plus " ...omitted.", so a
		// 5000-character line is logged as 412 characters.
		if (newLine.length() >= 4000) {
			String firstPoString = newLine.substring(0, 400);
			Logger2.logGroup(group, tag, firstPoString+" ...omitted.");
		}
		else {
			Logger2.logGroup(group, tag, newLine);
		}
	}

	public static void logValue(String tag, Stage stage, LogGroup group, WidgetDataNode node, String extraInfo, String value){
		if(value != null){
			// Newlines are stripped to keep the value on one log line; a null value prints as
			// "null".
			value = value.replace("\n", "");
		}
		
		
		String newLine  = stage.getLabel()+"||"+node.computeKey() +"||"+
						  extraInfo+"||"+value;

		

		if (newLine.length() >= 4000) {
			String firstPoString = newLine.substring(0, 400);
			Logger2.logGroup(group, tag, firstPoString+" ...omitted.");
		}
		else {
			Logger2.logGroup(group, tag, newLine);
		}

	}
	
	public static void logEmptyAction(String tag, Stage stage, LogGroup group){
		// A throwaway node with fixed "__" name and value gives a key to fill the key slot in a
		// line of the form label||key||0.
		WidgetDataNode node = new WidgetDataNode();
		node.setName("__");
		node.setValue("__");
		String newLine  = stage.getLabel()+"||"+node.computeKey() +"||0";
		if (newLine.length() >= 4000) {
			String firstPoString = newLine.substring(0, 400);
			Logger2.logGroup(group, tag, firstPoString+" ...omitted.");
		}
		else {
			Logger2.logGroup(group, tag, newLine);
		}
	}

	public static void logGroup(LogGroup group, String tag, String line){
		writeLog(group, tag, line, null);
	}

	public static void logOther(String tag, String line){
		writeLog(LogGroup.OTHER, tag, line, null);
	}

	public static void logException(String tag, Throwable t){
		// Substitutes "EXCEPTION" when the throwable has no message, so the first Log.e line is
		// never "null".
		String message = t.getMessage() != null ? t.getMessage() : "EXCEPTION";
		writeLog(LogGroup.EXCEPTION, tag, message, t);
	}

	/**
	 * Synchronized on the class, so concurrent callers cannot interleave the paired error lines or
	 * the file write and flush.
	 */
	private static synchronized void writeLog(LogGroup group, String tag, String line, Throwable t) {
		SystemLogger.start();

		if (isGroupEnabled(group)) {
			// With a throwable, two Log.e entries are written; the stack trace's newlines become
			// spaces so it stays a single entry.
			if (t != null) {
				Log.e(tag, group.getCode()+":"+prefix+ line);
				Log.e(tag, group.getCode()+":"+prefix+""+Log.getStackTraceString(t).replace("\n", " "));
			}
			else {

				String rawMessage = group.getCode()+":"+prefix;

				String wholeMessage = rawMessage + line; 
				// overlong lines go to the log file instead of LogCat
				if(wholeMessage.length() > 4000){
					Log.i(tag, rawMessage
							+ " Line omitted from LogCat. Message length: "+line.length()+". Starts with (first 200 chars): " + wholeMessage.substring(0, 200) +
							" ... ");

					try {
						if (SystemLogger.writer != null) {
							SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
							String currentStamp = formater.format(System.currentTimeMillis());
							currentStamp = "[ " + currentStamp + " " + tag + " ] ";
							SystemLogger.writer.write(currentStamp + "Line in log that skipped LogCat. Message length: "+line.length()+" ::: " + wholeMessage + "\n");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Flushing is in its own try, so it is still attempted after a failed write.
					try {
						if (SystemLogger.writer != null) {
							SystemLogger.writer.flush();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				else if (group == LogGroup.EXCEPTION) {
					Log.e(tag, wholeMessage);
				}
				else {
					Log.i(tag, wholeMessage);
				}
			}
		}

	}


	/**
	 * Provides logging group state.
	 *
	 * @param group group for which logging state will be fetched
	 * @return true if logger group is on, otherwise false.
	 */
	public static boolean isGroupEnabled(LogGroup group) {
		// ALL short-circuits, so disabling one group has no effect while ALL stays enabled.
		if (enabledGroups.contains(LogGroup.ALL)) {
			return true;
		}
		if (enabledGroups.contains(group)) {
			return true;
		}

		return false;
	}

	/**
	 * Process-wide and empty at class load, so nothing is logged until loadGroups or enableGroups
	 * adds a group.
	 */
	private static HashSet<LogGroup> enabledGroups = new HashSet<LogGroup>();

	/**
	 * Enable logging for set of groups provided as parameter.
	 *
	 * @param groups groups which will be enabled
	 */
	public static void enableGroups(Context context, LogGroup... groups) {
		// A null array is tolerated, and re-adding a group changes nothing; the set is saved even
		// when it did not change.
		if(groups != null){
			for(LogGroup group : groups) {
				enabledGroups.add(group);
			}
		}

		saveGroups(context);
	}

	/**
	 * Disable logging for set of groups provided as parameter.
	 *
	 * @param groups groups which will be disabled
	 */
	public static void disableGroups(Context context, LogGroup... groups) {
		if(groups != null){
			for(LogGroup group : groups) {
				enabledGroups.remove(group);
			}
		}

		saveGroups(context);
	}

	/**
	 * Clear all logging groups: disable all.
	 */
	public static void clearGroups(Context context) {
		// Removing the key, instead of saving "", means the next loadGroups finds nothing stored
		// and enables ALL.
		enabledGroups.clear();

		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("loggingGroups");
		edit.commit();
	}


	private static void saveGroups(Context context){

		// For example, {ACTION, SPEED} saves "ACTION,SPEED" in HashSet order. An empty set saves
		// "", which loadGroups reads back as no groups.
		String allGroups = "";
		Iterator<LogGroup> itr = enabledGroups.iterator();
		while(itr.hasNext()){
			allGroups += itr.next().getName()+",";
		}

		//remove last comma
		if(allGroups.length() > 0){
			allGroups = allGroups.substring(0, allGroups.length()-1);
		}

		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("loggingGroups", allGroups);
		edit.commit();
	}

	/**
	 * Loaded names are added to the current set; groups already enabled are not cleared first.
	 */
	public static void loadGroups(Context context){
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
		String allGroups = prefs.getString("loggingGroups", null);
		if(allGroups != null){
			String g[] = allGroups.split(",");

			for (String groupName : g) {
				try {
					LogGroup lg = LogGroup.fromString(groupName);
					if (lg != null) {
						enabledGroups.add(lg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else{
			// enableGroups also saves "ALL", so later loads read it back without needing this
			// default.
			enableGroups(context, LogGroup.ALL);
		}
	}
}
