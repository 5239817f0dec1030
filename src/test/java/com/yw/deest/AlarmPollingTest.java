package com.yw.deest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.yw.db.MsgDao;
import com.yw.model.MsgModel;
import com.yw.service.MService;
import com.yw.utils.AppData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** MService: polls GetExceptionMessage, stores and counts the alarms, tells the open screens, notifies the newest. */
public class AlarmPollingTest extends AppTestCase {
	private ServiceController<MService> service;

	/** The service as Main's startService would run it: created, started, and so polling at once. */
	private void poll() {
		stopPolling();
		service = Robolectric.buildService(MService.class).create().startCommand(0, 1);
	}

	@After
	public void stopPolling() {
		if (service != null)
			service.destroy();
		service = null;
	}

	@Test
	public void pollStoresAndCountsAlarmsAndNotifiesTheNewestOpeningItsScreen() throws Exception {
		signIn();
		int watch = AppData.GetInstance().getSelectDeviceId();
		server.reportAlarm(SERIAL, 5, "SOS pressed", "Street 1", 22.5, 113.9);
		int last = server.reportAlarm(SERIAL, 3, "Battery 10%", "Street 2", 22.6, 113.8);
		poll();
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		await(() -> AppData.GetInstance().getMsgLastID() == last);
		assertEquals(1, notifications.size());
		Notification n = notifications.getNotification(watch);
		assertEquals(SERIAL, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text(R.string.bat_alarm), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.noti_icon, n.getSmallIcon().getResId());
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(1, AppData.GetInstance().getUnReadSOS());
		assertEquals(1, AppData.GetInstance().getUnReadLowPower());
		MsgDao stored = new MsgDao(app);
		assertEquals(2, stored.getMsgLists(watch).size());
		MsgModel newest = stored.getMsg(last);
		assertEquals("Battery 10%", newest.getMessage());
		assertFalse(newest.isRead());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(3, open.getIntExtra("type", -1));

		int fence = server.reportAlarm(SERIAL, 2, "Left school", "Street 3", 22.7, 113.7);
		poll(); // from the last id on: only the new alarm is counted and notified
		await(() -> AppData.GetInstance().getMsgLastID() == fence);
		assertEquals(1, AppData.GetInstance().getUnReadFence());
		assertEquals(1, AppData.GetInstance().getUnReadSOS());
		assertEquals(text(R.string.area_alarm), notifications.getNotification(watch).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The fence notification opens the message centre, and only that.
		Robolectric.buildActivity(Main.class, shadowOf(notifications.getNotification(watch).contentIntent).getSavedIntent()).setup();
		assertEquals(MsgCenter.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void countsAreKeptPerWatchAChatReachesTheOpenMapAndARejectedLoginSignsOut() throws Exception {
		Main main = signIn();
		int first = AppData.GetInstance().getSelectDeviceId();
		int second = server.addWatch("770000000000002", "13900000002");
		server.call("AddDevice", "loginName", USER, "password", PWD, "serialNumber", "770000000000002");
		server.reportAlarm(SERIAL, 5, "SOS", "", 0, 0);
		server.reportAlarm(SERIAL, 5, "SOS", "", 0, 0);
		server.reportAlarm("770000000000002", 5, "SOS", "", 0, 0);
		server.reportVoice(SERIAL, new byte[] {1, 2, 3}, 2);
		poll();
		TextView unreadChat = (TextView) main.findViewById(R.id.tv_unread_chat);
		await(() -> "1".equals(unreadChat.getText().toString()));
		Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(first);
		assertEquals(text(R.string.chat_msg), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, AppData.GetInstance().getUnReadSOS());
		AppData.GetInstance().setSelectDeviceId(second);
		assertEquals(1, AppData.GetInstance().getUnReadSOS());

		server.call("ChangePassword", "loginName", USER, "password", PWD, "newPassword", "changed");
		poll();
		await(() -> main.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", AppData.GetInstance().getPwd());
	}
}
