/*
 * Shows a full-screen image banner in a popup after loading the image over the network.
 * setupBanner stores the click data and starts a background download; the bitmap is passed back to
 * the UI thread through a Handler, and an optional listener hears when it is shown. Tapping the
 * image or the close button dismisses the window, and the dismiss callback reports whether the
 * image was tapped along with the stored click data.
 */
package com.sylelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sylelor.tankhit.android.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BigBannerWindow extends PopupWindow implements View.OnClickListener {
    
    private final static boolean DEBUG_ENABLED = false;
    
    /* Interfaces */
    
    public interface OnDismissListener {
        
        /**
         * clicked is true only when the image itself was tapped to dismiss.
         */
        void onDismiss(boolean clicked, String serial, int clickType, String clickUrl);
    }
    
    public interface OnImageLoadedListener {
        
        void onImageLoaded();
    }
    
    /* End of Interfaces */
    
    
    /* Private Variables */
    
    private ImageView mImageView;
    private ImageButton mCloseButton;
    private Handler mHandler;
    private OnDismissListener mDismissListener;
    private OnImageLoadedListener mImageLoadedListener;
    private String mSerial;
    private String mClickUrl;
    private int mClickType;
    private boolean mClicked;
    
    /* End of Private Variables */
    
    
    public BigBannerWindow(Context context) {
        super(context);
        
        View contentView = View.inflate(context, R.layout.bigbanner_window_layout,
            null);
        
        setContentView(contentView);
        
        mImageView = (ImageView) contentView.findViewById(R.id.bigbanner_imageview);
        mCloseButton = (ImageButton) contentView.findViewById(R.id.bigbanner_close_button);
        
        mImageView.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);
        
        setAnimationStyle(R.style.zentefen_popupwindow_anim_style);
        setBackgroundDrawable(null);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        setFocusable(true);
        
        // Registered through super because this class overrides the platform setter to do nothing;
        // this one listener forwards to the custom interface.
        super.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            @Override
            public void onDismiss() {
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(mClicked, mSerial, mClickType, mClickUrl);
                }
            }
        });
        
        mClicked = false;
        // Bound to the thread that builds the window, which is where SetImageRunnable later runs.
        mHandler = new Handler();
    }
    
    /* Internal Methods */
    
    private static void Log(int priority, String msg) {
        if (DEBUG_ENABLED)
            Log.println(priority, "GSBigBannerWindow", msg);
    }
    
    /* End of Internal Methods */
    
    
    /* Public Methods */
    
    public void setupBanner(Object imageUrl, Object serial, Object clickUrl, Object clickType) {
        mSerial = (String) serial;
        mClickUrl = (String) clickUrl;
        // A non-numeric clickType throws NumberFormatException out of this method before any
        // download starts.
        mClickType = Integer.parseInt((String) clickType);
        
        try {
            Thread t = new Thread(new FetchBannerRunnable((String) imageUrl));
            
            t.start();
        } catch (MalformedURLException e) {}
    }
    
    public void show(View parent) {
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
    
    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {}
    
    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }
    
    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        mImageLoadedListener = listener;
    }
    
    /* End of Public Methods */
    
    
    /* OnClickListener */

    @Override
    public void onClick(View v) {
        // Set on every click, so the close button clears any earlier image tap before dismissing.
        mClicked = (v == mImageView);
        
        dismiss();
    }
    
    /* End of OnClickListener */
    
    
    /* FetchBannerRunnable runs on async to fetch bitmap and pass to UI Thread. */
    
    private class FetchBannerRunnable implements Runnable {
        private URL mUrl;
        
        public FetchBannerRunnable(String url) throws MalformedURLException {
            mUrl = new URL(url);
        }
        
        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection)mUrl.openConnection();
                
                connection.setDoInput(true);
                connection.connect();
                
                InputStream input = connection.getInputStream();
                byte[] buf = new byte[16384];
                // The whole response is buffered in memory before decoding; 512 KB is only the
                // starting capacity and grows as needed.
                ByteArrayOutputStream output = new ByteArrayOutputStream(512 * 1024);
                
                while (true) {
                    int bytesRead = input.read(buf);
                    
                    if (bytesRead < 0)
                        break;
                    
                    output.write(buf, 0, bytesRead);
                }
                
                byte[] dataBytes = output.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                
                // The first pass reads only the dimensions, so tiny or undecodable data is
                // rejected before a full bitmap is allocated.
                options.inJustDecodeBounds = true;
                
                BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, options);
                // Both sides must exceed 10 px; an undecodable body leaves the out sizes unset and
                // fails this check.
                if (options.outWidth > 10 && options.outHeight > 10) {
                    
                    Bitmap bitmap = BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length);
                    
                    if (bitmap != null) {
                        // Goto UI-Thread
                        mHandler.post(new SetImageRunnable(bitmap));
                    }
                }
            } catch (Exception e) {
                BigBannerWindow.Log(Log.ERROR, e.getLocalizedMessage());
            } finally {
                // Closes the connection whether or not the download succeeded.
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
    
    /* end of FetchBannerRunnable */
    
    
    /* Used to set up bitmap in UI Thread. */
    
    private class SetImageRunnable implements Runnable {
        private Bitmap mBitmap;
        
        public SetImageRunnable(Bitmap bitmap) {
            mBitmap = bitmap;
        }
        
        @Override
        public void run() {
        	// Runs through mHandler, so the view is touched only on the handler's thread.
        	mImageView.setImageBitmap(mBitmap);
        	
        	if (mImageLoadedListener != null) {
        	    mImageLoadedListener.onImageLoaded();
            }
        }
    }
    
    /* end of SetImageRunnable */
}
