/*
 * Runs DemoActivity from its launch Intent, through surface callbacks, input, pause and resume, to
 * destruction. Along the way it checks the static context fields the activity sets and the audio
 * it drives. @Before clears the MusicChanger singleton so each start gets fresh music state.
 * @After stops the activity's AudioSystem and quits any screen a test left alive. Destroying the
 * activity calls System.exit, so quit traps that call with a SecurityManager and returns the
 * status.
 */
package com.welberex.nataliebrooks2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.welberex.audio.AudioSystem;
import com.welberex.audio.AudioSystemEvent;
import com.welberex.audio.MusicChanger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	private ActivityController<DemoActivity> controller;

	@Before
	public void freshProcess() {
		ReflectionHelpers.setStaticField(MusicChanger.class, "instance", null);
		// A 60 s duration keeps sounds and music from playing out during a test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void quitGame() throws InterruptedException {
		// The AudioSystem comes from the activity's private field; @After runs even when the test
		// fails, so the thread is always joined.
		AudioSystem audio = ReflectionHelpers.getField(controller.get(), "audioSystemInstance");
		audio.shutdown();
		audio.join();
		// Tests that already called quit leave a destroyed activity, which is not destroyed again.
		if (!controller.get().isDestroyed())
			quit();
	}

	private DemoActivity start(String fileName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemoActivity.class)
				.putExtra(DemoActivity.FILE_NAME_KEY, fileName);
		controller = Robolectric.buildActivity(DemoActivity.class, intent).setup();
		return controller.get();
	}

	private DemoGLSurfaceView view() {
		// Takes the first child of the content frame as the GL view; the cast fails if a different
		// view comes first.
		return (DemoGLSurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content))
				.getChildAt(0);
	}

	/** Destroys the game screen, trapping its System.exit; returns the exit status, or null. */
	@SuppressWarnings("removal")
	private Integer quit() {
		Integer[] status = new Integer[1];
		// checkExit records the code and throws, so the exit unwinds out of destroy instead of
		// ending the JVM. The empty checkPermission lets every other check pass, including the
		// later reset to null.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			controller.destroy();
		} catch (RuntimeException exit) {
			if (status[0] == null)
				throw exit;
		} finally {
			// Removed in finally so later code runs with exits allowed again.
			System.setSecurityManager(null);
		}
		return status[0];
	}

	@Test
	public void gameStartShowsGlViewAndInitialisesEngine() throws Exception {
		DemoActivity activity = start("/game/data/");
		DemoRenderer renderer = view().mRenderer;
		assertTrue(view().getKeepScreenOn());
		assertSame(activity, DemoActivity.getContext());
		assertSame(activity, MusicChanger.context);

		// The first surface creation marks the activity started; the second call checks that a
		// repeat creation goes through.
		renderer.onSurfaceCreated(null, null);
		assertTrue((Boolean) ReflectionHelpers.getField(renderer, "activityStarted"));
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onDrawFrame(null);

		int id = AudioSystem.postPlayEvent(AudioSystemEvent.PLAY, "bell");
		// A sound posted after startup plays, which shows the activity started the audio thread.
		Host.await(() -> AudioSystem.getSoundState(id) == 2);
	}

	@Test
	public void emptyFileNameStopsTheRenderer() {
		// An empty file name makes surface creation throw instead of running the engine.
		start("");
		try {
			view().mRenderer.onSurfaceCreated(null, null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Unable to locate assets"));
		}
	}

	@Test
	public void keysAndTouchesGoToTheEngineButBackToAndroid() {
		start("/game/data/");
		DemoGLSurfaceView view = view();
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
		// Back is the one key here that the view returns false for, leaving it to Android; Home is
		// consumed like the letter key.
		assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
	}

	@Test
	public void pauseAndResumeReachSoundsAndMusic() throws Exception {
		start("/game/data/");
		int id = AudioSystem.postPlayEvent(AudioSystemEvent.PLAY_LOOPED, "bell");
		MusicChanger.getInstance().playMusic("track00menu");
		MediaPlayer music = ReflectionHelpers.getField(MusicChanger.getInstance(), "mp");
		Host.await(() -> AudioSystem.getSoundState(id) == 2);
		assertTrue(music.isPlaying());

		// Pausing the activity pauses both the looped sound, which changes asynchronously, and the
		// music, which changes at once.
		controller.pause();
		Host.await(() -> AudioSystem.getSoundState(id) == 0);
		assertFalse(music.isPlaying());

		controller.resume();
		Host.await(() -> AudioSystem.getSoundState(id) == 2);
		assertTrue(music.isPlaying());
	}

	@Test
	public void quitTellsEngineClosesMusicAndEndsProcess() {
		start("/game/data/");
		MusicChanger.getInstance().playMusic("track00menu");
		// Quitting exits with status 0, releases the music player and clears the static context.
		assertEquals(Integer.valueOf(0), quit());
		assertNull(ReflectionHelpers.getField(MusicChanger.getInstance(), "mp"));
		assertNull(DemoActivity.getContext());
	}

	@Test
	public void recreationAfterConfigurationChangeOnlyDetachesGlViewButAHandledOneStillQuits() {
		start("/game/data/");
		DemoGLSurfaceView view = view();
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.keyboardHidden = Configuration.KEYBOARDHIDDEN_YES;
		// A keyboardHidden change followed by recreate keeps the same GL view instance.
		controller.configurationChange(config);
		controller.recreate();
		assertSame(view, view());

		config.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
		// This change is applied without a recreate, and destroying the activity afterwards still
		// exits with 0.
		controller.configurationChange(config);
		assertEquals(Integer.valueOf(0), quit());
	}
}
