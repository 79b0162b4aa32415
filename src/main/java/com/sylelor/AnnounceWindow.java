/*
 * Shows a full-screen popup that pages through announcements given as a JSON array. setupAnnounce
 * parses the entries, drops timed ones already shown, records each kept entry in the game's shared
 * preferences, and hands the list to the pager adapter. The adapter builds one
 * AnnounceContentLayout per page, a WebView under a small date label, and keeps the popup's title
 * in step with the current page. show resets to the first page, and the close button dismisses the
 * window.
 */
package com.sylelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sylelor.tankhit.android.R;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.unity.GameInstance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AnnounceWindow extends PopupWindow implements View.OnClickListener {
    
    private View mContentView;
    private AnnounceAdapter mAdapter;
    private ViewPager mViewPager;
    private TextView mTitleTextView;
    private ImageButton mCloseButton;
    
    public AnnounceWindow(Context context) {
        super(context);
        
        mContentView = View.inflate(context, R.layout.announce_window_layout, null);
        mTitleTextView = (TextView) mContentView.findViewById(R.id.announce_title_textview);
        mCloseButton = (ImageButton) mContentView.findViewById(R.id.announce_close_button);
        mViewPager = (ViewPager) mContentView.findViewById(R.id.announce_content_viewpager);
        // Starts with no list; getCount treats null as zero pages until setupAnnounce supplies
        // one.
        mAdapter = new AnnounceAdapter(null);
        
        setContentView(mContentView);
        
        mCloseButton.setOnClickListener(this);
        mViewPager.setAdapter(mAdapter);
        
        setAnimationStyle(R.style.zentefen_popupwindow_anim_style);
        setBackgroundDrawable(null);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        // Not focusable, so the popup does not take key input away from the window beneath it.
        setFocusable(false);
    }
    
    
    /* Public Methods */
    
    public int setupAnnounce(String jsonString) {
        // Returned size counts only the entries actually kept, so a caller can skip show when it
        // is zero.
        List<AnnounceParam> list = new ArrayList<AnnounceParam>();
        
        try {
            // If the whole string fails to parse, the adapter keeps its old list and the method
            // returns 0.
            JSONArray array = new JSONArray(jsonString);
            SharedPreferences sp = GameInstance.getSharedInstance().getSharedPreferences();
            int count = 0;
            
            for (int i = 0; i < array.length(); i++) {
                try {
                    // A malformed entry throws here and only that entry is skipped; the rest still
                    // load.
                    AnnounceParam param = new AnnounceParam(array.getJSONArray(i));
                    
                    // Timed announcements are shown only once
                    if (param.time > 0) {
                        count = sp.getInt(param.id, 0);
                        
                        if (count > 0)
                            continue;
                    }
                    
                    // The stored counter is keyed by the announcement id, so two entries sharing
                    // an id share one counter.
                    sp.edit().putInt(param.id, count + 1).commit();
                    
                    list.add(param);
                } catch (JSONException e) {}
            }
            
            mAdapter.setList(list);
            // Combined with getItemPosition returning POSITION_NONE, this rebuilds every page from
            // the new list.
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {}
        
        return list.size();
    }
    
    public void show(View parent) {
        // Without smooth scrolling the pager jumps straight back to the first page on each
        // showing.
        mViewPager.setCurrentItem(0, false);
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
    
    /* End Public Methods */
    
    
    /* OnClickListener */

    @Override
    public void onClick(View v) {
        dismiss();
    }
    
    /* End of OnClickListener */
    
    
    /* Used for loading announce strings */
    
    private static class AnnounceParam {
        public long time;
        public String title;
        public String content;
        public String id;
        
        /**
         * Expects a four-element array in the order time, title, content, id; a missing or
         * mistyped element throws JSONException.
         */
        public AnnounceParam(JSONArray param) throws JSONException {
            time = param.getLong(0);
            title = param.getString(1);
            content = param.getString(2);
            id = param.getString(3);
        }
    }
    
    /* A wrapped layout we can use to place in each page. */
    
    private static class AnnounceContentLayout extends FrameLayout {
        
        private WebView mWebView;
        private TextView mTimeTextView;
        private String mAnnounceId;
        
        /* Constructors */
        
        public AnnounceContentLayout(Context context) {
            super(context);
            
            initialize(context);
        }
        
        public AnnounceContentLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            
            initialize(context);
        }
        
        public AnnounceContentLayout(Context context, AttributeSet attrs, int style) {
            super(context, attrs, style);
            
            initialize(context);
        }
        
        /* End of Constructors */
        
        
        /* Internal Methods */
        
        private void initialize(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // 14 dp in pixels for this screen; at a density of 2.0 that is 28 px, used both as the
            // label height and as the WebView's top margin so the two do not overlap.
            int height_14 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                dm);
            FrameLayout.LayoutParams timeTextViewParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, height_14);
            
            timeTextViewParam.gravity = Gravity.TOP | Gravity.RIGHT;
            
            FrameLayout.LayoutParams webViewParam = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            
            webViewParam.gravity = Gravity.BOTTOM;
            webViewParam.topMargin = height_14;
            
            mTimeTextView = new TextView(context);
            mTimeTextView.setTypeface(mTimeTextView.getTypeface(), Typeface.BOLD);
            mTimeTextView.setTextColor(Color.WHITE);
            mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            
            mWebView = new WebView(context);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            
			// Hardware layer turned off for this WebView through the project's helper.
			CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
            
            addView(mWebView, webViewParam);
            // Added after the WebView so the label draws on top of it.
            addView(mTimeTextView, timeTextViewParam);
        }
        
        /* End of Internal Methods */
        
        
        /* Public Methods */
        
        public void setTime(long time) {
            // A negative time hides the label and removes the margin so the WebView fills the
            // page.
            if (time < 0) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView
                    .getLayoutParams();
                params.topMargin = 0;
                
                mWebView.setLayoutParams(params);
                mTimeTextView.setVisibility(View.GONE);
            } else {
                mTimeTextView.setVisibility(View.VISIBLE);
                // time is in seconds and is multiplied by 1000 to get the milliseconds Date
                // expects; zero or any positive value is shown.
                mTimeTextView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.getDefault()).format(new Date(time * 1000)));
            }
        }
        
        public void setWebViewContent(String text) {
            mWebView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        }
        
        public void setWebViewURL(String url) {
            mWebView.loadUrl(url);
        }
        
        public void setAnnounceID(String id) {
            mAnnounceId = id;
        }
        
        public boolean compareAnnounceWithID(String id) {
            // Throws if called before setAnnounceID, since mAnnounceId starts null.
            return mAnnounceId.equals(id);
        }
        
        /* End of Public Methods */
    }
    
    /* ViewPager Adapter for loading the announce text */

    private class AnnounceAdapter extends PagerAdapter {

        private List<AnnounceParam> list;
        
        public AnnounceAdapter(List<AnnounceParam> l) {
            setList(l);
        }
        
        public void setList(List<AnnounceParam> l) {
            list = l;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // Tells the pager no old page can be reused, so every data change destroys and
            // recreates all pages.
            return POSITION_NONE;
        }
        
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            if (object != null) {
                // The key object returned by instantiateItem is the AnnounceParam, so the title
                // follows whichever page becomes primary.
                mTitleTextView.setText(((AnnounceParam) object).title);
            }
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AnnounceParam param = list.get(position);
            Context con = mContentView.getContext();
            AnnounceContentLayout layout = new AnnounceContentLayout(con);
            
            layout.setAnnounceID(param.id);
            layout.setTime(param.time);
            // The page position becomes the view id, which destroyItem uses to find the layout
            // again.
            layout.setId(position);
            
            // Any content starting with "http" is loaded as a URL; anything else is rendered as
            // inline HTML.
            if (param.content.startsWith("http")) {
                layout.setWebViewURL(param.content);
            } else {
                layout.setWebViewContent(param.content);
            }
            
            // Pages are found by id, so the child index does not matter
            container.addView(layout);
            
            // The param itself is the page key; isViewFromObject matches it to its layout by
            // announcement id.
            return param;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            AnnounceContentLayout layout =
                (AnnounceContentLayout) container.findViewById(position);
            
            container.removeView(layout);
            
            // The WebView is destroyed only after its layout is out of the container, freeing it
            // once the page leaves the pager.
            layout.mWebView.removeAllViews();
            layout.mWebView.destroy();
        }
        
        @Override
        public int getCount() {
            return (list == null ? 0 : list.size());
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((AnnounceContentLayout) view).compareAnnounceWithID(
                ((AnnounceParam) object).id);
        }
    }
}
