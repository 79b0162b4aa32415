/*
 * Forwards every broadcast this receiver gets to other receivers named in its own manifest
 * meta-data. Each meta-data key starting with "forward." holds a class name, which is created by
 * reflection through its no-argument constructor and given the same context and intent.
 */
package com.sylelor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

public class ReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try {
	        ComponentName comp = new ComponentName(context, getClass());
	        // GET_META_DATA is needed here, because without it ai.metaData stays null and nothing
	        // is forwarded.
	        ActivityInfo ai = context.getPackageManager().getReceiverInfo(comp, PackageManager.GET_META_DATA);
	        Bundle extras = ai.metaData;
	        if (extras != null) {
	            Set<String> keys = extras.keySet();
	            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
	                String key = iter.next();
	                if (key.startsWith("forward.")) {
	                    String className = extras.getString(key);
	                    // A missing class, a class that is not a BroadcastReceiver, or one that
	                    // throws is ignored, and the loop goes on to the next key.
	                    try {
	                        ((BroadcastReceiver)(Class.forName(className).newInstance())).onReceive(context, intent);
	                    } catch (Exception e) {}
	                }
	            }
	        }
	    } catch (PackageManager.NameNotFoundException nnfe) {}
	}
}
