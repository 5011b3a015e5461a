/*
 * Writes timestamped log lines to a text file in a Terminal folder on external storage, next to
 * logcat output. The file stream is created lazily by writeLine or openSession, which also set
 * enabled; before that, logError reaches only logcat and debugLog does nothing. Each new file is
 * named after the current time, and when the folder already holds more than five entries the one
 * with the oldest file-name date is deleted first.
 */
package com.evrotro.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.storage.AppPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	private static PrintStream stream = null;
	/**
	 * Becomes true only once a stream exists; writeToFile checks both this flag and the stream.
	 */
	public static boolean enabled = false;

	public static String buildDeviceInfo(Context context)
	{
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String versionName = info.versionName;
		String deviceModel = Build.MODEL;
		String deviceManu = Build.MANUFACTURER;
		String appPkg = context.getPackageName();
		String buildDate;

		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
		// A fixed timestamp, so buildDate is the same on every call.
		buildDate = timeFormat.format(new Date(1670987415688L));

		return "Device:" + deviceManu + ":" + deviceModel + "\r\n" +
					  "Android:" + Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT + "\r\n" +
					  "App:" + appPkg + ":" + versionName + " " + buildDate + "\r\n" +
					  "Git:";
	}

	public static void openSession() {
		// A null line opens the file and enables logging without writing anything.
		writeLine(null);
	}
	
	public static void writeLine(String s)
	{
		ensureStream();

		if (stream != null) {
			enabled = true;
			if (s != null) {
				stream.println(s);
			}
		}
	}
	
	public static void writeToFile(String tag, String msg) {
		if (enabled && stream != null) {
			// Each line is a millisecond-precision local timestamp, a space, then tag, colon and
			// message.
			String strLine = DateFormatter.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS") + " ";
			stream.println(strLine + tag + ": " + msg);
		}
	}

	private static Date parseLogFileDate(String fileName) {
		// Matches the names createLogFile produces once colons become underscores; names that do
		// not parse count as the current time, so they are rarely picked as oldest.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH_mm_ss'.txt'");
		Date fileDate;
		try {
			fileDate = sdf.parse(fileName);
		}
		catch (ParseException ex) {
			fileDate = new Date();
		}
		return fileDate;
	}

	private static void ensureStream() {
		if (stream == null) {
			String logDir;
			// The Terminal folder is chosen by build flavor; the Logs folders are not used here.
			if (AppMode.isHxBuild() == 1)
				logDir = AppPaths.hxwheelTerminal;
			else
				logDir = AppPaths.evrotroTerminal;

			try {
				// On failure stream stays null, so the next writeLine tries again to create a
				// file.
				stream = new PrintStream(createLogFile(logDir));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void debugLog(String tag, String msg) {
		if (!enabled) return;
		writeToFile(tag, msg);
	}

	private static File createLogFile(String directory) {
		File logDir = new File(directory);
		if (!logDir.exists())
		{
			logDir.mkdirs();
		} else {
			File[] files = new File(directory).listFiles();
			int logFiles = files.length;
			int maxFiles = 5;
			// Only one file is deleted per call, so a folder with many more than five files
			// shrinks by one each time a new log is created.
			if (logFiles > maxFiles) {
				Date oldestDate = parseLogFileDate(files[0].getName());
				int oldestndx = 0;
				for (int ndx = 1; ndx < files.length; ndx++) {
					Date currentDate = parseLogFileDate(files[ndx].getName());
					if (oldestDate.after(currentDate)) {
						oldestDate = currentDate;
						oldestndx = ndx;
					}
				}
				File oldestFile = new File(directory, files[oldestndx].getName());
				oldestFile.delete();
			}
		}
		String fileName = DateFormatter.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + ".txt";
		// Colons become underscores, producing the name pattern that parseLogFileDate reads back.
		fileName = fileName.replace(":", "_");
		return new File(directory, fileName);
	}

	public static void logError(String tag, String err)
	{
		Log.e(tag, err);

		if (!enabled)
			return;
		
		writeToFile(tag, err);
	}
}
