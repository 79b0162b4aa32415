/*
 * Stand-in for Google Play services' GoogleApiClient; sign-in is not rebuilt here.
 * connect() always succeeds: like a real client it answers later, on the main looper, where it
 * marks itself connected and calls onConnected(null).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		public void onConnected(Bundle connectionHint);
		public void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		public void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final ConnectionCallbacks mCallbacks;

		/**
		 * The context and failure listener are dropped, so onConnectionFailed is never called.
		 */
		public Builder(Context context, ConnectionCallbacks callbacks,
				OnConnectionFailedListener failedListener) {
			mCallbacks = callbacks;
		}

		/**
		 * APIs and scopes are ignored.
		 */
		public Builder addApi(String api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mCallbacks);
		}
	}

	private final ConnectionCallbacks mCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnected;

	private GoogleApiClient(ConnectionCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void connect() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void disconnect() {
		mConnected = false;
	}
}
