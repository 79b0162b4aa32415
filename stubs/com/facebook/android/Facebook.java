/*
 * Stand-in for the Facebook Android SDK's Facebook session object; sign-in is not rebuilt here.
 * The project only constructs it with an app id, which is kept.
 */
package com.facebook.android;

public class Facebook {
	private final String mAppId;

	public Facebook(String appId) {
		mAppId = appId;
	}
}
