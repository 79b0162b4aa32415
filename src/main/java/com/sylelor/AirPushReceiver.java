/*
 * Handles a broadcast that carries a "referrer" extra and, when it holds a guid field, posts that
 * guid to a remote tracking endpoint. onReceive decodes and scans the referrer, sendData checks
 * the guid and the network, and AirPushSendRunnable does the HTTP POST on a new thread so the
 * receiver returns at once. Every failure, from a missing extra to a network error, is swallowed
 * without retry.
 */
package com.sylelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class AirPushReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			// A missing extra makes decode throw, and the outer catch turns that into a no-op.
			String referrerString = URLDecoder.decode(intent.getStringExtra("referrer"),
				"UTF-8");
			
			String[] referrerArray = referrerString.split("&");
			
			// Key needs at least one non-space character and the value may be empty; the key group
			// is greedy, so "a=b=c" gives key "a=b" and value "c".
			Pattern pattern = Pattern.compile("([\\S]+)=([\\S]*)");
			
			for (String referrerValue : referrerArray) {
				Matcher matcher = pattern.matcher(referrerValue);
				
				// Only the first "guid" pair is used; the break stops further matches being sent.
				if (matcher.matches() && matcher.group(1).equals("guid")) {
					String guid = matcher.group(2);
					
					sendData(context, guid);
					
					break;
				}
			}
			
		} catch (Exception e) {
			
		}
	}
	
	private static boolean isConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.
				CONNECTIVITY_SERVICE);
			
			// When there is no active network, the chained call throws inside the try and the
			// method reports false.
			return (cm != null && cm.getActiveNetworkInfo().isConnected());
			
		} catch (Exception e) {
			return false;
		}
	}
	
	private static void sendData(Context context, String guid) {
		// An empty value such as "guid=" is dropped here, as is any guid while offline.
		if (guid != null && guid.length() != 0 && isConnected(context)) {
			Thread t = new Thread(new AirPushSendRunnable(guid));
			t.start();
		}
	}
	
	/**
	 * Each instance carries its own form fields, so concurrent sends share no state.
	 */
	private static class AirPushSendRunnable implements Runnable {
		private List<NameValuePair> mList = new ArrayList<NameValuePair>();
		
		public AirPushSendRunnable(String guid) {
			mList.add(new BasicNameValuePair("guid", guid));
			mList.add(new BasicNameValuePair("sdkVersion", "1.1"));
		}
		
		@Override
		public void run() {
			HttpClient client =  new DefaultHttpClient();
			try	{
				
				HttpPost post = new HttpPost("https://api.airpush.com/track/");
				
				// The params object is attached before the timeouts are written into it; because
				// the request holds that same object, the 15 s connect and 10 s read limits still
				// take effect.
				BasicHttpParams httpParams = new BasicHttpParams();
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mList);
				
				post.setEntity(entity);
				post.setParams(httpParams);
				
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				HttpConnectionParams.setSoTimeout(httpParams, 10000);
				
				HttpResponse response = client.execute(post);
				
				String responseBody = null;
				
				int responseCode = 0;
				
				if (response != null) {
					responseCode = response.getStatusLine().getStatusCode();
				}
				
				// responseCode stays 0 when there is no response, so only a 200 reaches the body
				// read.
				if (responseCode == HttpStatus.SC_OK) {
					responseBody =  EntityUtils.toString(response.getEntity());
					
					Log.d("AirPushReceiver", "response: " + responseBody);
				}
				
			} catch (Exception e) {
				
			} finally {
				// Runs even when execute throws, so each thread releases its own client's
				// connections.
				client.getConnectionManager().shutdown();
			}
		}
	}
}
