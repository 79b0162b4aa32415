/*
 * Shows a web page in a layout over a Unity player and carries messages both ways between the page
 * and the game. Every constructor inflates a WebView and a progress bar and wires three helpers. A
 * chrome client drives the progress bar, and a view client turns alert, confirm and update URLs
 * into dialogs or Unity messages. A JavaScript bridge object lets the page queue strings.
 * updateWebView posts URL, margin and visibility changes to the view's thread, and
 * pollWebViewMessage drains the queued page messages one at a time.
 */
package com.zentefen.unity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zentefen.ToolBox.CodeUtility;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.concurrent.LinkedBlockingQueue;

public class ZenteFenUnityWebLayout extends RelativeLayout {
	/**
	 * Name the page uses to reach the bridge object, e.g. calling UnityInterface.pushMessage('hi')
	 * from JavaScript.
	 */
	private static final String JS_INTERFACE_NAME = "UnityInterface"; 
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private AlertDialog.Builder mAlertDialogBuilder;
	
	private ZenteFenUnityJSInterface mJSInterface;
	private ZenteFenUnityWebChromeClient mWebChromeClient;
	private ZenteFenUnityWebViewClient mWebViewClient;
	
	/**
	 * Set once the runnable has loaded a URL; after that a URL is only reloaded when loadRequest
	 * is true.
	 */
	private boolean mHasLoaded;
	private boolean mIsLaunchURLWithBrowser;
	/**
	 * Left, top, right and bottom margins last applied by UpdateWebViewRunnable, used to skip
	 * relayout when they are unchanged; setWebViewMargins and setWebViewFrames do not update it.
	 */
	private final int[] mMargins = {0, 0, 0, 0};
	
	public ZenteFenUnityWebLayout(Context context) {
		super(context);
		initialize();
	}
	public ZenteFenUnityWebLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	public ZenteFenUnityWebLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	
	private static void Log(String message) {
		android.util.Log.println(Log.DEBUG, "ZenteFenUnityWebLayout", message);
	}
	
	/**
	 * Runs from every constructor. JavaScript is enabled because the page's pushMessage calls
	 * depend on it. Dialogs built from the non-cancelable builder close only through their
	 * buttons.
	 */
	@SuppressWarnings("deprecation")
	private void initialize() {
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.zentefen_unity_web_layout, this);
		
		mWebView = (WebView)findViewById(R.id.zentefen_unity_web_layout_webview);
		mProgressBar = (ProgressBar)findViewById(R.id.zentefen_unity_web_layout_progressbar);
		mAlertDialogBuilder = new AlertDialog.Builder(getContext());
		mAlertDialogBuilder.setCancelable(false);
		
		WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		
		mJSInterface = new ZenteFenUnityJSInterface();
		mWebChromeClient = new ZenteFenUnityWebChromeClient();
		mWebViewClient = new ZenteFenUnityWebViewClient();
		
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.addJavascriptInterface(mJSInterface, JS_INTERFACE_NAME);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(mWebViewClient);
		CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
		
		// The layout stays hidden until an UpdateWebViewRunnable with visibility true, or
		// setIsVisible, shows it.
		setVisibility(View.GONE);
		mHasLoaded = false;
		mIsLaunchURLWithBrowser = false;
	}
	public void onDestroy() {
		mWebView.destroy();
	}
	
	public void loadURL(String url) {
		mWebView.clearView();
		mWebView.loadUrl(url);
	}
	public void loadContent(String content) {
		mWebView.clearView();
		mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}
	
	public void setIsLaunchURLWithBrowser(boolean launchWithBrowser) {
		mIsLaunchURLWithBrowser = launchWithBrowser;
	}
	public void setWebViewMargins(float left, float top, float right, float bottom) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
		params.setMargins((int)left, (int)top, (int)right, (int)bottom);
		mWebView.setLayoutParams(params);
	}
	/**
	 * x and y become the left and top margins while width and height replace the size; the right
	 * and bottom margins keep their old values.
	 */
	public void setWebViewFrames(int x, int y, int width, int height) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
		params.width = width;
		params.height = height;
		params.leftMargin = x;
		params.topMargin = y;
		mWebView.setLayoutParams(params);
	}
	
	public void setIsVisible(int visibility) {
		this.setVisibility(visibility);
		// View.VISIBLE is 0, so only a visible layout is enabled; INVISIBLE (4) or GONE (8)
		// disables it.
		this.setEnabled(visibility <= 0);
	}
	public void updateWebView(String lastRequestedUrl, boolean loadRequest, boolean visibility, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		// Posting runs the update on the thread that owns this view, so it can be called from
		// other threads; the arguments are captured in the runnable at the time of posting.
		post(new UpdateWebViewRunnable(lastRequestedUrl, loadRequest, visibility, leftMargin, topMargin, rightMargin, bottomMargin));
	}
	
	public String pollWebViewMessage() {
		// Returns null when the page has queued nothing; each call removes one message, in the
		// order pushed.
		return mJSInterface.mMessageQueue.poll();
	}
	
	private class UpdateWebViewRunnable implements Runnable {
		private String url;
		private boolean loadRequest;
		private boolean visibility;
		private int left, top, right, bottom;
		
		public UpdateWebViewRunnable(String lastRequestedUrl, boolean loadRequest, boolean visibility, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
			this.url = lastRequestedUrl;
			this.loadRequest = loadRequest;
			this.visibility = visibility;
			this.left = leftMargin;
			this.top = topMargin;
			this.right = rightMargin;
			this.bottom = bottomMargin;
		}
		
		@Override
		public void run() {
			// The first non-null URL always loads, and later ones load only when loadRequest is
			// true. For example, repeated calls with the same URL and loadRequest false load it
			// once.
			if (url != null && (this.loadRequest || !mHasLoaded)) {
				mWebView.clearView();
				mWebView.loadUrl(url);
				mHasLoaded = true;
			}
			// Comparing with the cached margins avoids a layout pass when the same values are sent
			// again.
			if(left != mMargins[0] || top != mMargins[1] || right != mMargins[2] || bottom != mMargins[3]) {
				mMargins[0] = left;
				mMargins[1] = top;
				mMargins[2] = right;
				mMargins[3] = bottom;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
				params.setMargins(left, top, right, bottom);
				mWebView.setLayoutParams(params);
			}
			// Acts only when the requested state differs from whether the layout is currently
			// VISIBLE; an INVISIBLE layout asked to hide stays INVISIBLE.
			if(visibility != (getVisibility() == View.VISIBLE)) {
				if(visibility) {
					setVisibility(View.VISIBLE);
					// Focus lets the WebView receive key and text input once it is shown.
					mWebView.requestFocus();
				} else {
					setVisibility(View.GONE);
				}
			}
		}
	}
	
	private class ZenteFenUnityWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int progress) {
			mProgressBar.setProgress(progress);
		}
	}
	private class ZenteFenUnityWebViewClient extends WebViewClient {
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			mProgressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
		
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		/**
		 * Returning true stops the WebView from loading the URL itself. Each prefix is searched
		 * for anywhere in the URL, not only at its start.
		 */
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			boolean handledURL = false;
			Resources r = getContext().getResources();
			
			if (url.indexOf("alert://,") >= 0) {
				String message = URLDecoder.decode(url.replace("alert://,", ""));
				AlertDialog ad = mAlertDialogBuilder.create();
				ad.setMessage(message);
				ad.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(android.R.string.ok), (Message)null);
				ad.show();
				handledURL = true;
			} else if (url.indexOf("confirm://,") >= 0) {
				final String[] splitString = url.split(",");
				if (splitString.length > 2) {
					String message = URLDecoder.decode(splitString[1]);
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setMessage(message);
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(android.R.string.cancel), (Message)null);
					ad.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							view.loadUrl(String.format("javascript:%s", splitString[2]));
						}
					});
					ad.show();
				}
				// Set even when fewer than three parts exist, so such a URL is consumed with no
				// dialog shown.
				handledURL = true;
			} else if (url.indexOf("update://,") >= 0) {
				// Hands the whole URL, prefix included, to the Unity GameObject "UI" through its
				// setWebViewEventURL method.
				UnityPlayer.UnitySendMessage("UI", "setWebViewEventURL", url);
				handledURL = true;
			}
			if (!handledURL) {	
				// With the browser flag on, any other URL is sent out as an ACTION_VIEW intent and
				// the WebView does not load it; otherwise the base class decides.
				if (mIsLaunchURLWithBrowser) {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(url)));
				}
				handledURL = mIsLaunchURLWithBrowser || super.shouldOverrideUrlLoading(view, url);
			}
			
			return handledURL;
		}
	}
	private class ZenteFenUnityJSInterface {
		/**
		 * Thread-safe queue shared between the JavaScript bridge thread, which pushes, and the
		 * thread that calls pollWebViewMessage; it is unbounded, so put does not wait for space.
		 */
		public LinkedBlockingQueue<String> mMessageQueue = new LinkedBlockingQueue<String>();

		/**
		 * Only methods with this annotation can be called from the page's JavaScript.
		 */
		@JavascriptInterface
		public void pushMessage(String message) {
			try {
				this.mMessageQueue.put(message);
				Log(String.format("push message : %s", message));
			} catch (InterruptedException e) {
				Log(String.format("push message fail : %s ", message));
			}
		}
	}
}
