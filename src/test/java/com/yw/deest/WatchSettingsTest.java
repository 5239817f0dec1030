/*
 * Tests the watch settings screens against the test backend. Each test seeds values through the
 * backend, opens a screen, waits for it to show them, changes them with clicks, typing and wheel
 * gestures, then reads the backend back to see what was saved. call adds the login and
 * selected-watch arguments that each backend request needs. drag, tap and pickTime turn item
 * counts into touch events on a WheelView. refusedSwitchGoesBack deletes the watch on the backend
 * to check that a refused switch is undone. Results of edit screens are delivered to their list
 * screens with receiveResult.
 */
package com.yw.deest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yw.utils.AppData;
import com.yw.views.wheelview.adapters.AbstractWheelTextAdapter;
import com.yw.views.wheelview.views.WheelView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Work mode, do-not-disturb, alarm clocks, SMS alerts, sport record, language and time zone, from Main's drawer. */
public class WatchSettingsTest extends AppTestCase {

	/** Runs a backend method for the selected watch, as the app would. */
	private JSONObject call(String method, String... more) {
		// Arguments are name/value pairs with the six fixed ones first; for example,
		// call("GetSteps", "searchTime", today) passes eight strings, with searchTime and today
		// last.
		String[] p = new String[6 + more.length];
		String[] head = {"loginName", USER, "password", PWD, "deviceId", String.valueOf(AppData.GetInstance().getSelectDeviceId())};
		System.arraycopy(head, 0, p, 0, 6);
		System.arraycopy(more, 0, p, 6, more.length);
		return server.call(method, p);
	}

	private static String textOf(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	/** The watch is unbound elsewhere: a tap on this checked switch is refused, and the switch goes back. */
	private void refusedSwitchGoesBack(Activity a, int id) throws Exception {
		// With the watch deleted on the backend, the next change request fails, which the screen
		// must report as change_fail and undo.
		call("DeleteDevice");
		click(a, id);
		awaitToast(R.string.change_fail);
		// The switch was checked, and the tap turned it off; finding it checked again means the
		// screen reverted its own toggle.
		assertTrue(checked(a, id));
	}

	/** A finger on the wheel's centre moved up by this many items (down when negative), then lifted. */
	private static void drag(WheelView wheel, int items) {
		// A wheel that has not been laid out has height 0, and every event would land on one
		// point.
		assertTrue(wheel.getHeight() > 0);
		// One item is taken as a fifth of the wheel's height. On a 250 px wheel with items 2, the
		// finger goes from 125 to 125 - 2 × 50 = 25.
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, to = y - items * wheel.getHeight() / 5f;
		// The three events share down time 0 and carry event times 0, 50 and 100 ms, so the wheel
		// sees them as one gesture.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, to, 0));
	}

	/** A tap on the wheel this many items below its centre (above when negative). */
	private static void tap(WheelView wheel, int items) {
		// Same row size as drag: on a 250 px wheel, items 2 taps at 125 + 2 × 50 = 225, two rows
		// below the centre.
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f + items * wheel.getHeight() / 5f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** In the time dialog the row opened: moves the hour and minute wheels, then confirms. */
	private static void pickTime(int hours, int minutes) throws Exception {
		await(() -> true); // lets the dialog lay out
		Dialog dialog = ShadowDialog.getLatestDialog();
		drag((WheelView) dialog.findViewById(R.id.wv_hour), hours);
		tap((WheelView) dialog.findViewById(R.id.wv_min), minutes);
		click(dialog.getWindow().getDecorView(), R.id.btn_sure);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void workModeLoadsAndStoresThePickedMode() throws Exception {
		// signIn returns Main, and ll_info_model is its work-mode row.
		click(signIn(), R.id.ll_info_model);
		WorkingModel screen = next(WorkingModel.class);
		// A checked cb_a means the loaded mode has arrived, so the pick below is not overwritten
		// by the load.
		await(() -> checked(screen, R.id.cb_a));
		click(screen, R.id.ll_c);
		click(screen, R.id.btn_confirm);
		await(() -> screen.isFinishing());
		assertEquals(text(R.string.change_success), ShadowToast.getTextOfLatestToast());
		// Row c is stored as Pattern 3.
		assertEquals(3, call("GetWorkPattern").getInt("Pattern"));
	}

	@Test
	public void noDisturbSwitchesAndEditsAPeriod() throws Exception {
		Main main = signIn();
		// Each period is start-end-switch, and only the first is on. The wait below is on the end
		// of the third period, 21:00.
		call("AvoidDisturb", "time1", "08:00-12:00-1", "time2", "13:00-17:00-0", "time3", "20:00-21:00-0");
		click(main, R.id.ll_info_mute);
		NoDisturb list = next(NoDisturb.class);
		await(() -> "21:00".equals(textOf(list, R.id.tv_time_cc)));
		assertTrue(checked(list, R.id.cb_a));
		assertFalse(checked(list, R.id.cb_b));
		// Toggling cb_b sends the change at once, with no confirm; the backend's Switch2 turns to
		// "1".
		click(list, R.id.cb_b);
		await(() -> "1".equals(call("GetAvoidDisturbSet").getString("Switch2")));

		click(list, R.id.rl_c);
		NoDisturbEdit edit = next(NoDisturbEdit.class);
		click(edit, R.id.ll_start);
		// From the loaded start 20:00, dragging the hour wheel up by 1 and tapping 2 minutes down
		// gives 21:02. The end 21:00 moved by 2 and 1 gives 23:01.
		pickTime(1, 2);
		assertEquals("21:02", textOf(edit, R.id.tv_start));
		click(edit, R.id.ll_end);
		pickTime(2, 1);
		assertEquals("23:01", textOf(edit, R.id.tv_end));
		click(edit, R.id.btn_finish);
		await(() -> edit.isFinishing());
		JSONObject set = call("GetAvoidDisturbSet");
		// The other periods keep their times. The third switch was 0 and now reads 1, so saving a
		// period also turns it on.
		assertEquals("08:00-12:00-1 13:00-17:00-1 21:02-23:01-1", set.getString("StartTime1") + "-" + set.getString("EndTime1")
				+ "-" + set.getString("Switch1") + " " + set.getString("StartTime2") + "-" + set.getString("EndTime2") + "-"
				+ set.getString("Switch2") + " " + set.getString("StartTime3") + "-" + set.getString("EndTime3") + "-"
				+ set.getString("Switch3"));
		// Once the list gets the result, it reloads and shows the new start with its switch
		// checked.
		shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		await(() -> "21:02".equals(textOf(list, R.id.tv_time_c)) && checked(list, R.id.cb_c));

		// Left for last, because it deletes the watch on the backend.
		refusedSwitchGoesBack(list, R.id.cb_a);
	}

	@Test
	public void alarmClocksSwitchAndEditTimeTypeAndDays() throws Exception {
		Main main = signIn();
		// Each clock is time-switch-type, with a seven-digit day mask after type 3. Type 1 shows
		// as single and type 2 as every day. Mask 0111110 shows Monday to Friday, so the mask
		// starts at Sunday.
		call("AlarmClock", "clock1", "07:30-1-3-0111110", "clock2", "08:00-0-1", "clock3", "09:15-1-2");
		click(main, R.id.ll_info_alarm);
		Clock list = next(Clock.class);
		await(() -> "09:15".equals(textOf(list, R.id.tv_time_c)));
		assertEquals(text(R.string.Mon) + text(R.string.Tue) + text(R.string.Wed) + text(R.string.Thr) + text(R.string.Fri),
				textOf(list, R.id.tv_PS_a));
		assertEquals(text(R.string.single), textOf(list, R.id.tv_PS_b));
		assertEquals(text(R.string.every_day), textOf(list, R.id.tv_PS_c));
		assertFalse(checked(list, R.id.cb_b));
		click(list, R.id.cb_b);
		await(() -> "1".equals(call("GetAlarmClockSet").getString("Clock2Switch")));
		// Switching clock 2 must leave clock 1's day mask intact.
		assertEquals("0111110", call("GetAlarmClockSet").getString("Clock1Date"));

		click(list, R.id.rl_clock_b);
		ClockEdit edit = next(ClockEdit.class);
		assertTrue(checked(edit, R.id.cb_single));
		// 08:00 moved by 2 hours and 1 minute becomes 10:01.
		drag((WheelView) edit.findViewById(R.id.wv_hour), 2);
		tap((WheelView) edit.findViewById(R.id.wv_min), 1);
		click(edit, R.id.cb_sunday);
		click(edit, R.id.cb_saturday);
		// Picking days clears single, and the save stores type 3 with mask 1000001, Sunday and
		// Saturday.
		assertFalse(checked(edit, R.id.cb_single));
		click(edit, R.id.btn_right);
		await(() -> edit.isFinishing());
		JSONObject set = call("GetAlarmClockSet");
		assertEquals("10:01 1 3 1000001 07:30 3", set.getString("Clock2Time") + " " + set.getString("Clock2Switch") + " "
				+ set.getString("Clock2Type") + " " + set.getString("Clock2Date") + " " + set.getString("Clock1Time") + " "
				+ set.getString("Clock1Type"));
		shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		// Days are listed in mask order, Sunday before Saturday.
		await(() -> (text(R.string.Sun) + text(R.string.Sat)).equals(textOf(list, R.id.tv_PS_b)));
		assertEquals("10:01", textOf(list, R.id.tv_time_b));

		refusedSwitchGoesBack(list, R.id.cb_a);
	}

	@Test
	public void smsAlertsLoadAndSaveNumberAndSwitches() throws Exception {
		Main main = signIn();
		// The flags lowBattery, geofence and drop read back as SMSIsLowbat, SMSIsFence and
		// SMSIsRemove.
		call("SMSNotificationSet", "phoneNum", "13911112222", "lowBattery", "1", "geofence", "0", "drop", "0");
		click(main, R.id.ll_info_information);
		SMSNoti screen = next(SMSNoti.class);
		await(() -> "13911112222".equals(textOf(screen, R.id.et)));
		assertTrue(checked(screen, R.id.cb_a));
		type(screen, R.id.et, "13933334444");
		// Each row toggles its switch: row a turns low battery off and row c turns drop on, which
		// gives 0 0 1.
		click(screen, R.id.ll_a);
		click(screen, R.id.ll_c);
		click(screen, R.id.btn_confirm);
		await(() -> screen.isFinishing());
		assertEquals(text(R.string.change_success), ShadowToast.getTextOfLatestToast());
		JSONObject set = call("GetSMSNotificationSet");
		assertEquals("13933334444 0 0 1", set.getString("SMSPhone") + " " + set.getInt("SMSIsLowbat") + " "
				+ set.getInt("SMSIsFence") + " " + set.getInt("SMSIsRemove"));
	}

	@Test
	public void sportRecordShowsTodaysStepsAndSwitchesThePedometer() throws Exception {
		Main main = signIn();
		// Steps are reported under today's date in UTC. Formatting in the JVM's own zone could
		// name another day near midnight.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy/MM/dd");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String today = utc.format(new Date());
		server.reportSteps(SERIAL, today, 4321, 120, 2500);
		click(main, R.id.ll_info_sport);
		SportRecord screen = next(SportRecord.class);
		await(() -> "4321".equals(textOf(screen, R.id.tv_pace)));
		assertEquals("120", textOf(screen, R.id.tv_cal));
		// The third reported figure, 2500, is shown as one thousandth of itself, 2.5.
		assertEquals("2.5", textOf(screen, R.id.tv_walk));
		assertFalse(checked(screen, R.id.cb));
		click(screen, R.id.cb);
		// The pedometer switch is sent as soon as it is tapped and reads back as jbqkg "1".
		await(() -> "1".equals(call("GetSteps", "searchTime", today).getString("jbqkg")));

		refusedSwitchGoesBack(screen, R.id.cb);
	}

	@Test
	public void languageAndTimeZoneLoadAndSetWithTheWheels() throws Exception {
		Main main = signIn();
		call("SetDeviceLanuageZone", "lanuage", "1", "zone", "8");
		click(main, R.id.ll_info_language);
		LanguageTimeZone screen = next(LanguageTimeZone.class);
		WheelView language = (WheelView) screen.findViewById(R.id.wv_language), zone = (WheelView) screen.findViewById(R.id.wv_time_zone);
		// Language "1" and zone "8" load as language item 1 and zone item 27.
		await(() -> language.getCurrentItem() == 1 && zone.getCurrentItem() == 27);
		drag(language, 2);
		// The zone wheel goes down 4 items to item 23, which is stored as 5.75; the language goes
		// up 2 items, from 1 to 3.
		drag(zone, -4);
		click(screen, R.id.btn_right);
		await(() -> screen.isFinishing());
		assertEquals("3,5.75", call("GetDeviceLanuageZone").getString("LanguageZone"));
	}

	@Test
	public void aPeriodEndingAtItsStartAndAnEmptyOrUnchangedSmsFormSendNothing() throws Exception {
		Main main = signIn();
		click(main, R.id.ll_info_mute);
		NoDisturb list = next(NoDisturb.class);
		// With no periods stored, the first period loads as 00:00.
		await(() -> "00:00".equals(textOf(list, R.id.tv_time_aa)));
		click(list, R.id.rl_a);
		NoDisturbEdit edit = next(NoDisturbEdit.class);
		// The untouched period ends at its own start, 00:00-00:00; it is refused with right_time
		// and the edit stays open.
		click(edit, R.id.btn_finish);
		assertEquals(text(R.string.right_time), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		call("SMSNotificationSet", "phoneNum", "13911112222", "lowBattery", "0", "geofence", "1", "drop", "0");
		click(main, R.id.ll_info_information);
		SMSNoti sms = next(SMSNoti.class);
		await(() -> checked(sms, R.id.cb_b));
		// iv1 empties the number field, so confirm is refused with phoneNum_null.
		click(sms, R.id.iv1);
		click(sms, R.id.btn_confirm);
		assertEquals(text(R.string.phoneNum_null), ShadowToast.getTextOfLatestToast());
		assertFalse(sms.isFinishing());
		// The surrounding spaces do not stop the save: the screen finishes and the backend holds
		// the number without them.
		type(sms, R.id.et, " 13911112222 ");
		click(sms, R.id.btn_confirm);
		assertTrue(sms.isFinishing());
		assertEquals("13911112222", call("GetSMSNotificationSet").getString("SMSPhone"));
	}

	@Test
	public void everyDayClearsTheWeekDaysAndKeepsTheLoadedTime() throws Exception {
		Main main = signIn();
		call("AlarmClock", "clock1", "07:30-1-3-0111110", "clock2", "08:00-0-1", "clock3", "09:15-1-2");
		click(main, R.id.ll_info_alarm);
		Clock list = next(Clock.class);
		await(() -> "07:30".equals(textOf(list, R.id.tv_time_a)));
		click(list, R.id.rl_clock_a);
		ClockEdit edit = next(ClockEdit.class);
		assertTrue(checked(edit, R.id.cb_monday) && checked(edit, R.id.cb_friday) && !checked(edit, R.id.cb_sunday));
		// cb_repeat (every day) clears every day box.
		click(edit, R.id.cb_repeat);
		assertFalse(checked(edit, R.id.cb_monday) || checked(edit, R.id.cb_friday));
		click(edit, R.id.btn_right);
		await(() -> edit.isFinishing());
		JSONObject set = call("GetAlarmClockSet");
		// Clock 1 keeps 07:30 and becomes type 2, and clock 2 is untouched.
		assertEquals("07:30 1 2 08:00 0 1", set.getString("Clock1Time") + " " + set.getString("Clock1Switch") + " "
				+ set.getString("Clock1Type") + " " + set.getString("Clock2Time") + " " + set.getString("Clock2Switch") + " "
				+ set.getString("Clock2Type"));

		// A stored time that no padded wheel item matches is marked, shown and saved as 00:00.
		call("AlarmClock", "clock1", "7:5-1-2", "clock2", "08:00-0-1", "clock3", "09:15-1-2");
		// The list reloads and shows the new clock 1 time as stored, unpadded.
		shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		await(() -> "7:5".equals(textOf(list, R.id.tv_time_a)));
		click(list, R.id.rl_clock_a);
		ClockEdit again = next(ClockEdit.class);
		// hourAdapter and minAdapter are private fields of ClockEdit, read by reflection. In both
		// wheels, only the item reading "00" may have text larger than 20 dp, which marks it as
		// current.
		for (String wheel : new String[] {"hourAdapter", "minAdapter"})
			for (View item : ((AbstractWheelTextAdapter) ReflectionHelpers.getField(again, wheel)).getTestViews())
				assertEquals("00".equals(((TextView) item).getText().toString()), ((TextView) item).getTextSize() > 20 * item.getResources().getDisplayMetrics().density);
		click(again, R.id.btn_right);
		await(() -> again.isFinishing());
		assertEquals("00:00", call("GetAlarmClockSet").getString("Clock1Time"));
	}
}
