/*
 * Wraps android.util.Base64 without line breaks. The alphabet comes from a static flag shared by
 * every caller, so one setMapType call changes all later encodes and decodes.
 */
package com.zentefen.unity;

import android.util.Base64;

/**
 * Base64 for stored data. setMapType(true) switches to the URL-safe alphabet, false back to the
 * standard one.
 */
public class Base64Coder {
	private static int sFlags = Base64.NO_WRAP;

	public static void setMapType(boolean urlSafe) {
		sFlags = urlSafe ? Base64.NO_WRAP | Base64.URL_SAFE : Base64.NO_WRAP;
	}

	public static String encodeString(String s) {
		// Both getBytes here and new String in decodeString use the platform default charset.
		return new String(encode(s.getBytes()));
	}

	public static String decodeString(String s) {
		return new String(decode(s));
	}

	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, sFlags).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, sFlags);
	}
}
