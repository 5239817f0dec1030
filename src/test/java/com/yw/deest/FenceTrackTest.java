/*
 * Drives geofence editing and day track playback through the screens against the test server.
 * Fence tests open the list from Main, set name, radius, alarms and centre in FenceEditG, and
 * save() hands the result back to Fence before the server's GetGeoFence list is read. Track tests
 * seed points, open HistoryTrackG from Main, pick a day in its calendar dialog by computing a
 * touch point in the grid, then play the day to its end. Map and calendar are driven with
 * synthetic MotionEvents, so their measured sizes matter; the track tests pin the screen to 360dp
 * by 640dp at xhdpi.
 */
package com.yw.deest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yw.calendar.KCalendar;
import com.yw.utils.AppData;
import com.yw.utils.Application;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Geofences (Fence, FenceEditG) and the day's track (HistoryTrackG with KCalendar, on a 360dp phone). */
public class FenceTrackTest extends AppTestCase {

	private JSONArray fences() throws Exception {
		return server.call("GetGeoFence", "loginName", USER, "password", PWD, "deviceId",
				String.valueOf(AppData.GetInstance().getSelectDeviceId())).getJSONArray("GeoFenceList");
	}

	private Fence openFences() throws Exception {
		Main main = signIn();
		click(main, R.id.ll_info_area);
		return next(Fence.class);
	}

	private static View mapView(Activity activity) {
		// The map fragment's root view is what receives the synthetic taps.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map).getView();
	}

	/** Saves the editor, hands its result back to Fence and waits for the reloaded list. */
	private void save(Fence fence, FenceEditG edit, int rows) throws Exception {
		// btn_right saves in the editor; anything but RESULT_OK fails before Fence is told.
		click(edit, R.id.btn_right);
		await(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(fence).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		ListView lv = (ListView) fence.findViewById(R.id.lv);
		// Fence reloads after the result; waiting for the expected row count shows the new list
		// has arrived.
		await(() -> lv.getAdapter().getCount() == rows);
	}

	@Test
	public void addAFenceCentredWhereTheMapIsTapped() throws Exception {
		// A last known GPS fix set before the editor opens; the saved latitude of exactly 22.54
		// shows the new fence starts centred on it.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(114.05);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Fence fence = openFences();
		click(fence, R.id.btn_right);
		FenceEditG edit = next(FenceEditG.class);
		// Position -1 marks a new fence rather than an edit.
		assertEquals(-1, edit.getIntent().getIntExtra("position", 0));
		// Without a name nothing is sent.
		click(edit, R.id.btn_right);
		assertFalse(edit.isFinishing());

		type(edit, R.id.et_name, "School");
		((SeekBar) edit.findViewById(R.id.sb)).setProgress(300);
		// The radius is the progress plus 200: 300 shows 500 m, and 800 below saves 1000.
		assertTrue(((TextView) edit.findViewById(R.id.tv_radius)).getText().toString().contains("500"));
		// Entry on, exit left off, saved as "1" and "0".
		edit.findViewById(R.id.cb_entry).performClick();
		View map = mapView(edit);
		long t = SystemClock.uptimeMillis();
		assertTrue(map.getWidth() > 0);
		// A tap 40 pixels east of the centre moves the centre along longitude only: latitude stays
		// 22.54 while longitude ends between 114.05 and 114.06.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2f + 40, map.getHeight() / 2f, 0));
		save(fence, edit, 1);

		JSONObject f = fences().getJSONObject(0);
		assertEquals("School", f.getString("FenceName"));
		assertEquals(500, f.getInt("Radius"));
		assertEquals("1", f.getString("Entry"));
		assertEquals("0", f.getString("Exit"));
		assertEquals(22.54, f.getDouble("Lat"), 1e-6);
		assertTrue(f.getDouble("Lng") > 114.05 && f.getDouble("Lng") < 114.06);
		ListView lv = (ListView) fence.findViewById(R.id.lv);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("School", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tv_radius)).getText().toString().contains("500"));
	}

	@Test
	public void theFirstFixResetsANewFenceToTheSmallestRadius() throws Exception {
		Fence fence = openFences();
		click(fence, R.id.btn_right);
		FenceEditG edit = next(FenceEditG.class);
		type(edit, R.id.et_name, "School");
		((SeekBar) edit.findViewById(R.id.sb)).setProgress(300);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(114.05);
		// A fix that arrives after the slider moved still resets the new fence to 200 m, progress
		// 0.
		shadowOf((LocationManager) edit.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) edit.findViewById(R.id.tv_radius)).getText().toString().contains("200"));
		save(fence, edit, 1);
		assertEquals(200, fences().getJSONObject(0).getInt("Radius"));
	}

	@Test
	public void editTheSecondFenceKeepsTheFirst() throws Exception {
		// The watch's id from addWatch is needed to seed the fences before anyone signs in.
		String id = String.valueOf(server.addWatch(SERIAL, WATCH_PHONE));
		server.addAccount(USER, PWD);
		server.call("AddDevice", "loginName", USER, "password", PWD, "serialNumber", SERIAL);
		for (String[] f : new String[][] {{"Home", "22.5", "114.0", "200", "1", "1"}, {"Park", "22.6", "114.1", "700", "0", "1"}})
			server.call("SetGeoFence", "loginName", USER, "password", PWD, "deviceId", id, "fenceName", f[0], "lat", f[1],
					"lng", f[2], "radius", f[3], "entry", f[4], "exit", f[5]);
		Fence fence = openFences();
		ListView lv = (ListView) fence.findViewById(R.id.lv);
		await(() -> lv.getAdapter().getCount() == 2);

		lv.performItemClick(null, 1, 1);
		FenceEditG edit = next(FenceEditG.class);
		assertEquals("Park", ((TextView) edit.findViewById(R.id.et_name)).getText().toString());
		// Park's stored 700 m loads as progress 500, radius minus 200.
		assertEquals(500, ((SeekBar) edit.findViewById(R.id.sb)).getProgress());
		assertFalse(((CheckBox) edit.findViewById(R.id.cb_entry)).isChecked());
		assertTrue(((CheckBox) edit.findViewById(R.id.cb_exit)).isChecked());
		type(edit, R.id.et_name, "Big park");
		((SeekBar) edit.findViewById(R.id.sb)).setProgress(800);
		edit.findViewById(R.id.cb_exit).performClick();
		// A plain click on the map must leave the centre alone: Park keeps 22.6 and 114.1 exactly.
		assertTrue(mapView(edit).performClick());
		save(fence, edit, 2);

		JSONArray all = fences();
		assertEquals("Home", all.getJSONObject(0).getString("FenceName"));
		assertEquals(200, all.getJSONObject(0).getInt("Radius"));
		JSONObject park = all.getJSONObject(1);
		assertEquals("Big park", park.getString("FenceName"));
		assertEquals(1000, park.getInt("Radius"));
		// The exit box was on, so the click turned it off.
		assertEquals("0", park.getString("Exit"));
		assertEquals(22.6, park.getDouble("Lat"), 1e-9);
		assertEquals(114.1, park.getDouble("Lng"), 1e-9);
	}

	/** Taps the day's cell in the month page that the calendar shows (days of the months beside it too). */
	private static void tapDay(KCalendar calendar, Calendar day) {
		// The page's grid starts on the Sunday column holding the month's 1st, so the cell index
		// is the weekday of the 1st minus one plus the whole days from the 1st to the target;
		// rounding absorbs a daylight-saving hour. For a month whose 1st is a Wednesday, day 10 is
		// cell 3 + 9 = 12, row 1, column 5.
		Calendar first = Calendar.getInstance();
		first.clear();
		first.set(calendar.getCalendarYear(), calendar.getCalendarMonth() - 1, 1);
		Calendar midnight = Calendar.getInstance();
		midnight.clear();
		midnight.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		int cell = first.get(Calendar.DAY_OF_WEEK) - 1
				+ (int) Math.round((midnight.getTimeInMillis() - first.getTimeInMillis()) / 86400000.0);
		// A 28dp weekday header is taken off the top and the rest split into six equal rows; x and
		// y land in the centre of the cell.
		float week = 28 * calendar.getResources().getDisplayMetrics().density;
		float height = (calendar.getHeight() - week) / 6;
		float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7, y = week + (cell / 7 + 0.5f) * height;
		long t = SystemClock.uptimeMillis();
		// DOWN then UP 50 ms later at the same point makes one tap.
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static KCalendar openCalendar(HistoryTrackG track) {
		click(track, R.id.btn_right);
		// Idling lays the dialog out so the calendar has a height before it is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		KCalendar calendar = (KCalendar) dialog.findViewById(R.id.calendar);
		assertTrue(calendar.getHeight() > 0);
		// The month page takes its own width, not that of the dialog's narrowest row.
		assertEquals(320 * calendar.getResources().getDisplayMetrics().density, calendar.getWidth(), 1);
		// The next-month button must fit inside the month page.
		assertTrue(dialog.findViewById(R.id.btn_next_month).getRight() <= calendar.getWidth());
		return calendar;
	}

	/** MainMap's track button; the controller ends the screen's playback thread at the end. */
	private static ActivityController<HistoryTrackG> openTrack(Main main) {
		click(main, R.id.btn_trajectory);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HistoryTrackG.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HistoryTrackG.class, intent).setup();
	}

	/** Four points of today from the watch. */
	private String reportTodaysTrack() throws Exception {
		server.addWatch(SERIAL, WATCH_PHONE);
		// The date uses the server's yyyy/MM/dd form; the four points run 08:00 to 08:03, each
		// 0.001 degrees further north.
		String day = new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());
		for (int i = 0; i < 4; i++)
			server.reportTrackPoint(SERIAL, day + " 08:0" + i + ":00", 22.54 + i * 0.001, 114.05, "10", "1");
		return day;
	}

	/** Plays the loaded day at full speed to its end; the position marker's info window shows the last point. */
	private static void playToTheEnd(HistoryTrackG track) throws Exception {
		ProgressBar pb = (ProgressBar) track.findViewById(R.id.pb_play);
		((SeekBar) track.findViewById(R.id.sb_speed)).setProgress(100);
		CheckBox play = (CheckBox) track.findViewById(R.id.cb_play);
		play.performClick();
		// Playback ends by unchecking the play box itself; the bar then sits at its maximum and
		// the box no longer takes clicks.
		await(() -> !play.isChecked());
		assertEquals(pb.getMax(), pb.getProgress());
		assertFalse(play.isClickable());
		String info = ((TextView) track.findViewById(R.id.tv_contents)).getText().toString();
		// The info text begins with the device's name and then a GPS line.
		assertTrue(info, info.startsWith(Application.getInstance().getDeviceModel().getDeviceName() + "\nGPS\n"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void pickADayAndPlayItsTrack() throws Exception {
		String day = reportTodaysTrack();
		// This test gives the watch a fix, and sign-in waits for AppData's location before the
		// track opens.
		server.reportLocation(SERIAL, 22.54, 114.05, "1", 80, "1", "Home");
		Calendar today = Calendar.getInstance();
		Main main = signIn();
		await(() -> !TextUtils.isEmpty(AppData.GetInstance().getLocation()));
		ActivityController<HistoryTrackG> controller = openTrack(main);
		try {
			HistoryTrackG track = controller.get();
			KCalendar calendar = openCalendar(track);
			Calendar tomorrow = (Calendar) today.clone();
			tomorrow.add(Calendar.DATE, 1);
			tapDay(calendar, tomorrow);
			// A day after today is refused with donot_select.
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.donot_select)));
			tapDay(calendar, today);
			ProgressBar pb = (ProgressBar) track.findViewById(R.id.pb_play);
			await(() -> track.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE);
			int points = server.call("GetDevicesHistory", "loginName", USER, "password", PWD, "deviceId",
					String.valueOf(AppData.GetInstance().getSelectDeviceId()), "startTime", day + " 00:00", "endTime",
					day + " 23:59").getJSONArray("Devices").length();
			// The bar's maximum is the point count minus one: four points give 3.
			assertEquals(points - 1, pb.getMax());
			playToTheEnd(track);
		} finally {
			controller.destroy();
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void aWatchWithoutAFixOpensTheTrackSaysADayHasNoPointsAndPlaysOneThatHas() throws Exception {
		// No location is reported, so the watch has no fix when the track opens.
		reportTodaysTrack();
		ActivityController<HistoryTrackG> controller = openTrack(signIn());
		try {
			KCalendar calendar = openCalendar(controller.get());
			TextView month = (TextView) calendar.getRootView().findViewById(R.id.tv_calendar_month);
			Calendar day = Calendar.getInstance();
			// Calendar months count from 0, the calendar's page from 1.
			int thisMonth = day.get(Calendar.MONTH) + 1;
			day.set(Calendar.DAY_OF_MONTH, 1);
			day.add(Calendar.MONTH, -1);
			click(calendar.getRootView(), R.id.btn_last_month);
			// The month label is the year and the unpadded month, joined by "/".
			assertEquals(day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1), month.getText().toString());
			// A day of the next month in the grid turns the page instead of picking the day.
			day.add(Calendar.MONTH, 1);
			tapDay(calendar, day);
			assertEquals(thisMonth, calendar.getCalendarMonth());
			assertEquals(day.get(Calendar.YEAR) + "/" + thisMonth, month.getText().toString());
			click(calendar.getRootView(), R.id.btn_last_month);
			day.add(Calendar.MONTH, -1);
			// The 15th of last month has no points: data_null and the bottom bar stays hidden.
			day.set(Calendar.DAY_OF_MONTH, 15);
			tapDay(calendar, day);
			awaitToast(R.string.data_null);
			HistoryTrackG track = controller.get();
			assertEquals(View.GONE, track.findViewById(R.id.ll_bottom).getVisibility());
			calendar = openCalendar(track);
			// tv_calendar_now turns the page back to the current month before today is tapped.
			click(calendar.getRootView(), R.id.tv_calendar_now);
			tapDay(calendar, Calendar.getInstance());
			await(() -> track.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE);
			// A tap on the start marker opens its info window, a second tap or a tap on the window closes it.
			View map = mapView(track);
			tapCentre(map);
			assertTrue(track.findViewById(R.id.tv_contents) != null);
			tapCentre(map);
			assertEquals(null, track.findViewById(R.id.tv_contents));
			tapCentre(map);
			assertTrue(((View) track.findViewById(R.id.tv_contents).getParent()).performClick());
			assertEquals(null, track.findViewById(R.id.tv_contents));
			playToTheEnd(track);
		} finally {
			controller.destroy();
		}
	}
}
