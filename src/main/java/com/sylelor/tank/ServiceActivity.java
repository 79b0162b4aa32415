package com.sylelor.tank;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylelor.GSFunnel;
import com.sylelor.tankhit.android.R;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.unity.GameInstance;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public class ServiceActivity extends Activity {
	
	private static final boolean DEBUG_ENABLED = false;
	private static final String TAG = "ServiceActivity";
	private static final String DOMAIN = "http://%s";
	/**
	 * Computed once at class load; URL-encoding turns the separating spaces into '+'.
	 */
	private static final String DEVICE_INFO = URLEncoder.encode(String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
	/**
	 * initialize fills these in order: version name, "Android", session, package name, device
	 * info, locale and a random number.
	 */
	private static final String SERVICE_URL = "/mobile/report_new.php?game=501&client_ver=%s&os=Android&dev=%s&PSKEY=%s&appid=%s&device=%s&lang=%s&rand=%d";
	public static final String SERVICE_DOMAIN_EXTRA = "tank_service_domin_extra";
	public static final String SERVICE_SESSION_EXTRA = "tank_service_session_extra";
	
	private WebView mWebView;
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder mAlertDialogBuilder;
	/**
	 * Ensures initialize loads the page at most once per activity instance; it is also set true
	 * when finishing without a session.
	 */
	private boolean mHasLoaded;
	private String mDomain = "www.studio.example";
	private String mSession;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_main_layout);
		// Semi-transparent black behind the transparent WebView, so the previous screen shows
		// dimmed through it.
		findViewById(android.R.id.content).setBackgroundColor(0xaa000000);
		mWebView = (WebView)findViewById(R.id.tank_service_webview);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new ServiceWebViewClient());
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.app_dialog_loading));
		
		mAlertDialogBuilder = new AlertDialog.Builder(this);
		mAlertDialogBuilder.setCancelable(false);
		
		if (getIntent().getStringExtra(SERVICE_DOMAIN_EXTRA) != null) {
			mDomain = getIntent().getStringExtra(SERVICE_DOMAIN_EXTRA);
		}
		
		mSession = getIntent().getStringExtra(SERVICE_SESSION_EXTRA);
		
		// With no session the activity finishes at once, and mHasLoaded=true stops onPostResume
		// from loading anything.
		if (mSession == null) {
			mHasLoaded = true;
			finish();
		} else {
			mHasLoaded = false;
		}
		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		GSFunnel.onStartSession(this, GameInstance.getSharedInstance().getDeviceUUID());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GSFunnel.onEndSession(this, GameInstance.getSharedInstance().getDeviceUUID());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs on every resume, but mHasLoaded limits the actual load to the first one.
		initialize();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mWebView.onPause();
		if (isFinishing()) {
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The WebView is destroyed once the window detaches, so nothing may use it after this.
		mWebView.destroy();
	}
	
	public void onServiceCloseButton_Clicked(View view) {
		finish();
	}
	
	private void initialize() {
		if (!mHasLoaded) {
			String version = GameInstance.getSharedInstance().getVersionName();
			String packageName = this.getPackageName();
			// DOMAIN is formatted first to build the scheme-and-host prefix; the joined string is
			// then formatted with Locale.ENGLISH, so the numbers come out as ASCII digits.
			String url = String.format(Locale.ENGLISH, String.format(DOMAIN, mDomain)+SERVICE_URL, 
					version, "Android",
					mSession, packageName, DEVICE_INFO, Resources.getSystem().getConfiguration().locale.toString(),
					GameRandom.getIntRandomZeroTo(10000));
			// Log has an empty body, so this call writes nothing.
			Log (Log.DEBUG, String.format("service url = %s", url));
			mWebView.clearView();
			mWebView.loadUrl(url);
			mHasLoaded = true;
		}
	}
	
	private static void Log(int level, String content) {
	}
	
	private class ServiceWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressDialog.show();
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressDialog.dismiss();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			mProgressDialog.dismiss();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			boolean handled = false;
			// Everything after the marker is URL-decoded and shown in a dialog with only an OK
			// button.
			if (url.indexOf("alert://,") >= 0) {
				handled = true;
				String message = URLDecoder.decode(url.replace("alert://,", ""));
				AlertDialog ad = mAlertDialogBuilder.create();
				ad.setMessage(message);
				ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (Message)null);
				ad.show();
			} else if (url.indexOf("confirm://,") >= 0) {
				handled = true;
				final String[] splitString = url.split(",");
				// With fewer than three parts, the link still counts as handled, but no dialog
				// appears.
				if (splitString.length > 2) {
					String message = URLDecoder.decode(splitString[1]);
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setMessage(message);
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (Message)null);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							view.loadUrl(String.format("javascript:%s", splitString[2]));
						}
					});
					ad.show();
				}
			}
			
			// Returning true for the custom schemes stops the WebView from trying to navigate to
			// them.
			if (!handled) {
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				return true;
			}
		}
	}
	
}
