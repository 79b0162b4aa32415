/*
 * Builds a white full-size frame holding a WebView, with a wrap-sized close button pinned to the
 * top right. setWebViewTransport hands that WebView to the transport a new-window request
 * supplies, and wires the caller's close handler to the button.
 */
package com.sylelor.unity.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.sylelor.tankhit.android.R;

/**
 * Holds a page's new window: its own WebView, and a close button over the top right corner.
 */
public class WebViewPopupLayout extends FrameLayout {
	private WebView mWebView;
	private Button mCloseButton;

	public WebViewPopupLayout(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);
		mWebView = new WebView(context);
		// A plain WebViewClient keeps followed links loading inside this WebView.
		mWebView.setWebViewClient(new WebViewClient());
		mCloseButton = new Button(context);
		mCloseButton.setText(R.string.app_close);
		addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public void setWebViewTransport(WebViewTransport transport, View.OnClickListener closeListener) {
		// The caller still has to send the transport's message afterwards for the new window to
		// load here.
		transport.setWebView(mWebView);
		mCloseButton.setOnClickListener(closeListener);
	}
}
