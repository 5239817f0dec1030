package com.yw.deest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.yw.db.DbOpenHelper;
import com.yw.utils.AppData;
import com.yw.utils.Contents;

import deest.server.BackendStandIn;

import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Starts the backend stand-in on the port of deest.server for each test and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final String USER = "13800000001", PWD = "secret", SERIAL = "860000000000001", WATCH_PHONE = "13900000009";
	protected BackendStandIn server;

	@Before
	public void startServer() throws Exception {
		// The app's singletons outlive a test in Robolectric's class loader: each test starts from a fresh install.
		ReflectionHelpers.setStaticField(AppData.class, "instance", null);
		ReflectionHelpers.setStaticField(DbOpenHelper.class, "instance", null);
		server = BackendStandIn.start(URI.create(Contents.Ip).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; replies come from the stand-in on other threads. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Builds and shows the activity the app started last; fails when it started none. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Class<T> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
		return (T) Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits for the toast with this string, the app's answer to a reply. */
	protected static void awaitToast(int id) throws Exception {
		await(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(View root, int id) {
		View view = root.findViewById(id);
		assertNotNull("no view " + id, view);
		assertTrue(view.performClick());
	}

	protected static void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	/** Taps the middle of a map, where the camera looks. */
	protected static void tapCentre(View map) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
	}

	/** An account with one watch, signed in through Login as the launcher starts it: Main comes up. */
	protected Main signIn() throws Exception {
		server.addAccount(USER, PWD);
		server.addWatch(SERIAL, WATCH_PHONE);
		server.call("AddDevice", "loginName", USER, "password", PWD, "serialNumber", SERIAL);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.et_login_name, USER);
		type(login, R.id.et_password, PWD);
		click(login, R.id.btn_login);
		await(() -> login.isFinishing());
		return next(Main.class);
	}
}
