/*
 * Shows a WebView inside a translucent dialog that can't be cancelled and whose window can be
 * placed anywhere over the host screen, and passes page events to an optional
 * WebViewClientListener. The constructor builds a FrameLayout holding the WebView and a thin
 * progress bar, then installs UnityWebViewClient and UnityWebChromeClient, which drive the bar and
 * relay callbacks. A page that opens a new window gets a WebViewPopupLayout stacked on top, and
 * back presses, dismiss and onCreateWindow all clear it first through closeWebPopupLayout. Named
 * JavaScript bridges route page calls to the listener, and onApplicationPause hides and restores
 * the dialog around a host pause and resume.
 */
package com.sylelor.unity.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

import java.lang.reflect.Method;

public class UnityWebViewDialog extends Dialog {
	private static final boolean DEBUG = false;
	
	/**
	 * Popup inset in pixels, converted from 40 dp with the system display metrics; onCreateWindow
	 * uses it for the left and right sides and half of it for the top and bottom.
	 */
	protected static final int POPUP_WEBLAYOUT_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, Resources.getSystem().getDisplayMetrics());
	/**
	 * Progress bar height in pixels, converted from 4 dp.
	 */
	protected static final int PROGRESS_BAR_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Resources.getSystem().getDisplayMetrics());
	
	/**
	 * Shared by createAlertDialog and createRedirectDialog; each call creates a fresh AlertDialog
	 * from it, so both inherit its non-cancelable setting.
	 */
	protected AlertDialog.Builder mAlertDialogBuilder;
	protected FrameLayout mContentView;
	protected WebView mWebView;
	protected ProgressBar mProgressBar;
	/**
	 * Holds the popup for a page-opened window, or null when none is shown; closeWebPopupLayout is
	 * the only place that clears it.
	 */
	protected WebViewPopupLayout mWebPopupLayout;
	
	protected OnBackKeyPressListener mBackKeyListener;
	
	protected WebViewClientListener mWebViewClientListener;
	
	/**
	 * Records whether the dialog was showing when the host paused, so that resume shows it again
	 * only in that case.
	 */
	protected boolean mNeedShowAfterResume;
	
	public interface OnBackKeyPressListener {
		public void onBackKeyPressed();
	}
	
	public interface WebViewClientListener {
		/**
		 * Return 1 to consume the URL, 0 to let the WebView load it, and any other value to fall
		 * back to the default WebViewClient behaviour.
		 */
		public int shouldOverrideUrlLoading(String url);
		public void onPageStarted(String url);
		public void onPageFinished(String url);
		public void onHandleJavaScript(String name, String param);
		public void onProgressChanged(int progress);
	}
	
	/**
	 * Bound to the OK button of createRedirectDialog; loads the stored URL into the main WebView.
	 */
	private class OverrideUrlLoadingDialogListener implements DialogInterface.OnClickListener {
		private String mUrl;
		public OverrideUrlLoadingDialogListener(String url) {
			mUrl = url;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mWebView.loadUrl(mUrl);
		}
	}
	
	/**
	 * Exposed to page script under a name; each script call reports that name and its string
	 * argument to the listener, if one is set.
	 */
	private class WebViewJavaScriptWrapper {
		private String mName;
		public WebViewJavaScriptWrapper(String name) {
			mName = name;
		}
		/**
		 * On newer platforms only methods with this annotation can be called from script.
		 */
		@JavascriptInterface
		public void runOnAndroidJavaScript(final String param) {
			if (mWebViewClientListener != null) {
				mWebViewClientListener.onHandleJavaScript(mName, param);
			}
		}
	}
	
	private class WebViewPopupLayoutCloseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			closeWebPopupLayout();
		}
	}
	
	protected class UnityWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Resetting to 0 lets onProgressChanged spot the first positive value and switch the
			// bar out of indeterminate mode.
			mProgressBar.setProgress(0);
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
			if (mWebViewClientListener != null) {
				mWebViewClientListener.onPageStarted(url);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
			if (mWebViewClientListener != null) {
				mWebViewClientListener.onPageFinished(url);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			if (mWebViewClientListener != null) {
				// For example, a listener returning 2 falls through to the super implementation.
				switch (mWebViewClientListener.shouldOverrideUrlLoading(url)) {
				case 1:
					return true;
				case 0:
					return false;
				default:
					break;
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	protected class UnityWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Only the first positive update after a reset to 0 turns indeterminate mode off;
			// later updates just move the bar.
			if (mProgressBar.getProgress() == 0 && progress > 0) {
				mProgressBar.setIndeterminate(false);
			}
			mProgressBar.setProgress(progress);
			if (mWebViewClientListener != null) {
				mWebViewClientListener.onProgressChanged(progress);
			}
		}

		@Override
		public void onCloseWindow(WebView window) {
			Log(Log.DEBUG, "WebPop onCloseWindow");
		}
		
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			closeWebPopupLayout();
			LayoutParams flp = new LayoutParams(
					LayoutParams.FILL_PARENT,    
					LayoutParams.FILL_PARENT,
					Gravity.TOP);
			// With the 40 dp margin this gives 40 dp on the left and right and 20 dp at the top
			// and bottom.
			flp.setMargins(POPUP_WEBLAYOUT_MARGIN, POPUP_WEBLAYOUT_MARGIN / 2, POPUP_WEBLAYOUT_MARGIN, POPUP_WEBLAYOUT_MARGIN / 2);
			mWebPopupLayout = new WebViewPopupLayout(view.getContext());    
			mWebPopupLayout.setWebViewTransport((WebViewTransport) resultMsg.obj, new WebViewPopupLayoutCloseListener());
			mWebPopupLayout.setLayoutParams(flp);
			mContentView.addView(mWebPopupLayout);
			resultMsg.sendToTarget();
			return true;
		}
	}

	public UnityWebViewDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		// These go to super because this class overrides both setters as no-ops, which keeps the
		// dialog non-cancelable for all callers.
		super.setCancelable(false);
		super.setCanceledOnTouchOutside(false);
		// FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it, and
		// FLAG_LAYOUT_NO_LIMITS lets setLayoutRect place the window past the screen edges.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		mAlertDialogBuilder = new AlertDialog.Builder(context);
		mAlertDialogBuilder.setCancelable(false);
		// The dialog's content frame; the WebView, the progress bar and any popup are added to it
		// directly.
		mContentView = (FrameLayout)findViewById(android.R.id.content);
		mContentView.setBackgroundColor(Color.TRANSPARENT);
		mWebView = new WebView(context);
		mWebView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.TOP));
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// Both setup steps are overridable methods, so subclasses can install other clients or
		// settings.
		setWebViewClient();
		setWebSettings();
		
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, PROGRESS_BAR_HEIGHT, Gravity.TOP));
		mProgressBar.setMax(100);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setVisibility(View.GONE);
		
		// The FrameLayout draws later children on top, so the progress bar overlays the top of the
		// WebView, and popups added later cover both.
		mContentView.addView(mWebView);
		mContentView.addView(mProgressBar);
		
		mNeedShowAfterResume = false;
		mBackKeyListener = null;
		mWebViewClientListener = null;
	}
	
	protected void setWebViewClient() {
		mWebView.setWebViewClient(new UnityWebViewClient());
		mWebView.setWebChromeClient(new UnityWebChromeClient());
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void setWebSettings() {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Together with onCreateWindow, these let page script and target links open windows that
		// appear as the popup layout.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		// Pages are always fetched from the network instead of the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	/**
	 * Returns true only when a popup was removed; onBackPressed uses this to decide whether the
	 * back key was consumed.
	 */
	protected boolean closeWebPopupLayout() {
		if (mWebPopupLayout != null) {     
			mContentView.removeView(mWebPopupLayout);   
			mWebPopupLayout = null;
			return true;
		}
		return false;
	}
	
	protected void createAlertDialog(String message) {
		Resources r = getContext().getResources();
		AlertDialog ad = mAlertDialogBuilder.create();
		ad.setMessage(message);
		// A null listener means OK only closes the alert.
		ad.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
		ad.show();
	}
	
	protected void createRedirectDialog(String message, String url) {
		Resources r = getContext().getResources();
		AlertDialog ad = mAlertDialogBuilder.create();
		ad.setMessage(message);
		// OK loads the URL in the WebView; Cancel only closes the alert.
		ad.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(android.R.string.ok), new OverrideUrlLoadingDialogListener(url));
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		ad.show();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open popup first, and only when none exists does the listener hear about
		// it. Super is never called, so with no listener back does nothing.
		if (!closeWebPopupLayout() && mBackKeyListener != null) {
			mBackKeyListener.onBackKeyPressed();
		}
	}
	
	/**
	 * These do nothing so that callers can't make the dialog cancelable; the constructor sets the
	 * real values through super.
	 */
	@Override
	public void setCancelable(boolean flag) {}
	
	@Override
	public void setCanceledOnTouchOutside(boolean flag) {}
	
	@Override
	public void dismiss() {
		closeWebPopupLayout();
		// Loading a blank page before hiding replaces the current content, so it doesn't keep
		// running while the dialog is hidden.
		loadUrl("about:blank");
		super.dismiss();
	}
	
	public void setBackKeyListener(OnBackKeyPressListener listener) {
		mBackKeyListener = listener;
	}
	
	public void setWebViewClientListener(WebViewClientListener listener) {
		mWebViewClientListener = listener;
	}
	
	public void addJavaScriptInterface(String name) {
		// Null or empty names are ignored.
		if (name != null && name.length() > 0) {
			mWebView.addJavascriptInterface(new WebViewJavaScriptWrapper(name), name);
		}
	}
	
	public void removeJavaScriptInterface(String name) {
		// Removal runs only on API levels above GINGERBREAD_MR1; on earlier levels the bridge
		// stays in place.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (name != null && name.length() > 0) {
				mWebView.removeJavascriptInterface(name);
			}
		}
	}
	
	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
	
	public void loadContent(String html) {
		// The HTML string is read as UTF-8, with no base URL and the default MIME type.
		mWebView.loadDataWithBaseURL(null, html, null, "UTF-8", null);
	}
	
	/**
	 * Offsets are pixels from the top-left corner; the dim amount is set to 0 so nothing behind
	 * the window is darkened.
	 */
	public void setLayoutRect(int offsetX, int offsetY, int width, int height) {
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.x = offsetX;
		wlp.y = offsetY;
		wlp.width = width;
		wlp.height = height;
		wlp.gravity = Gravity.LEFT | Gravity.TOP;
		wlp.dimAmount = 0f;
		window.setAttributes(wlp);
	}
	
	public void onApplicationPause(boolean pause) {
		if (pause) {
			// super.dismiss hides the window without this class's dismiss, which would blank the
			// page and drop any popup, so the page survives until resume.
			mNeedShowAfterResume = isShowing();
			if (mNeedShowAfterResume) {
				super.dismiss();
			}
			try {
				// WebView's onPause and onResume are looked up by reflection, and any failure is
				// ignored.
				Method method = WebView.class.getMethod("onPause");
				method.invoke(mWebView);
			} catch (Exception e) {
			}
		} else {
			if (mNeedShowAfterResume) {
				show();
			}
			try {
				Method method = WebView.class.getMethod("onResume");
				method.invoke(mWebView);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Writes only when DEBUG is true, tagged with the platform's app_name string; with DEBUG false
	 * it does nothing.
	 */
	private static void Log(int type, String message) {
		if (DEBUG) {
			Resources resources = Resources.getSystem();
			Log.println(type, resources.getString(resources.getIdentifier("app_name", "string", "android")), message);
		}
	}
}
