/*
 * Acts as an entry activity that, once attached to its window, starts UnityMainActivity and
 * finishes. A launch from an item notification tap passes its action and extras across, so the
 * Unity side can see them.
 */
package com.sylelor.tank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // 預先載入android.os.AsyncTask
        try {
            // Loads AsyncTask on the main thread before super.onCreate, ignoring any failure.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	Intent intent = new Intent(this, UnityMainActivity.class);
    	if (ItemAlarmReceiver.ITEM_NOTIFICATION_CLICK_ACTION.equals(getIntent().getAction())) {
        	intent.setAction(ItemAlarmReceiver.ITEM_NOTIFICATION_CLICK_ACTION);
        	intent.putExtras(getIntent().getExtras());
		}
    	startActivity(intent);
        finish();
    }
}
