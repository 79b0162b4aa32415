/*
 * Hosts the Unity player with the web layout stacked over it, and serves as GameInstance's Handler
 * callback. Each message code the scripts post becomes a view change, an Activity start, an alarm,
 * or a reply through UnitySendMessage. onCreate must initialize GameInstance and register this
 * callback before the first intent is handled; later intents go through the same onIntent path.
 * Each onStart and onStop reports a session start or end to GSFunnel with the device UUID.
 */
package com.sylelor.tank;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.sylelor.AnnounceWindow;
import com.sylelor.BigBannerWindow;
import com.sylelor.GSFunnel;
import com.sylelor.GSGooglePlayGame;
import com.sylelor.purchase.v3.GSFortumo;
import com.unity3d.player.UnityPlayer;
import com.zentefen.GameCenter.GameCenterActivity;
import com.zentefen.unity.CustomTagLog;
import com.zentefen.unity.GameInstance;
import com.zentefen.unity.ZenteFenUnityWebLayout;

/**
 * The game's Activity: the Unity player with the web layout over it, and the route of the
 * messages that the Unity scripts post through GameInstance.postMessage.
 */
public class UnityMainActivity extends Activity implements Handler.Callback {

	/**
	 * The order matters. The alarm message's string array is copied into these keys by index, so
	 * alarm[2] is the notification id, which also keys the PendingIntent.
	 */
	private static final String[] ITEM_ALARM_EXTRAS = { "notification_type", "notification_owner",
		"notification_id", "notification_msg", "notification_title", "notification_spBackground",
		"notification_haveBtn", "notification_btnText" };

	private UnityPlayer mUnityPlayer;
	private ZenteFenUnityWebLayout mWebLayout;
	private BigBannerWindow mBigBannerWindow;
	private AnnounceWindow mAnnounceWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mWebLayout = new ZenteFenUnityWebLayout(this);
		addContentView(mWebLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// initialize runs before the callback is registered and before onIntent, which hands the
		// launch intent to initialize2.
		GameInstance.getSharedInstance().initialize(this);
		GameInstance.getSharedInstance().setHandlerCallback(this);

		mBigBannerWindow = newBigBannerWindow();
		mAnnounceWindow = new AnnounceWindow(this);

		onIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent returning the newest intent.
		setIntent(intent);
		onIntent(intent);
	}

	private void onIntent(Intent intent) {
		GameInstance.getSharedInstance().initialize2(intent);
		// A click on an item notification opens this Activity with this action. The notification's
		// owner and id are then sent with request type 2.
		if (ItemAlarmReceiver.ITEM_NOTIFICATION_CLICK_ACTION.equals(intent.getAction())) {
			ItemAlarmReceiver.SendItemHttpRequest(2, intent.getStringExtra("notification_owner"), intent.getStringExtra("notification_id"));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GSFunnel.onStartSession(this, GameInstance.getSharedInstance().getDeviceUUID());
	}

	@Override
	protected void onStop() {
		super.onStop();
		GSFunnel.onEndSession(this, GameInstance.getSharedInstance().getDeviceUUID());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GSGooglePlayGame.onActivityResult(requestCode, resultCode, data);
		GSFortumo.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		mWebLayout.onDestroy();
		super.onDestroy();
	}

	/** The web layout that the scripts drive with updateWebView and pollWebViewMessage. */
	public ZenteFenUnityWebLayout getWebLayout() {
		return mWebLayout;
	}

	/** A window for one banner: each banner set up gets its own. */
	private BigBannerWindow newBigBannerWindow() {
		BigBannerWindow window = new BigBannerWindow(this);
		window.setOnImageLoadedListener(new BigBannerWindow.OnImageLoadedListener() {
			@Override
			public void onImageLoaded() {
				UnityPlayer.UnitySendMessage(GameInstance.UNITY_MAIN_OBJECT_NAME, "onBigBannerLoaded", "");
			}
		});
		window.setOnDismissListener(new BigBannerWindow.OnDismissListener() {
			@Override
			public void onDismiss(boolean clicked, String serial, int clickType, String clickUrl) {
				UnityPlayer.UnitySendMessage(GameInstance.UNITY_MAIN_OBJECT_NAME, "onBigBannerDismissed",
					String.format("%d,%s,%d,%s", clicked ? 1 : 0, serial, clickType, clickUrl));
			}
		});
		return window;
	}

	/**
	 * The request code is id.hashCode(), so setting and cancelling with the same id reach the same
	 * PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an alarm already set for that id.
	 * Ids with equal hash codes share one alarm.
	 */
	private PendingIntent getItemAlarmIntent(String id, Intent intent) {
		intent.setClass(this, ItemAlarmReceiver.class).setAction(ItemAlarmReceiver.ITEM_ALARM_ACTION);
		return PendingIntent.getBroadcast(this, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returns true for every code handled here and false otherwise, which leaves other
		// messages to the Handler's own handleMessage.
		switch (msg.what) {
		case GameInstance.UNITY_MESSAGE_WEBVIEW_REFRESH:
			mWebLayout.loadURL((String) msg.obj);
			break;
		case GameInstance.UNITY_MESSAGE_WEBVIEW_SET_VISIBILITY:
			mWebLayout.setIsVisible(msg.arg1);
			break;
		case GameInstance.UNITY_MESSAGE_WEBVIEW_SET_MARGINS:
		{
			// Four values are read in order, so the array must hold at least four.
			float[] margins = (float[]) msg.obj;
			mWebLayout.setWebViewMargins(margins[0], margins[1], margins[2], margins[3]);
		}
		break;
		case GameInstance.UNITY_MESSAGE_WEBVIEW_SET_FRAMES:
		{
			int[] frames = (int[]) msg.obj;
			mWebLayout.setWebViewFrames(frames[0], frames[1], frames[2], frames[3]);
		}
		break;
		case GameInstance.UNITY_MESSAGE_CUSTOM_DEBUG_LOG:
		{
			String[] log = (String[]) msg.obj;
			// arg1 indexes LogLevel.values(), so it must lie within that enum's range; arg2 passes
			// through unchanged.
			CustomTagLog.Show(log[0], log[1], CustomTagLog.LogLevel.values()[msg.arg1], msg.arg2);
		}
		break;
		case GameInstance.UNITY_MESSAGE_GAME_SHOW_SERVICE:
		{
			String[] service = (String[]) msg.obj;
			Intent intent = new Intent(this, ServiceActivity.class);
			intent.putExtra(ServiceActivity.SERVICE_SESSION_EXTRA, service[0]);
			intent.putExtra(ServiceActivity.SERVICE_DOMAIN_EXTRA, service[1]);
			startActivity(intent);
		}
		break;
		case GameInstance.UNITY_MESSAGE_GAME_SETUP_BIGBANNER:
		{
			Object[] banner = (Object[]) msg.obj;
			// Each setup builds a fresh window, so a later show uses only the last setup's banner
			// and listeners.
			mBigBannerWindow = newBigBannerWindow();
			mBigBannerWindow.setupBanner(banner[0], banner[1], banner[2], banner[3]);
		}
		break;
		case GameInstance.UNITY_MESSAGE_GAME_SHOW_BIGBANNER:
			mBigBannerWindow.show(mUnityPlayer);
			break;
		case GameInstance.UNITY_MESSAGE_GAME_SETUP_ANNOUNCE:
			// The count setupAnnounce returns becomes the onAnnounceSetup argument. For example,
			// three usable entries give 3 and unparsable JSON gives 0.
			UnityPlayer.UnitySendMessage(GameInstance.UNITY_MAIN_OBJECT_NAME, "onAnnounceSetup",
				Integer.toString(mAnnounceWindow.setupAnnounce((String) msg.obj)));
			break;
		case GameInstance.UNITY_MESSAGE_GAME_SHOW_ANNOUNCE:
			mAnnounceWindow.show(mUnityPlayer);
			break;
		case GameInstance.UNITY_MESSAGE_GAME_SET_ITEM_ALARM:
		{
			String[] alarm = (String[]) msg.obj;
			Intent intent = new Intent();
			for (int i = 0; i < ITEM_ALARM_EXTRAS.length; i++) {
				intent.putExtra(ITEM_ALARM_EXTRAS[i], alarm[i]);
			}
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// arg1 is a delay in seconds, so 60 schedules the alarm 60000 ms from now. The long
			// literal keeps the product out of int overflow.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + msg.arg1 * 1000L, getItemAlarmIntent(alarm[2], intent));
		}
		break;
		case GameInstance.UNITY_MESSAGE_GAME_CANCEL_ITEM_ALARM:
		{
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// A bare Intent is enough to cancel, because PendingIntent matching ignores extras.
			// Only the id hash, receiver class and action must agree, and getItemAlarmIntent sets
			// the last two.
			am.cancel(getItemAlarmIntent((String) msg.obj, new Intent()));
		}
		break;
		case GameInstance.UNITY_MESSAGE_ZENTEFEN_GAMECENTER_SHOW:
		{
			Intent intent = new Intent(this, GameCenterActivity.class);
			intent.putExtra(GameCenterActivity.ARG1_EXTRA, msg.arg1);
			// arg1 is forwarded as ARG1_EXTRA; GameCenterActivity opens the Facebook invite when
			// it is 1.
			startActivityForResult(intent, GameInstance.ACTIVITY_GAMECENTER_REQUEST_CODE);
		}
		break;
		default:
			return false;
		}
		return true;
	}
}
