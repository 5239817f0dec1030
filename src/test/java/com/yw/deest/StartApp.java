/*
 * Launches the app as a launcher would, under Robolectric, against a BackendStandIn server
 * listening on the port of Contents.Ip. It then prints the class of the screen it reached and the
 * text of its visible, non-empty text views. start resolves the launch intent's component to an
 * Activity class, runs it through setup, drains the main looper, and walks the window with print.
 * The server is stopped in finally, even when a step throws.
 */
package com.yw.deest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yw.utils.Contents;

import deest.server.BackendStandIn;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher would, in Robolectric as its host, against the backend stand-in (README: Start). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The port is taken from the app's own server address, so the app's requests reach this
		// server without any change to Contents.
		BackendStandIn server = BackendStandIn.start(URI.create(Contents.Ip).getPort());
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
			// Runs the tasks that were posted to the main looper during setup, so the printed tree
			// includes their effect.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Started " + activity.getClass().getName() + " against " + Contents.Ip);
			print(activity.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		// An INVISIBLE or GONE view ends the walk for its whole subtree, so its children are never
		// printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
