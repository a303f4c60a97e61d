/*
 * Runs a background thread that reads logcat in long format, joins each bracketed header with the
 * message line after it into one entry, and appends the entries to system.log in the debug folder.
 * Entries older than the application's creation time are dropped, as are entries containing an
 * ignored pattern. Before each write the loop samples heap usage, recreates the file if it has
 * vanished, and opens a new one when hasSpaceFor fails; that path goes through createLogFile,
 * which zips the old file via rotateLog. dumpLogcat applies the same parsing to a one-shot dump.
 * The first low-memory reading triggers a heap dump, and older dumps are pruned to four files
 * before each new one.
 */
package com.obrolio.logging;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.preference.PreferenceManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.files.StorageFile;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.utils.MemoryLogger;
import com.obrolio.utils.ZipArchiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Mirrors logcat output into an appended file named system.log in the debug folder (the logs
 * export), rotating it into zip archives, and also watches heap usage while doing so.
 */
public class SystemLogger
{
	private static final String TAG = SystemLogger.class.getName();
	/**
	 * Set by startThread so that interruptLogging can stop both the reading loop and the logcat
	 * child process.
	 */
	private static Thread logThread;
	private static Process logProcess;
	/**
	 * Limit in kilobytes; loadMaxFileSize replaces it with the saved preference, which falls back
	 * to the same 200.
	 */
	private static long maxFileSize = 200;
	/**
	 * Reassigned by the logging thread whenever it opens a new log file.
	 */
	public static OutputStreamWriter writer;
	/**
	 * isLoggable drops a whole entry if any of these substrings occurs in it; matching is
	 * case-sensitive.
	 */
	private static ArrayList<String> ignoredMessages = new ArrayList<String>();
	
	static
	{
		ignoredMessages.add("Bitmap.writeToParcel");
		ignoredMessages.add("isSBSettingEnabled");
		ignoredMessages.add("chatty");
		ignoredMessages.add("RxComputationTh");
	}
	
	static ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	
	/**
	 * Set after the first low-memory report and never cleared here, so checkMemory reports and
	 * dumps the heap at most once.
	 */
	static boolean lowMemoryReported = false;
	
	/**
	 * A new thread starts only when none exists or the previous one has ended, so repeated calls
	 * never create two readers; the memory log is started on every call.
	 */
	public static void start()
	{
		if (logThread == null || !logThread.isAlive()) {
			startThread();
			Logger2.logGroup(LogGroup.OTHER, TAG, "System log STARTED!");
		}
		
		MemoryLogger.INSTANCE.startMemoryLog();
	}
	
	private static void startThread()
	{
		deleteDebugFiles();
		
		
		logThread = new Thread(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					// Created before logcat is launched, so an oversized leftover file from an
					// earlier run is rotated first.
					StorageFile logFile = createLogFile();
					
					Logger2.logGroup(LogGroup.HARDWARE_INFO, TAG, DeviceUtils.buildDeviceInfo(ObrolioLauncherApplication.getInstance().getApplicationContext()));
					Logger2.logGroup(LogGroup.APKINFO, TAG, DeviceUtils.buildApkInfo(ObrolioLauncherApplication.getInstance().getApplicationContext()));
					
					// Long format prints each entry as a bracketed header line, then the message,
					// then a blank line; the parsing below relies on that shape.
					ArrayList<String> cmdLine = new ArrayList<String>();
					cmdLine.add("logcat");
					cmdLine.add("-v");
					cmdLine.add("long");
					
					Process process = Runtime.getRuntime().exec(cmdLine.toArray(new String[0]));
					logProcess = process;
					
					BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
					
					
					// Append mode keeps text from earlier sessions that was not rotated away.
					FileOutputStream log = new FileOutputStream(logFile, true);
					writer = new OutputStreamWriter(log);
					
					String line = "";
					String entry = "";
					
					// The interrupt flag is only checked between lines; a null line means the
					// logcat stream has closed.
					while (!Thread.currentThread().isInterrupted())
					{
						line = br.readLine();
						
						if (line == null) {
							break;
						}
						
						// Runs for every line read, blank ones included, so memory is sampled as
						// often as logcat produces output.
						checkMemory();
						
						// Covers a log file removed while logging (rotateLog deletes it after
						// zipping) by opening a fresh one and logging app info through Logger2.
						if (!logFile.exists()) {
							logFile = createLogFile();
							
							log = new FileOutputStream(logFile, true);
							writer = new OutputStreamWriter(log);
							Logger2.logGroup(LogGroup.INFO, TAG, AppInfo.describe());
						}
						else if (!hasSpaceFor(logFile.getFreeSpace(), logFile.length())) {
							// When free space falls to half the limit or the file reaches half the
							// limit, createLogFile zips this file and starts an empty one.
							logFile = createLogFile();
							
							log = new FileOutputStream(logFile, true);
							writer = new OutputStreamWriter(log);
							Logger2.logGroup(LogGroup.INFO, TAG, AppInfo.describe());
						}
						
						// Blank lines only separate long-format entries.
						if (line.equals("")) {
							continue;
						}
						
						// Logcat headers omit the year, so the current year is inserted after "[
						// ", turning "[ MM-DD ..." into "[ YYYY-MM-DD ..." for the yyyy-MM-dd
						// pattern below.
						if (line.startsWith("[")) {
							line = line.replaceFirst("\\[ ", "[ "+ Calendar.getInstance().get(Calendar.YEAR) + "-");
						}
						
						// header line of a logcat entry
						if (line.startsWith("[") && line.endsWith("]")) {
							// A header discards any text collected since the last completed entry.
							entry = line.replace("\n", " ");
						}
						else {
							// Every non-header line completes the entry. In a multi-line message
							// only the first line is joined to its header; later lines are written
							// on their own, and their date parse fails and is ignored.
							entry += " " + line.replace("\n", "") + "\n";
							
							// With the year inserted, splitting "[ yyyy-MM-dd HH:mm:ss.SSS ..." on
							// spaces puts the date at index 1 and the time at index 2.
							String[] split = entry.split(" ");
							
							try {
								// If parsing fails, as it does for a line without a header, the
								// exception is ignored and the entry is still written.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss.SSS");
								Date date = sdf.parse(split[1] + " " + split[2]);	
								if (date.getTime() < ObrolioLauncherApplication.createdAt) {
									continue;
								}
							}
							catch (Exception e) {
							}
							
							if (isLoggable(entry)) {
								writer.write(entry);
							}
							
							// Flushed after every entry, filtered ones included, so the file is
							// current if the process dies.
							writer.flush();
							// start collecting the next entry
							entry = "";
						}
					}
				}
				catch (Exception e)
				{
					// Any failure, including a failed exec of logcat, ends the thread; start can
					// then launch a new one because this thread is no longer alive.
					e.printStackTrace();
				}
				
				try
				{
					Logger2.logGroup(LogGroup.OTHER, TAG, "System log STOPPED!");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		logThread.start();
	}
	
	public static void interruptLogging()
	{
		Logger2.logGroup(LogGroup.OTHER, TAG, "System log INTERRUPTED!");
		// Throws if start was never called. Destroying the logcat process ends the blocking readLine.
		logThread.interrupt();
		if (logProcess != null) {
			logProcess.destroy();
		}
	}	
	
	/**
	 * True only when free space exceeds half the limit and the file is still under half of it.
	 * With the default 200: 200 * 1024 / 2 = 102,400 bytes.
	 */
	private static boolean hasSpaceFor(long freeSpace, long fileSize)
	{
		if (freeSpace <= getHalfMaxBytes()) {
			return false;
		}
		
		if (fileSize < getHalfMaxBytes()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * The -d flag makes logcat print its buffer and exit, so the loop ends at end of stream. It
	 * returns the kept entries concatenated, or null if the command cannot be run, and does no
	 * file or memory checks.
	 */
	public static String dumpLogcat()
	{
		try
		{
			Process process = Runtime.getRuntime().exec("logcat -d -v long");
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String line = "";
			String message = "";
			
			StringBuilder sb = new StringBuilder();
			
			while (true)
			{
				line = br.readLine();
				if (line == null) {
					break;
				}
				
				if (line.equals("")) {
					continue;
				}
				
				if (line.startsWith("[")) {
					line = line.replaceFirst("\\[ ", "[ "+ Calendar.getInstance().get(Calendar.YEAR) + "-");
				}
				
				if (line.startsWith("[") && line.endsWith("]")) {
					message = line.replace("\n", " ");
				}
				else {
					message += " " + line.replace("\n", "") + "\n";
					
					String[] split = message.split(" ");
					
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss.SSS");
						Date date = sdf.parse(split[1] + " " + split[2]);	
						if (date.getTime() < ObrolioLauncherApplication.createdAt) {
							continue;
						}
					}
					catch (Exception e) {
					}
					
					if (isLoggable(message)) {
						sb.append(message);
					}
					
					message = "";
				}
			}
			
			return sb.toString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	private static StorageFile createLogFile()
	{
		// Only an existing file that fails hasSpaceFor is rotated. rotateLog deletes it, so
		// createNewFile then makes an empty one.
		StorageFile logFile = AppFiles.INSTANCE.getDebugFolder().createFile("system.log");
		
		if (logFile.exists() && !hasSpaceFor(logFile.getFreeSpace(), logFile.length())) {
			rotateLog();
		}
		
		try
		{
			// createNewFile leaves an existing file untouched, so appending continues in it.
			logFile.createNewFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return logFile;
	}	
	
	public static long getMaxFileSize()
	{
		return maxFileSize;
	}	
	
	/**
	 * The same threshold is used for both free space and file size in hasSpaceFor; with a limit of
	 * 500 it is 500 * 1024 / 2 = 256,000 bytes.
	 */
	private static long getHalfMaxBytes() {
		// One KB here counts as 1024 bytes.
		return maxFileSize * 1024 / 2;
	}	
	
	/**
	 * Takes effect at once and is persisted with commit, which writes synchronously, so
	 * loadMaxFileSize restores it on the next run.
	 */
	public static void setMaxFileSize(Context context, long maxSizeKB)
	{
		maxFileSize = maxSizeKB;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("logFileSize", maxSizeKB);
		editor.commit();
	}	
	
	public static void loadMaxFileSize(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		maxFileSize = preferences.getLong("logFileSize", 200);
	}
	
	private static void deleteDebugFiles() {
		ObrolioApp defaultApp = new ObrolioApp("$defaultApp");
		File debugDirectory = AppFiles.INSTANCE.getAppFolder(defaultApp).child("$debug/");
		
		if (debugDirectory.exists()) {
			debugDirectory.delete();
		}
	}
	
	/**
	 * The header is included in the check, so a pattern in the tag or process name drops the entry
	 * too.
	 */
	private static boolean isLoggable(String message) {
		for (String ignoredPattern : ignoredMessages) {
			if (message.contains(ignoredPattern)) {
				return false;
			}
		}
		
		return true;
	}	
	
	/**
	 * Zips system.log into systemLog_ followed by the dd_MM_yyyy__HH_mm_ss timestamp and .zip,
	 * next to it, and then deletes the original. Before that, if the archives' combined size or
	 * the free space fails hasSpaceFor, only the single oldest archive is removed, so each
	 * rotation trims at most one.
	 */
	public static void rotateLog()
	{
		File firstFile = AppFiles.INSTANCE.getDebugFolder().child("system.log");
		File folder = firstFile.getParentFile();
		
		File[] archives = folder.listFiles(new FileFilter() {
			@Override public boolean accept(File pathname)
			{
				return pathname.getName().endsWith(".zip");
			}
		});
		
		long totalBytes = 0;
		
		for (File file : archives) {
			totalBytes += file.length();
		}
		
		// drop the oldest archive when space runs low
		if (archives.length > 0 && !hasSpaceFor(firstFile.getFreeSpace(), totalBytes)) {
			// Ascending lastModified order puts the oldest archive at index 0.
			Arrays.sort(archives, new Comparator() {

				@Override public int compare(Object obj0, Object obj1)
				{
					File file0 = (File) obj0;
					File file1 = (File) obj1;
					return compareByTime(file0, file1);
			    }
			    public int compareByTime(File file0, File file1)
			    {
			        return Long.valueOf(file0.lastModified()).compareTo(file1.lastModified());
			    }
			});
			
			archives[0].delete();
		}
		
		String date = new SimpleDateFormat("dd_MM_yyyy__HH_mm_ss").format(System.currentTimeMillis());
		String archiveName = "systemLog_"+ date;
		
		ZipArchiver.zipFile(firstFile, new File(folder, archiveName + ".zip"));
		
		firstFile.delete();
	}
	
	/**
	 * Returns only the zip archives in the debug folder, not system.log, in listing order.
	 */
	public static File[] listArchives() {
		File logFile = AppFiles.INSTANCE.getDebugFolder().child("system.log");
		File folder = logFile.getParentFile();
		
		File[] archives = folder.listFiles(new FileFilter() {
			@Override public boolean accept(File pathname)
			{
				return pathname.getName().endsWith(".zip");
			}
		});
		
		return archives;
	}
	
	/**
	 * Skips the first 5000 ms after application creation. memoryLeft is the share of the maximum
	 * heap the runtime has not yet claimed: with maxMemory 256 MB and totalMemory 220 MB it is (1
	 * - 220/256) * 100 ≈ 14.06, which is below 20, so it reports and dumps.
	 */
	public static void checkMemory()
	{
		try
		{
			if (!lowMemoryReported) {
				long sessionDuration = System.currentTimeMillis() - ObrolioLauncherApplication.createdAt;
				if (sessionDuration < 5000) {
					return;
				}
				
				long maxMemory = Runtime.getRuntime().maxMemory();
				float memoryLeft = (1f - (float) Runtime.getRuntime().totalMemory() / maxMemory) * 100f;
				if (memoryLeft < 20f) {
					Logger2.logGroup(LogGroup.EXCEPTION, TAG, "Low memory reported: " + memoryLeft +"%");
					// Set before dumpHeap, so a dump that throws is not retried on later lines.
					lowMemoryReported = true;
					dumpHeap();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The hprof file and its zip share the base name heapdump_ plus the current millis. The hprof
	 * is deleted after zipping, and the zip is returned.
	 */
	public static StorageFile dumpHeap() throws IOException
	{
		Logger2.logGroup(LogGroup.EXCEPTION, TAG, "Generating heapdump...");
		
		trimHeapDumps();
		
		String fileName = "heapdump_"+ System.currentTimeMillis();
		
		StorageFile heapdumpFile = AppFiles.INSTANCE.getHeapDumpsFolder().child(fileName +".hprof");
		StorageFile archive = AppFiles.INSTANCE.getHeapDumpsFolder().child(fileName +".zip");
		
		// Blocks the caller until the dump is written; when reached from checkMemory, that caller
		// is the logging thread.
		Debug.dumpHprofData(heapdumpFile.getAbsolutePath());
		
		Map<String, String> archiveMap = new HashMap<>();
		archiveMap.put(heapdumpFile.getName(), heapdumpFile.getAbsolutePath());
		ZipArchiver.zipEntries(archiveMap, archive.getAbsolutePath());
		
		heapdumpFile.delete();
		
		Logger2.logGroup(LogGroup.EXCEPTION, TAG, "Heapdump generated");
		
		return archive;
	}
	
	/**
	 * First deletes every .hprof file, then, while more than four files remain, deletes the oldest
	 * by modification time and re-lists. For example, six zips become four after two passes.
	 */
	private static void trimHeapDumps()
	{
		StorageFile cacheFolder = AppFiles.INSTANCE.getHeapDumpsFolder();
		
		File[] oldDumps = cacheFolder.listFiles(new FileFilter()
		{
			@Override public boolean accept(File file)
			{
				return file.getAbsolutePath().endsWith(".hprof");
			}
		});
		
		for (File dump: oldDumps) {
			dump.delete();
		}
		
		// Counts every file in the folder, not just zips.
		File[] dumps = cacheFolder.listFiles();
		
		while (dumps.length > 4) {
			Arrays.sort(dumps, new Comparator() {

				@Override public int compare(Object obj0, Object obj1)
				{
					File file0 = (File) obj0;
					File file1 = (File) obj1;
					return compareByTime(file0, file1);
			    }
			    public int compareByTime(File file0, File file1)
			    {
			        return Long.valueOf(file0.lastModified()).compareTo(file1.lastModified());
			    }
			});
			
			dumps[0].delete();
			dumps = cacheFolder.listFiles();
		}
	}
}
