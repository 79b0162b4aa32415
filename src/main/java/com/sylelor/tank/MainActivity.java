package com.sylelor.tank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // 預先載入android.os.AsyncTask
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	Bundle mBundle = new Bundle();
    	
    	Intent intent = new Intent(this, UnityMainActivity.class);
    	if (ItemAlarmReceiver.ITEM_NOTIFICATION_CLICK_ACTION.equals(getIntent().getAction())) {
        	mBundle = getIntent().getExtras();

        	intent.setAction(ItemAlarmReceiver.ITEM_NOTIFICATION_CLICK_ACTION);
        	intent.putExtras(mBundle);
		}
    	startActivity(intent);
        finish();
    }
}
