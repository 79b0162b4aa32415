/*
 * Sends a message to the Android system log at a chosen level, prefixed with "UnityLog : " or
 * "AndroidLog : " to mark its origin. Each public Show overload fills in the arguments it lacks
 * and forwards to the private LogShow. The defaults are tag "custom tag", level VERBOSE and origin
 * 0. LogShow then picks the matching android.util.Log call.
 */
package com.zentefen.unity;

public class CustomTagLog {
	public static void Show(String msg) {
		LogShow(msg, "custom tag", LogLevel.VERBOSE, 0);
	}
	
	public static void Show(String msg, String tag) {
		LogShow(msg, tag, LogLevel.VERBOSE, 0);
	}

	public static void Show(String msg, String tag, LogLevel level) {
		LogShow(msg, tag, level, 0); 
	}

	/**
	 * Only isFromUnity equal to exactly 1 gives the Unity prefix; 0, 2 or -1 all log as
	 * AndroidLog.
	 */
	public static void Show(String msg, String tag, LogLevel level, int isFromUnity) {
		LogShow(msg, tag, level, isFromUnity);		
	}
	
	public enum LogLevel
	{
		VERBOSE,
		INFO,
		DEBUG,
		WARN,
		ERROR, 
	}
	
	
	private static void LogShow (String msg, String tag, LogLevel level, int isFromUnity) { 
	   		
		switch (level) {
		case INFO:
			if (isFromUnity == 1) {
				android.util.Log.i(tag, "UnityLog : " + msg);
			} else {
				android.util.Log.i(tag, "AndroidLog : " + msg);
			}
			break;
		case DEBUG:
			if (isFromUnity == 1) {
				android.util.Log.d(tag, "UnityLog : " + msg);
			} else {
				android.util.Log.d(tag, "AndroidLog : " + msg);
			}
			break;
		case WARN:
			if (isFromUnity == 1) {
				android.util.Log.w(tag, "UnityLog : " + msg);
			} else {
				android.util.Log.w(tag, "AndroidLog : " + msg);
			}
			break;

		case ERROR:
			if (isFromUnity == 1) {
				android.util.Log.e(tag, "UnityLog : " + msg);
			} else {
				android.util.Log.e(tag, "AndroidLog : " + msg);
			}
			break;

		// VERBOSE, the only level without its own case, lands here.
		default:
			if (isFromUnity == 1) {
				android.util.Log.v(tag, "UnityLog : " + msg);
			} else {
				android.util.Log.v(tag, "AndroidLog : " + msg);
			}
			break;
		}
	}
}
