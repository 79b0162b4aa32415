/*
 * Finds native crash dumps (".dmp" files) in one directory and pairs each with a new text log
 * holding the package, version code, OS release, device and date. It then uploads both as a
 * multipart POST on a background thread and deletes them. handleDumpFiles must run before the
 * other methods, because it sets the static directory path that createLogFile, uploadDumpAndLog
 * and searchForDumpFiles all read. setUpBreakpad and nativeCrash are declared native, so their
 * code lives in a loaded native library.
 */
package com.sylelor.hockey;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class NativeCrashManager {
	private static final String TAG = "GSHockeyCrashManager";
	private static final boolean IS_DEBUG = false;
	/**
	 * Directory shared by all static methods. It is null until handleDumpFiles sets it, and while
	 * null, searchForDumpFiles returns an empty array.
	 */
	private static String filePathString = null;
	
	public native static void setUpBreakpad(String pathString);
	public native static void nativeCrash();
	
	public static void handleDumpFiles(Activity activity, String identifier, String pathString) {
		filePathString = pathString;
		String[] dumpFilenames = searchForDumpFiles();
		// Each dump gets its own log. When the log can't be written (null), that dump is skipped
		// and left on disk for a later call.
		for (String filename : dumpFilenames) {
			String logFilename = createLogFile(activity);
			if (logFilename != null) {
				uploadDumpAndLog(activity, identifier, filename, logFilename);
			}
		}
	}
	
	public static String createLogFile(Activity activity) {
		Date now = new Date();
		ApplicationInfo applicationInfo = activity.getApplicationInfo();
		String result = null;
		BufferedWriter writer = null;
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// A random UUID gives each dump's log its own name in the shared directory.
			String filename = UUID.randomUUID().toString();
			
			String path = filePathString + "/" + filename + ".faketrace";
		
			writer = new BufferedWriter(new FileWriter(path));
			writer.write("Package: " + applicationInfo.packageName + "\n");
			writer.write("Version: " + packageInfo.versionCode + "\n");
			writer.write("Android: " + Build.VERSION.RELEASE + "\n");
			writer.write("Manufacturer: " + Build.MANUFACTURER + "\n");
			writer.write("Model: " + getDeviceName() + "\n");
			writer.write("Date: " + now + "\n");
			writer.write("\n");
			writer.write("MinidumpContainer");
			writer.flush();
			
			// Only the bare file name is returned, because uploadDumpAndLog resolves it against
			// filePathString again. Any exception above leaves result null.
			result = filename + ".faketrace";
		} catch (Exception e) { }
		finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
				}
		}
		
		return result;
	}
	
	public static void uploadDumpAndLog(final Activity activity, final String identifier, final String dumpFilename, final String logFilename) {
		// The upload runs off the caller's thread, so this returns at once. Failures only print a
		// stack trace.
		new Thread()
		{
			@Override
			public void run() {
				try {
					MultipartEntityBuilder entity = MultipartEntityBuilder.create();

					File dump = new File(filePathString, dumpFilename);
					entity.addPart("attachment0", new FileBody(dump));

					File log = new File(filePathString, logFilename);
					entity.addPart("log", new FileBody(log));

					// An empty dump is not sent, but both files are still deleted below.
					if (dump.length() != 0) {
						Log(String.format("File Name=%s Size=%d", dumpFilename, dump.length()));
						Log(readFileAsString(log));
						
						DefaultHttpClient httpClient = new DefaultHttpClient();

						HttpPost httpPost = new HttpPost("https://rink.hockeyapp.net/api/2/apps/" + identifier + "/crashes/upload");
						httpPost.setEntity(entity.build());

						try {
							httpClient.execute(httpPost);
						} finally {
							httpClient.close();
						}
					}
					// These deletes run after a finished POST or an empty dump. An exception from
					// the POST jumps to the catch and skips them, so the files stay for a later
					// handleDumpFiles call.
					dump.delete();
					log.delete();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private static String[] searchForDumpFiles() {
		String[] filteredFiles = {};

		if (filePathString != null) {
			File dir = new File(filePathString + "/");
			// mkdir returns false when the directory already exists, so exists() separates
			// "already there" from "could not be created".
			boolean mkdir = dir.mkdir();
			if (!mkdir && !dir.exists()) {
				return filteredFiles;
			} else {
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// Only ".dmp" names match, so the ".faketrace" logs written into the same
						// directory are never picked up as dumps.
						return name.endsWith(".dmp");
					}
				};
				filteredFiles = dir.list(filter);
				return filteredFiles;
			}
		} else {
			Log("Can't search for exception as file path is null.");
			return filteredFiles;
		}
	}
	
	private static String readFileAsString(File file)
	{
	    String result = "";
	 
	    if (file.exists())
	    {
	        FileInputStream fis=null;
	        try
	        {
	            fis = new FileInputStream(file);
	            while (fis.available() > 0)
	                result += (char)fis.read();
	        }
	        catch (Exception e)
	        {
	            Log(e.toString());
	        }
	        finally
	        {
	            if (fis != null)
	                try {
	                    fis.close();
	                } catch (IOException e) {
	                }
	        }   
	    }
	    return result;
	}
	
	/**
	 * Get the device's name.
	 */
	private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// startsWith is case-sensitive. Manufacturer "Acme" with model "Acme 5" gives "Acme 5",
		// while manufacturer "acme" with model "Phone 2" gives "Acme Phone 2".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Get the capitalized text of a string.
	 * 
	 * @param string the string to capitalize.
	 */
	private static String capitalize(String string) {
		if (string == null || string.length() == 0) {
			return "";
		}
		// Only the first character changes, so "pixel" becomes "Pixel". A string that already
		// starts in upper case is returned unchanged.
		char first = string.charAt(0);
		if (Character.isUpperCase(first)) {
			return string;
		}
		return Character.toUpperCase(first) + string.substring(1);
	}
	
	private static void Log(String message) {
		// IS_DEBUG is a constant false, so these messages never reach logcat.
		if (IS_DEBUG) {
			android.util.Log.d(TAG, message);
		}
	}
}
