/*
 * Lets tests wait for work on the app's background threads by polling a condition while draining
 * the main looper, so tasks those threads post get run.
 */
package com.welberex.nataliebrooks2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Plays the host for the tests: runs the main looper while the app's own threads work. */
public class Host {

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 15 s, idling the main looper and sleeping 20 ms between polls.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last idle runs tasks posted between the previous idle and the successful check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent nextStartedActivity() throws InterruptedException {
		Intent[] started = new Intent[1];
		// The array hands the polled Intent out of the lambda; polling also removes it from the
		// queue.
		await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return started[0];
	}
}
