package com.welberex.nataliebrooks2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private static void awaitRunnerEnd() throws InterruptedException {
		Host.await(() -> ReflectionHelpers.getStaticField(Launcher.class, "runner") == null);
	}

	@Test
	public void firstLaunchUnpacksBundledArchiveAndStartsGame() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

		Intent game = Host.nextStartedActivity();
		awaitRunnerEnd();
		assertTrue(new File(launcher.filePath, "placeholder.txt").length() > 0);
		assertTrue(new File(launcher.filePath, "copy_completed.txt").exists());
		assertEquals(DemoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(launcher.filePath, game.getStringExtra(DemoActivity.FILE_NAME_KEY));
		assertTrue(launcher.isFinishing());
	}
}
