/*
 * Robolectric tests for the message centre, the per-type details list with paging and
 * pull-to-refresh, and the map opened from a message. Alarms are reported through the test server
 * before sign-in. The centre's badge counts come from MService, which the test starts by hand from
 * the intent Main queued and destroys once the counts arrive. Whether the Google Maps package is
 * installed decides if MsgMapG opens instead of MsgMap.
 */
package com.yw.deest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.yw.service.MService;
import com.yw.utils.AppData;
import com.yw.views.LJListView;

import java.time.Duration;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Message center, message details and the message's place on the map. */
public class MessageTest extends AppTestCase {

	/**
	 * Returns the text of a visible view and null otherwise, so hidden fields compare to null.
	 */
	private static String shown(View root, int id) {
		TextView v = (TextView) root.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	private MsgCenter openCenter() throws Exception {
		Main main = signIn();
		click(main, R.id.ll_info_message);
		return next(MsgCenter.class);
	}

	@Test
	public void centerShowsNewestOfEachTypeWithBadgesAndDeletesAType() throws Exception {
		server.addWatch(SERIAL, WATCH_PHONE);
		// Two alarms of type 5, the newer one reported last, plus one of type 3 and one of type
		// 31.
		server.reportAlarm(SERIAL, 5, "", "Old Street", 22.5, 114.0);
		server.reportAlarm(SERIAL, 5, "", "New Street,Harbour City", 22.6, 114.1);
		server.reportAlarm(SERIAL, 3, "", "", 22.6, 114.1);
		server.reportAlarm(SERIAL, 31, "", "Park", 22.6, 114.1);
		Main main = signIn();
		// Main starts the polling service, which counts the unread messages by type.
		ServiceController<MService> service = Robolectric
				.buildService(MService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		// The service is destroyed whether or not the wait succeeds.
		try {
			// The two type 5 alarms count as SOS and the type 31 alarm as a removal.
			await(() -> AppData.GetInstance().getUnReadSOS() == 2 && AppData.GetInstance().getUnReadRemove() == 1);
		} finally {
			service.destroy();
		}
		click(main, R.id.ll_info_message);
		MsgCenter center = next(MsgCenter.class);
		View root = center.getWindow().getDecorView();
		// Waits until row d shows the removal message and row c, which has no messages, is hidden.
		await(() -> shown(root, R.id.tv_content_d) != null && shown(root, R.id.tv_content_d).endsWith(text(R.string.remove_list))
				&& shown(root, R.id.tv_content_c) == null);
		assertTrue(shown(root, R.id.tv_content_a).endsWith(text(R.string.sos_list)));
		// The newest SOS address, "New Street,Harbour City", is cut at its first comma and ends in
		// "...".
		assertEquals("New Street...", shown(root, R.id.tv_address_a));
		assertEquals(View.GONE, center.findViewById(R.id.ll_b).getVisibility());
		assertTrue(shown(root, R.id.tv_content_b).endsWith(text(R.string.bat_list)));
		// Row a counts two unread SOS alarms and row b one battery alarm.
		assertEquals("2", shown(root, R.id.tv_unread_a));
		assertEquals("1", shown(root, R.id.tv_unread_b));
		assertEquals(null, shown(root, R.id.tv_unread_c));

		// Edit mode: a row tap checks the row, delete clears that type on the server and its badge.
		click(center, R.id.btn_right);
		// In edit mode the tap checks row a and shows delete instead of opening the details.
		click(center, R.id.rl_a);
		assertEquals(View.VISIBLE, center.findViewById(R.id.btn_del).getVisibility());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(center, R.id.btn_del);
		await(() -> shown(root, R.id.tv_unread_a) == null);
		// Code 2 comes back for the cleared type 5, while type 3, which still has its message,
		// answers 1.
		assertEquals(2, history("5").getInt("Code"));
		assertEquals(1, history("3").getInt("Code"));
		assertEquals("1", shown(root, R.id.tv_unread_b));
	}

	private JSONObject history(String type) {
		return server.call("GetHistoryExceptionMessage", "loginName", USER, "password", PWD, "deviceId",
				String.valueOf(AppData.GetInstance().getSelectDeviceId()), "pageNo", "1", "pageCount", "30",
				"notificationType", type);
	}

	private void pull(LJListView lv) {
		long t = SystemClock.uptimeMillis();
		// A 400 dp drag, converted to pixels by the screen density.
		float step = 400 * lv.getResources().getDisplayMetrics().density;
		// Down, move and up at the same x, with the move 400 dp lower, make up the pull.
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + step, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + step, 0));
	}

	private MsgDetails openSosDetails() throws Exception {
		MsgCenter center = openCenter();
		// The SOS row opens MsgDetails titled as an SOS alarm.
		click(center, R.id.rl_a);
		MsgDetails details = next(MsgDetails.class);
		assertEquals(text(R.string.sos_alarm), ((TextView) details.findViewById(R.id.tv_Title)).getText().toString());
		return details;
	}

	@Test
	public void detailsPageLoadMoreRefreshAndTapOpensThePlace() throws Exception {
		server.addWatch(SERIAL, WATCH_PHONE);
		// 31 SOS alarms, one more than a page of 30; the first and oldest has no address.
		for (int i = 0; i < 31; i++)
			server.reportAlarm(SERIAL, 5, "", i == 0 ? "" : "Street " + i, 22.5, 114.0);
		MsgDetails details = openSosDetails();
		LJListView lv = (LJListView) details.findViewById(R.id.lv);
		View more = details.findViewById(R.id.lj_footer_hint);
		// A full page of 30 (the header and footer are rows too) offers more.
		await(() -> lv.getCount() == 32);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertTrue(more.performClick());
		// Loading the 31st message brings back less than a page, so the footer hides.
		await(() -> lv.getCount() == 33);
		assertEquals(View.GONE, more.getVisibility());
		// The oldest has no address: its row shows none, also in a view recycled from a row with one.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("", ((TextView) lv.getAdapter().getView(31, row, lv).findViewById(R.id.tv_content_a)).getText().toString());

		// Pulling the header down fetches the messages newer than the newest shown, of this type only.
		server.reportAlarm(SERIAL, 3, "", "Battery Lane", 22.5, 114.0);
		server.reportAlarm(SERIAL, 5, "", "Harbour Road,Bay", 22.61, 114.02);
		pull(lv);
		await(() -> lv.getCount() == 34);
		assertTrue(((TextView) details.findViewById(R.id.lj_header_count)).getText().toString().contains("1"));

		// Position 1 is the newest, "Harbour Road,Bay", shown split at the comma and followed by
		// the message time.
		lv.performItemClick(null, 1, 1);
		MsgMap map = next(MsgMap.class);
		String info = ((TextView) map.findViewById(R.id.tv_contents)).getText().toString();
		assertTrue(info, info.startsWith("Harbour Road\nBay\n" + text(R.string.msg_time)));
		// A tap on the marker, dropped into place, hides its info window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		tapCentre(map.findViewById(R.id.map));
		assertEquals(null, map.findViewById(R.id.tv_contents));
	}

	@Test
	public void withGoogleMapsOutsideChinaTheTapOpensTheGoogleMap() throws Exception {
		// Installing the Google Maps package makes the tap open MsgMapG instead of MsgMap.
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		server.addWatch(SERIAL, WATCH_PHONE);
		server.reportAlarm(SERIAL, 5, "", "Hill Road", 22.5, 114.0);
		MsgDetails details = openSosDetails();
		LJListView lv = (LJListView) details.findViewById(R.id.lv);
		// One message plus the header and footer rows.
		await(() -> lv.getCount() == 3);
		lv.performItemClick(null, 1, 1);
		MsgMapG map = next(MsgMapG.class);
		String info = ((TextView) map.findViewById(R.id.tv_contents)).getText().toString();
		// A single-line address is followed directly by the time label.
		assertTrue(info, info.startsWith("Hill Road\n" + text(R.string.msg_time)));
		tapCentre(map.getSupportFragmentManager().findFragmentById(R.id.map).getView());
		assertEquals(null, map.findViewById(R.id.tv_contents));
	}
}
