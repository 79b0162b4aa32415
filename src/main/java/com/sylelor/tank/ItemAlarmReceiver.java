/*
 * Posts a custom notification when an item alarm fires, unless the app's task is already in front.
 * It scans the running tasks for the first one whose base activity belongs to this package. That
 * task counts as foreground only at index 0, and its top activity is remembered so that tapping
 * the notification reopens it. The notification text, background and button come from string
 * extras. The tap intent carries ITEM_NOTIFICATION_CLICK_ACTION and every extra, for MainActivity
 * to forward. After posting, it reports "shown" (act 1) to the server on a background thread.
 */
package com.sylelor.tank;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.sylelor.tankhit.android.R;
import com.zentefen.ToolBox.GameRandom;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ItemAlarmReceiver extends BroadcastReceiver {

	public static final String ITEM_ALARM_ACTION = "com.sylelor.tank.ITEM_ALARM_ACTION";
	/**
	 * Set on the notification tap intent; MainActivity checks for it before passing the extras on
	 * to UnityMainActivity.
	 */
	public static final String ITEM_NOTIFICATION_CLICK_ACTION = "com.sylelor.tank.ITEM_NOTIFICATION_CLICK_ACTION";

	@Override
	public void onReceive(Context context, Intent intent) {

		String package_name = context.getPackageName();
		boolean is_app_ontop = false;
		String top_classname = null;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// The list is ordered most recently active first, so index 0 is the foreground task.
			// Any exception leaves is_app_ontop false and top_classname null, which still posts
			// the notification using the launch intent.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
			if (tasks != null) {
				for (int i = 0; i < tasks.size(); i++) {
					ActivityManager.RunningTaskInfo info = tasks.get(i);

					// The first matching task wins. For example, a match at index 2 means the app
					// is not on top, but its top activity is still recorded for the tap.
					if (info.baseActivity.getPackageName().equals(package_name)) {
						if (i == 0) {
							is_app_ontop = true;
						} else {
							is_app_ontop = false;
						}
						top_classname = info.topActivity.getClassName();
						break;
					}
				}
			}
		} catch (Exception e) {

		}

		if (!is_app_ontop) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			ApplicationInfo ai = context.getApplicationInfo();

			NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

			Bundle bundle = intent.getExtras();

			// 取notification的type、owner、id、msg
			String notification_type = bundle.getString("notification_type");
			String notification_owner = bundle.getString("notification_owner");
			String notification_id = bundle.getString("notification_id");
			String notification_msg = bundle.getString("notification_msg");
			String notification_title = bundle.getString("notification_title");

			Intent notification_intent;
			// When no task of this package was found, the launcher intent is used; otherwise the
			// recorded top activity class is reopened.
			if (top_classname == null) {
				notification_intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
				notification_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			} else {
				notification_intent = new Intent();
				notification_intent.setClassName(package_name, top_classname);
				notification_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}

			// The action plus the copied extras are what let MainActivity recognize a tap on this
			// notification.
			notification_intent.setAction(ITEM_NOTIFICATION_CLICK_ACTION);
			notification_intent.putExtras(bundle);

			nb.setSmallIcon(ai.icon);
			nb.setWhen(System.currentTimeMillis());
			nb.setAutoCancel(true);
			// The request code comes from the id's hashCode, so each id gets its own
			// PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one for the same id, so the
			// newest extras are delivered.
			nb.setContentIntent(PendingIntent.getActivity(context, notification_id.hashCode(), notification_intent, PendingIntent.FLAG_CANCEL_CURRENT));

			// layout出一個customize的remoteview當content
			RemoteViews remoteview = new RemoteViews(package_name, R.layout.custom_notification);

			// 設定各標題
			remoteview.setTextViewText(R.id.notification_title, notification_title);
			remoteview.setTextViewText(R.id.notification_contextText, notification_msg);
			remoteview.setBitmap(R.id.notification_icon, "setImageBitmap",BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
			
			// "0" gives a plain light background color, any other value shows the background
			// image, and an absent extra also falls back to the light color.
			if (bundle.getString("notification_spBackground") != null) {
				String isBg = bundle.getString("notification_spBackground");
				if (isBg.equals("0")) {
					remoteview.setInt(R.id.notification_background, "setBackgroundColor", context.getResources().getColor(android.R.color.background_light));
				} else {
					remoteview.setBitmap(R.id.notification_background, "setImageBitmap", BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_background));
				}
			} else {
				remoteview.setInt(R.id.notification_background, "setBackgroundColor", context.getResources().getColor(android.R.color.background_light));
			}

			// The button is shown only when this extra is present and not "0"; its text and black
			// color are applied only if a button text is supplied.
			if (bundle.getString("notification_haveBtn") != null) {
				String haveBtn = bundle.getString("notification_haveBtn");
				if (haveBtn.equals("0")) {
					remoteview.setViewVisibility(R.id.notification_button, View.INVISIBLE);
				} else {
					remoteview.setInt(R.id.notification_button, "setBackgroundResource", R.drawable.notification_button);
					if (bundle.getString("notification_btnText") != null) {
						remoteview.setTextViewText(R.id.notification_button, bundle.getString("notification_btnText"));
						remoteview.setTextColor(R.id.notification_button, android.graphics.Color.BLACK);
					}
				}
			} else {
				remoteview.setViewVisibility(R.id.notification_button, View.INVISIBLE);
			}

			// 將remoteview設給builder
			nb.setContent(remoteview);

			// tag是字串 id是數字，由於我們的id是字串而系統的id是數字，所以只好把id取兩次。
			nm.cancel(notification_id, notification_id.hashCode());
			// Tag and numeric id both come from the same string, so a repeated id replaces its
			// earlier notification instead of stacking.
			nm.notify(notification_id, notification_id.hashCode(), nb.build());

			// 回傳server說show
			SendItemHttpRequest(1, notification_owner, notification_id);
		}
	}

	/**
	 * Starts a new thread on every call and returns at once; the caller never learns whether the
	 * report succeeded.
	 */
	public static void SendItemHttpRequest(int act_type, String account, String id) {
		new Thread(new ItemNotificationResponseRunnable(act_type, account, id)).start();
	}

	private static class ItemNotificationResponseRunnable implements Runnable {
		/**
		 * The placeholders are filled in order: act type, account, id and a random number.
		 */
		private static final String RESPONSE_URL[] = { 
			"http://www.studio.example/tank/push.php?act=%d&userid=%s&id=%s&rand=%d" };
		private int mActType;
		private String mAccount;
		private String mId;

		public ItemNotificationResponseRunnable(int act, String account, String id) {
			mActType = act;
			mAccount = account;
			mId = id;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				// Each request gets a random rand value from GameRandom.getIntRandomZeroTo(10000),
				// so repeated reports with the same data still produce different URLs.
				URL url = new URL(String.format(RESPONSE_URL[0], mActType, mAccount, mId, GameRandom.getIntRandomZeroTo(10000)));
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setUseCaches(false);
				conn.setRequestMethod("GET");
				// getResponseCode sends the GET and waits for the status, but the body is never
				// read. Exceptions are swallowed, and finally always disconnects.
				conn.getResponseCode();

			} catch (Exception e) {
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
	}
}
