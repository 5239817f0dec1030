/*
 * Checks that an uncaught exception on any thread leaves a log under the app's files, in "crash".
 * A named worker throws, and joining it lets the handler finish before exactly one log is
 * expected.
 */
package com.yw.deest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash logging as Application installs CrashHandler at start. */
@RunWith(RobolectricTestRunner.class)
public class CrashLoggingTest {

	@Test
	public void anUncaughtExceptionOnAWorkerLeavesItsLogUnderTheAppsFiles() throws Exception {
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("no reply");
		}, "poller");
		worker.start();
		worker.join();
		File[] logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").listFiles();
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		// The log names the thread and the exception with its message.
		assertTrue(log, log.contains(" poller\n") && log.contains("IllegalStateException: no reply"));
	}
}
