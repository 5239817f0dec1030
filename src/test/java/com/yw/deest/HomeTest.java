/*
 * Robolectric tests drive the signed-in Main screen through the `server` from AppTestCase. Each
 * test registers watches and position reports there, taps views, then waits until the title, the
 * info window text, toasts, dialogs or started activities match. PlaceNames answers reverse
 * geocoding from a static list that each test starts empty, so a report with an empty address
 * shows whatever place the test added. Whether the Google Maps package is installed decides if
 * Main hosts MainMapG or MainMap. The selection, login name and flags are read back from the
 * AppData and Application singletons, and info() rebuilds the expected info text from the server's
 * record of the last report.
 */
package com.yw.deest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amap.api.maps2d.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.Contents;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Main: the watch on the map (MainMap on AMap, MainMapG on Google), its commands, the drawer, the device list. */
@Config(shadows = HomeTest.PlaceNames.class)
public class HomeTest extends AppTestCase {
	/**
	 * A second watch for the multi-watch tests; its title shows its first five characters,
	 * "77000...", followed by the status.
	 */
	static final String SERIAL2 = "770000000000002", PHONE2 = "13900000002";

	/** Reverse geocoding answers with the place the test names. */
	@Implements(Geocoder.class)
	public static class PlaceNames {
		/**
		 * One list shared by every shadow instance and every test; getFromLocation returns this
		 * very object, so editing an Address already in it changes the next lookup's answer.
		 */
		static final List<Address> places = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// The coordinates and max are ignored, and an empty list means no place is known.
			return places;
		}
	}

	@Before
	public void noPlacesYet() {
		// Without this, the static list would carry places from one test into the next.
		PlaceNames.places.clear();
	}

	private static void place(String line) {
		// Each call appends one result whose first address line is the given text.
		Address place = new Address(Locale.ENGLISH);
		place.setAddressLine(0, line);
		PlaceNames.places.add(place);
	}

	private Main signInAt(String address) throws Exception {
		// The watch and its first report (22.5, 113.9, type "1" for GPS, 80% battery, status "1"
		// for Moving) exist before sign-in, so the first load already finds them.
		server.addWatch(SERIAL, WATCH_PHONE);
		server.reportLocation(SERIAL, 22.5, 113.9, "1", 80, "1", address);
		return signIn();
	}

	private static void installGoogleMaps() {
		// With this package present Main is expected to show MainMapG; without it, MainMap.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.google.android.apps.maps");
	}

	/** The watch reports a fix; the app's own refresh broadcast stands in for the next poll. */
	private void fix(boolean later, String dataType, int battery, String status, String address) throws Exception {
		// When later is true, the loop spins until the clock's second changes: a report made at
		// second 1000.9 waits until 1001, so its time is newer than the previous report's.
		long second = System.currentTimeMillis() / 1000;
		while (later && System.currentTimeMillis() / 1000 == second)
			Thread.sleep(20); // fix times have whole seconds
		// Every report from fix() lands at 22.6, 114.0 for SERIAL.
		server.reportLocation(SERIAL, 22.6, 114.0, dataType, battery, status, address);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Contents.BrodcastForNewLocation));
	}

	private String info(String address, int battery, String type) throws Exception {
		// Reads the time the server stored for the selected watch as "yyyy/MM/dd HH:mm:ss" in UTC
		// and converts it to the default zone at minute precision; 02:30:15 UTC becomes 10:30
		// under Asia/Shanghai.
		String utc = server.call("GetLocation", "loginName", USER, "password", PWD, "deviceId", selected()).getString("DeviceUtcDate");
		String local = LocalDateTime.parse(utc, DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")).atZone(ZoneOffset.UTC)
				.withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		// Three lines, as the info window shows them: the address, the battery and positioning
		// type, then the local time of the last report.
		return address + "\nBattery: " + battery + "%   Positioning: " + type + "\nLast located: " + local;
	}

	private static String selected() {
		return String.valueOf(AppData.GetInstance().getSelectDeviceId());
	}

	private static String text(Activity a, int id) {
		TextView view = (TextView) a.findViewById(id);
		// A missing view reads as "", so a removed info window and an empty one compare alike.
		return view == null ? "" : view.getText().toString();
	}

	private static String title() {
		return Main.tv_Title.getText().toString();
	}

	private static String dialogTitle() {
		// Returns "" when the latest dialog has no title view.
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title);
		return title == null ? "" : title.getText().toString();
	}

	private static String started() {
		// Consumes the next started activity from the queue, so each call sees a later start.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	/** Taps the drawer button; drawn frames let the drawer slide. */
	private static void toggleDrawer(Main main) {
		click(main, R.id.btn_left);
		// Drawing the decor view on every frame lets drawing-driven animation advance; 50 frames
		// of 16 ms give 800 ms of looper time.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 50; i++) {
			main.getWindow().getDecorView().draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private static Dialog dialogFor(Activity activity, int id) {
		click(activity, id);
		return ShadowDialog.getLatestDialog();
	}

	private static EditText field(Dialog dialog) {
		return (EditText) dialog.findViewById(R.id.et);
	}

	private static void confirm(Activity activity, int id) {
		// Opens the dialog behind the view and presses its OK button.
		click(dialogFor(activity, id).getWindow().getDecorView(), R.id.btn_OK);
	}

	private int bind(String serial) throws Exception {
		// The watch is created on the server first, then bound to the account; the returned value
		// is the server's device id.
		int id = server.addWatch(serial, PHONE2);
		server.call("AddDevice", "loginName", USER, "password", PWD, "serialNumber", serial);
		return id;
	}

	private static int battery(Main main) {
		// The drawable resource the battery icon was created from, compared against
		// R.drawable.batteryN.
		return shadowOf(((ImageView) main.findViewById(R.id.iv_electricity)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void amapShowsTheWatchAndFollowsItsStatusFixTypeAndGeocodedAddress() throws Exception {
		// The default zone is pinned for this test and restored in finally, so the expected time
		// does not depend on the host's zone and later tests get the host zone back.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			Main main = signInAt("Street 1,City");
			// No Google Maps package is installed, so the content frame holds the AMap fragment.
			assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainMap);
			await(() -> title().equals("86000... (Moving)"));
			// The reported "Street 1,City" appears split at the comma into two lines, and type "1"
			// reads as GPS.
			assertEquals(info("Street 1\nCity", 80, "GPS"), text(main, R.id.tv_contents));
			MapView map = (MapView) main.findViewById(R.id.map);
			assertEquals(22.5, map.getMap().getCameraPosition().target.latitude, 1e-9);
			click(main, R.id.btn_amplification);
			// One press in moves the zoom to 16, and one press out brings it back to 15.
			assertEquals(16, map.getMap().getCameraPosition().zoom, 0);
			click(main, R.id.btn_shrink);
			assertEquals(15, map.getMap().getCameraPosition().zoom, 0);

			place("2 Market Road");
			// The reported address is empty, so the geocoded place shows; type "3" reads as WIFI
			// and status "2" as Still.
			fix(true, "3", 60, "2", "");
			await(() -> title().equals("86000... (Still)"));
			await(() -> text(main, R.id.tv_contents).equals(info("2 Market Road", 60, "WIFI")));
			// A reported address wins over the geocoder's; type "2" reads as LBS and status "0" as
			// Offline.
			fix(true, "2", 60, "0", "Street 3");
			await(() -> title().equals("86000... (Offline)"));
			assertEquals(info("Street 3", 60, "LBS"), text(main, R.id.tv_contents));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the marker drops into place
			tapCentre(map);
			// Tapping the marker removes the info window, so its text reads "".
			assertEquals("", text(main, R.id.tv_contents));

			// A new view of the map polls with one thread, not two.
			Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// The polling thread is read by reflection before the detach and attach, and it has to
			// end within a second once the view is rebuilt.
			Thread polling = ReflectionHelpers.getField(home, "locationThread");
			main.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
			main.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
			polling.join(1000);
			assertFalse(polling.isAlive());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void googleMapShowsTheWatchWithGeocodedAddressAndZooms() throws Exception {
		installGoogleMaps();
		place("1 Harbour Street");
		Main main = signInAt("");
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The installed Google Maps package makes Main pick MainMapG.
		assertTrue(fragment instanceof MainMapG);
		await(() -> title().equals("86000... (Moving)"));
		await(() -> text(main, R.id.tv_contents).equals(info("1 Harbour Street", 80, "GPS")));
		GoogleMap map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		// The camera is centred on the first report's longitude, 113.9.
		assertEquals(113.9, map.getCameraPosition().target.longitude, 1e-9);
		click(main, R.id.btn_amplification);
		// On this map one press in gives zoom 19 and one press out gives 18.
		assertEquals(19, map.getCameraPosition().zoom, 0);
		click(main, R.id.btn_shrink);
		assertEquals(18, map.getCameraPosition().zoom, 0);

		// Changes the Address already in the shared list; its two geocoded lines then show joined
		// by a comma, not split as on AMap.
		PlaceNames.places.get(0).setAddressLine(1, "Harbourside");
		fix(true, "1", 70, "1", "");
		await(() -> text(main, R.id.tv_contents).equals(info("1 Harbour Street,Harbourside", 70, "GPS")));
		// A tap on the watch hides its info window, and the next fix leaves it hidden.
		tapCentre(fragment.getChildFragmentManager().findFragmentById(R.id.map).getView());
		assertEquals("", text(main, R.id.tv_contents));
		// Status "2" changes the title to Still without reopening the hidden info window.
		fix(true, "1", 70, "2", "");
		await(() -> title().equals("86000... (Still)"));
		assertEquals("", text(main, R.id.tv_contents));
	}

	@Test
	public void theGoogleMapComesBackWhenMainIsRecreated() throws Exception {
		installGoogleMaps();
		signIn();
		// setup() then recreate() rebuilds Main from saved state, and the map fragment must still
		// be the Google one.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup().recreate();
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainMapG);
	}

	@Test
	public void updateLocationWaitsForANewerFixOrGivesUpAfterAMinute() throws Exception {
		Main main = signInAt("Street 1");
		View button = main.findViewById(R.id.btn_update_location), loading = main.findViewById(R.id.avl);
		await(() -> title().endsWith("(Moving)"));
		// While it waits, the button hides behind the loading view and the server queues one
		// UpdateLocation command for the watch.
		click(main, R.id.btn_update_location);
		await(() -> loading.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, button.getVisibility());
		assertEquals("[UpdateLocation]", server.commands(SERIAL).toString());
		// later is true, so this report's time is newer than the first; that newer report ends the
		// wait with the success toast.
		fix(true, "1", 80, "1", "Street 2");
		awaitToast(R.string.location_suc);
		assertEquals(View.INVISIBLE, loading.getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());

		click(main, R.id.btn_update_location);
		await(() -> loading.getVisibility() == View.VISIBLE);
		// 61 seconds of looper time pass the one-minute limit without a newer report.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(text(R.string.no_location_info), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, button.getVisibility());

		// With the device deleted on the server, sending the command fails.
		server.call("DeleteDevice", "loginName", USER, "password", PWD, "deviceId", selected());
		click(main, R.id.btn_update_location);
		awaitToast(R.string.send_command_fail);
	}

	@Test
	public void guardSavesTheNumberAndSendsItToTheWatch() throws Exception {
		Main main = signIn();
		Dialog dialog = dialogFor(main, R.id.btn_defend);
		// The guard number starts out as the login name, USER.
		assertEquals(USER, field(dialog).getText().toString());
		field(dialog).setText(" 13700000000 ");
		// The spaces around the typed number are trimmed before it is sent and saved.
		click(dialog.getWindow().getDecorView(), R.id.btn_OK);
		awaitToast(R.string.send_command_success);
		assertEquals("[Guard,13700000000]", server.commands(SERIAL).toString());
		assertEquals("13700000000", field(dialogFor(main, R.id.btn_defend)).getText().toString());
	}

	@Test
	public void callDialsTheWatchAndSavesAChangedNumber() throws Exception {
		Main main = signIn();
		Dialog dialog = dialogFor(main, R.id.btn_call_out);
		assertEquals(WATCH_PHONE, field(dialog).getText().toString());
		field(dialog).setText(PHONE2);
		// The call button dials the typed number and also saves it, both in Application's device
		// model and on the server.
		click(dialog.getWindow().getDecorView(), R.id.btn_call);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + PHONE2, call.getDataString());
		await(() -> PHONE2.equals(Application.getInstance().getDeviceModel().getCellPhone()));
		assertEquals(PHONE2, server.call("GetDeviceInfo", "loginName", USER, "password", PWD, "deviceId", selected()).getString("CellPhone"));
		assertEquals(PHONE2, field(dialogFor(main, R.id.btn_call_out)).getText().toString());
	}

	@Test
	public void drawerShowsTheWatchBatteryAndFirmwareNotice() throws Exception {
		Main main = signInAt("Street 1");
		await(() -> title().endsWith("(Moving)"));
		// Opens the drawer, whose header shows the name, phone and battery of the selected watch.
		toggleDrawer(main);
		assertEquals("86000...", text(main, R.id.tv_name));
		assertEquals(WATCH_PHONE, text(main, R.id.tv_phone));
		assertEquals("80%", text(main, R.id.tv_electricity));
		assertEquals(R.drawable.battery5, battery(main));
		// Thresholds: 76 is the lowest level shown as battery5, 75 drops to battery4, and 50, 25
		// and 0 map to battery3, battery2 and battery1.
		int[][] levels = {{76, R.drawable.battery5}, {75, R.drawable.battery4}, {50, R.drawable.battery3}, {25, R.drawable.battery2}, {0, R.drawable.battery1}};
		for (int[] level : levels) {
			// Each round closes the drawer, reports the new level and reopens the drawer before
			// reading it.
			toggleDrawer(main);
			// later is false here: the await below on the stored battery, not a newer report time,
			// confirms the update.
			fix(false, "1", level[0], "1", "Street 1");
			await(() -> Application.getInstance().getLocationModel().getBattery().equals(String.valueOf(level[0])));
			toggleDrawer(main);
			assertEquals(level[0] + "%", text(main, R.id.tv_electricity));
			assertEquals(level[1], battery(main));
		}
		click(main, R.id.ll_watch_update);
		// The notice is a custom toast view with text and an animated icon.
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals(text(R.string.watch_update), ((TextView) toast.findViewById(R.id.tv_toast)).getText().toString());
		assertTrue(toast.findViewById(R.id.iv_toast).getAnimation() != null);
	}

	@Test
	public void shutdownAndResetReachTheWatchAndAFailureSaysSo() throws Exception {
		Main main = signIn();
		confirm(main, R.id.ll_info_shut);
		awaitToast(R.string.send_command_success);
		assertTrue(server.commands(SERIAL).contains("RemoteShutdown"));

		// With the device gone from the server, both shutdown and reset fail with a toast, and
		// Main stays open.
		server.call("DeleteDevice", "loginName", USER, "password", PWD, "deviceId", selected());
		confirm(main, R.id.ll_info_shut);
		awaitToast(R.string.send_command_fail);
		// Cleared so the next awaitToast cannot match the previous failure toast.
		ShadowToast.reset();
		confirm(main, R.id.ll_info_relieve);
		awaitToast(R.string.send_command_fail);
		assertFalse(main.isFinishing());

		// Rebinding the same serial lets the reset succeed; Main then finishes, Login opens and
		// auto login is turned off.
		bind(SERIAL);
		confirm(main, R.id.ll_info_relieve);
		await(() -> main.isFinishing());
		assertEquals(text(R.string.reset_success) + "," + text(R.string.relogin), ShadowToast.getTextOfLatestToast());
		// The two failed attempts left no command, so the list holds only the first shutdown and
		// the reset.
		assertEquals("[RemoteShutdown, Reset]", server.commands(SERIAL).toString());
		assertEquals(Login.class.getName(), started());
		assertFalse(AppData.GetInstance().getLoginAuto());
	}

	@Test
	public void unbindSelectsTheNextWatchOnTheGoogleMapThenSignsOut() throws Exception {
		installGoogleMaps();
		Main main = signIn();
		int second = bind(SERIAL2);
		// SERIAL2 reports status "2", hence "(Still)" once it is selected.
		server.reportLocation(SERIAL2, 30.1, 120.2, "1", 55, "2", "Lake Road");
		// Unbinding the selected watch moves the selection to the other bound watch.
		confirm(main, R.id.ll_unbind);
		await(() -> AppData.GetInstance().getSelectDeviceId() == second);
		await(() -> title().equals("77000... (Still)"));
		toggleDrawer(main);
		assertEquals("77000...", text(main, R.id.tv_name));
		assertEquals(PHONE2, text(main, R.id.tv_phone));

		// Unbinding the last watch signs out: Main finishes, Login opens and the stored password
		// is emptied.
		confirm(main, R.id.ll_unbind);
		await(() -> main.isFinishing());
		assertEquals(Login.class.getName(), started());
		assertEquals("", AppData.GetInstance().getPwd());
	}

	@Test
	public void logoutStopsPollingAndOpensLogin() throws Exception {
		Main main = signIn();
		confirm(main, R.id.ll_logout);
		// Logout finishes Main at once, with no await, and stops MService.
		assertTrue(main.isFinishing());
		assertEquals(Login.class.getName(), started());
		assertEquals("com.yw.service.MService", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertFalse(AppData.GetInstance().getLoginAuto());
	}

	@Test
	public void versionCheckOnceADayWithBadgeDialogAndUpdateScreen() throws Exception {
		String url = "http://127.0.0.1/deest.apk";
		server.setAppVersion(2, url);
		Main main = signIn();
		// Sign-in checks the version and shows a dialog titled has_new plus a badge, and its OK
		// button opens the url.
		await(() -> dialogTitle().equals(text(R.string.has_new)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_new).getVisibility());
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_OK);
		assertEquals(url, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		int shown = ShadowDialog.getShownDialogs().size();
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // GetDeviceInfo's progress dialog, none for a second check

		// The upgrade screen shows its update row while the server's version is newer, and
		// confirming the row opens the url.
		click(again, R.id.ll_info_upgrade);
		AppUpdata update = next(AppUpdata.class);
		await(() -> update.findViewById(R.id.ll_updata).getVisibility() == View.VISIBLE);
		confirm(update, R.id.ll_updata);
		assertEquals(url, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// Version 1 counts as current, so a new AppUpdata toasts is_new and hides the row.
		server.setAppVersion(1, url);
		AppUpdata current = Robolectric.buildActivity(AppUpdata.class).setup().get();
		awaitToast(R.string.is_new);
		assertEquals(View.INVISIBLE, current.findViewById(R.id.ll_updata).getVisibility());
	}

	/**
	 * The request DeviceList was started with, kept so its result can be delivered back to Main.
	 */
	private IntentForResult opened;

	/**
	 * Builds DeviceList from the intent Main started for result and waits until the list shows
	 * count rows.
	 */
	private DeviceList openDeviceList(Main main, int count) throws Exception {
		click(main, R.id.ll_device_list);
		opened = shadowOf(main).getNextStartedActivityForResult();
		DeviceList list = Robolectric.buildActivity(DeviceList.class, opened.intent).setup().get();
		await(() -> ((ListView) list.findViewById(R.id.lv)).getAdapter().getCount() == count);
		return list;
	}

	@Test
	public void deviceListSelectsAnotherWatchAndMainFollows() throws Exception {
		Main main = signIn();
		int second = bind(SERIAL2);
		server.reportLocation(SERIAL2, 30.1, 120.2, "1", 55, "2", "Lake Road");
		DeviceList list = openDeviceList(main, 2);
		// Main is paused before the selection and resumed after the result, as when DeviceList
		// covers it.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		((ListView) list.findViewById(R.id.lv)).performItemClick(null, 1, 1);
		// The tap on position 1, the second watch, stores it as selected and finishes the list.
		assertTrue(list.isFinishing());
		assertEquals(second, AppData.GetInstance().getSelectDeviceId());
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		await(() -> text(main, R.id.tv_name).equals("77000...") && text(main, R.id.tv_phone).equals(PHONE2));
		await(() -> title().equals("77000... (Still)"));
	}

	@Test
	public void deviceListDeletesWatchesInEditModeRoundAfterRound() throws Exception {
		Main main = signIn();
		bind(SERIAL2);
		int third = bind("660000000000003");
		DeviceList list = openDeviceList(main, 3);
		ListView lv = (ListView) list.findViewById(R.id.lv);
		// btn_right enters edit mode, where a row tap picks that row for btn_del.
		click(list, R.id.btn_right);
		lv.performItemClick(null, 1, 1);
		confirm(list, R.id.btn_del);
		awaitToast(R.string.del_success);
		await(() -> lv.getAdapter().getCount() == 2);

		ShadowToast.reset();
		// Renames the third watch to "Tom" on the server, with every other field empty.
		server.call("UpdateDeviveInfo", "loginName", USER, "password", PWD, "deviceId", String.valueOf(third), "deviceName", "Tom",
				"height", "", "weight", "", "birthday", "", "gender", "", "relationship", "");
		click(list, R.id.btn_right);
		lv.performItemClick(null, 0, 0); // the selected watch
		// Deleting the selected watch moves the selection to the one left, and its renamed details
		// are loaded.
		confirm(list, R.id.btn_del);
		awaitToast(R.string.del_success);
		await(() -> lv.getAdapter().getCount() == 1);
		assertEquals(third, AppData.GetInstance().getSelectDeviceId());
		assertEquals("Tom", Application.getInstance().getDeviceModel().getDeviceName());

		click(list, R.id.btn_left);
		// Even a cancelled result makes Main show the new selection's name.
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		await(() -> text(main, R.id.tv_name).equals("Tom"));
	}

	@Test
	public void mainGIsRegisteredAndOpens() throws Exception {
		signIn();
		// getActivityInfo throws if MainG is not declared, which fails the test.
		RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
				new ComponentName(RuntimeEnvironment.getApplication(), MainG.class), 0);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(114.05);
		// The phone's last known GPS location, for MainG's own map.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Type 2, as from a notification, makes MainG open MsgCenter exactly once.
		Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), MainG.class).putExtra("type", 2);
		MainG mainG = Robolectric.buildActivity(MainG.class, fromNotification).setup().get();
		assertFalse(mainG.isFinishing());
		// MainG names the watch by its full serial, not shortened.
		assertEquals(SERIAL, text(mainG, R.id.tv_name));
		assertEquals(MsgCenter.class.getName(), started());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The phone's fix adds the marker, whose info window names the watch.
		await(() -> text(mainG, R.id.tv_contents).equals(SERIAL));
		// Shutdown is expected to work from MainG as well.
		confirm(mainG, R.id.ll_info_shut);
		awaitToast(R.string.send_command_success);
	}
}
