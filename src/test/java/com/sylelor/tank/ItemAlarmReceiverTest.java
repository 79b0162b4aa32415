/*
 * Checks the item alarm path. A Unity message with eight string fields schedules an alarm 60 s
 * ahead, whose PendingIntent targets ItemAlarmReceiver, and a cancel message removes it.
 * Delivering the saved intent to the receiver posts a notification, and its tap intent depends on
 * the running tasks the ActivityManager reports. Notifications are found by the id string with its
 * hashCode as the number. Proxy requests show the receiver reporting each notification.
 */
package com.sylelor.tank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.sylelor.tankhit.android.R;
import com.zentefen.unity.GameInstance;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ItemAlarmReceiverTest extends GameTest {
	private ScheduledAlarm post(int code, Object obj) {
		// arg1 60 becomes the delay: the trigger is about 60000 ms after now, checked in
		// setAndCancel within a 5000 ms tolerance.
		GameInstance.postMessage(code, 60, 0, obj);
		shadowOf(Looper.getMainLooper()).idle();
		// Peeking leaves the alarm scheduled for receive(). It gives null once none is left, which
		// the cancel check relies on.
		return alarms().peekNextScheduledAlarm();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
	}

	private ScheduledAlarm setAlarm(String id) {
		// The assertions show the second field becomes notification_owner, the third
		// notification_id and the last notification_btnText.
		return post(GameInstance.UNITY_MESSAGE_GAME_SET_ITEM_ALARM,
			new String[] { "1", "owner7", id, "msg", "Title", "0", "1", "Go" });
	}

	/** The notification's click intent, null if none was posted. */
	private Intent receive(String id, ActivityManager.RunningTaskInfo... tasks) {
		setAlarm(id);
		// getNextScheduledAlarm removes the alarm, so each receive() uses only the alarm it just
		// set.
		Intent alarm = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		// Tasks are set before the receiver runs, because they decide which activity the tap
		// reopens and whether a notification is posted at all.
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(tasks));
		new ItemAlarmReceiver().onReceive(game.getApplicationContext(), alarm);
		Notification n = notification(id);
		return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
	}

	private Notification notification(String id) {
		return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id, id.hashCode());
	}

	private static ActivityManager.RunningTaskInfo task(String pkg) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		// Base and top are both set, so the task looks like one running UnityMainActivity in the
		// given package.
		t.baseActivity = t.topActivity = new ComponentName(pkg, UnityMainActivity.class.getName());
		return t;
	}

	@Test
	public void setAndCancel() {
		ScheduledAlarm alarm = setAlarm("tcItem1");
		assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 5000);
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ItemAlarmReceiver.ITEM_ALARM_ACTION, sent.getAction());
		assertEquals(ItemAlarmReceiver.class.getName(), sent.getComponent().getClassName());
		assertEquals("tcItem1", sent.getStringExtra("notification_id"));
		assertEquals("Go", sent.getStringExtra("notification_btnText"));
		assertNull(post(GameInstance.UNITY_MESSAGE_GAME_CANCEL_ITEM_ALARM, "tcItem1"));
	}

	@Test
	public void notifiesUnlessGameInFront() throws Exception {
		proxy(new byte[0]);
		// Robolectric reports no running tasks: the launcher's intent reopens the game
		Intent click = receive("tcItem2");
		assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
		assertEquals(ItemAlarmReceiver.ITEM_NOTIFICATION_CLICK_ACTION, click.getAction());
		assertEquals("owner7", click.getStringExtra("notification_owner"));
		// The posted notification is reported with act=1, while StartTest expects act=2 for a
		// click reported at launch.
		waitFor(() -> requested("/tank/push.php?act=1&userid=owner7&id=tcItem2&"));
		View shown = notification("tcItem2").contentView.apply(game, null);
		assertEquals(0xffffffff, ((ColorDrawable) shown.findViewById(R.id.notification_background).getBackground()).getColor());
		// a later notification leaves the tap of this one in force
		receive("tcItem5");
		assertFalse(shadowOf(notification("tcItem2").contentIntent).isCanceled());
		// game behind another app: its top Activity is reopened
		click = receive("tcItem3", task("other.app"), task(game.getPackageName()));
		assertEquals(UnityMainActivity.class.getName(), click.getComponent().getClassName());
		// With the game's task first, no notification is posted, so receive() gives null.
		assertNull(receive("tcItem4", task(game.getPackageName())));
	}
}
