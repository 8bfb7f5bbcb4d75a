package com.welberex.nataliebrooks2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The start: plays the device as the host does, from Launcher to the game's first frame.
 * Run with `mvn -q test -Dtest=LaunchGame`; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame {
	/** Written straight to stderr, as the engine stand-in writes, so the lines come in order. */
	private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.err), true);

	@Test
	public void launch() throws Exception {
		out.println("mounting external storage");
		// Without mounted storage, Launcher shows the no-media alert and never starts the game.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		out.println("starting Launcher");
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

		Intent game;
		// Launcher starts the game from its own thread, so the main looper is run until the game
		// intent appears.
		while ((game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		File folder = new File(launcher.filePath);
		out.println("data folder " + folder);
		for (String name : folder.list()) {
			out.println("  " + name);
		}
		String path = game.getStringExtra(DemoActivity.FILE_NAME_KEY);
		out.println("Launcher started " + game + " with FILE_NAME " + path
				+ (launcher.isFinishing() ? "; Launcher finished" : ""));

		out.println("starting DemoActivity");
		// The same intent is passed on, so DemoActivity receives the FILE_NAME extra that Launcher
		// set.
		DemoActivity activity = Robolectric.buildActivity(DemoActivity.class, game).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		DemoRenderer renderer = ((DemoGLSurfaceView) content.getChildAt(0)).mRenderer;
		out.println("surface created");
		// No GL surface exists under Robolectric, so the renderer callbacks are called directly in
		// the order a device makes them.
		renderer.onSurfaceCreated(null, null);
		out.println("surface changed to 480x800");
		renderer.onSurfaceChanged(null, 480, 800);
		out.println("one frame");
		renderer.onDrawFrame(null);
	}
}
