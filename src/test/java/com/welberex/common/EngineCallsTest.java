/*
 * Makes the engine's calls into Java directly: audio events, music, text entry, message dialogs
 * and resource maps. Player state is checked through shadows and through the private player map
 * read by reflection. Each audio test starts its own AudioSystem and shuts it down and joins it in
 * finally, while Host.await runs the main looper as the audio thread acts on posted events. Dialog
 * tests build the activity from the Intent that the entry call posts.
 */
package com.welberex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.welberex.audio.AudioSystem;
import com.welberex.audio.AudioSystemEvent;
import com.welberex.audio.MusicChanger;
import com.welberex.nataliebrooks2.DemoActivity;
import com.welberex.nataliebrooks2.Host;
import com.welberex.nataliebrooks2.R;
import com.welberex.nataliebrooks2.dialogbox.DialogActivity;
import com.welberex.nataliebrooks2.dialogbox.NativeDialogAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** The calls that the engine makes into Java, with the engine stand-in loaded as DemoActivity loads it. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
	private Activity context;

	@Before
	public void loadEngine() throws Exception {
		// Class.forName runs DemoActivity's static initialisation, so whatever it loads is in
		// place before any engine call.
		Class.forName(DemoActivity.class.getName());
		context = Robolectric.buildActivity(Activity.class).setup().get();
		// Every shadowed player reports a 500 ms duration with no preparation delay, short enough
		// for the play-out test to advance the clock past it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** Started as DemoActivity starts it. */
	private AudioSystem startAudio() {
		AudioSystem audio = new AudioSystem(context);
		// Keys sounds by resource name without the track prefix, so "bell" and "click" resolve
		// here but music tracks do not.
		audio.init(GameResourcesHasher.GetResourcesWithoutPrefix("track"));
		return audio;
	}

	private static MediaPlayer player(int id) {
		// Reads the private static map from sound id to player; a missing id yields null, which
		// the tests take as the sign that the player was released.
		Map<Integer, MediaPlayer> players = ReflectionHelpers.getStaticField(AudioSystem.class, "mIdToPlayerMap");
		return players.get(id);
	}

	@Test
	public void soundsPlayByNameAndObeyCommands() throws Exception {
		AudioSystem audio = startAudio();
		try {
			// Each post returns an id at once while the sound starts later, so every state check
			// below is awaited.
			int looped = AudioSystem.postPlayEvent(AudioSystemEvent.PLAY_LOOPED, "bell");
			int once = AudioSystem.postPlayEvent(AudioSystemEvent.PLAY, "click");
			int unknown = AudioSystem.postPlayEvent(AudioSystemEvent.PLAY, "no_such_sound");
			Host.await(() -> AudioSystem.getSoundState(looped) == 2 && AudioSystem.getSoundState(once) == 2);
			assertTrue(player(looped).isLooping());
			assertFalse(player(once).isLooping());
			// An unknown name still gets an id, but its state never leaves 0.
			assertEquals(0, AudioSystem.getSoundState(unknown));

			AudioSystem.postCommandEvent(AudioSystemEvent.PAUSE, once);
			Host.await(() -> AudioSystem.getSoundState(once) == 0);
			AudioSystem.postCommandEvent(AudioSystemEvent.RESUME, once);
			Host.await(() -> AudioSystem.getSoundState(once) == 2);
			// The *_ALL commands take -1 as the id, and here they act on both live sounds.
			AudioSystem.postCommandEvent(AudioSystemEvent.PAUSE_ALL, -1);
			Host.await(() -> AudioSystem.getSoundState(looped) == 0 && AudioSystem.getSoundState(once) == 0);
			AudioSystem.postCommandEvent(AudioSystemEvent.RESUME_ALL, -1);
			Host.await(() -> AudioSystem.getSoundState(looped) == 2 && AudioSystem.getSoundState(once) == 2);

			AudioSystem.setVolume(0.5f);
			// setVolume reaches a live player at once, with no await.
			assertEquals(0.5f, shadowOf(player(looped)).getLeftVolume(), 0);
			AudioSystem.postCommandEvent(AudioSystemEvent.STOP, once);
			Host.await(() -> player(once) == null);

			// fadeSound ends by releasing the looped player, and the audio thread stays alive
			// afterwards.
			AudioSystem.fadeSound(looped, 0.3f);
			Host.await(() -> player(looped) == null);
			assertTrue(audio.isAlive());
		} finally {
			// Volume is static and shared across tests, so it is reset before the thread is shut
			// down and joined.
			AudioSystem.setVolume(1.0f);
			audio.shutdown();
			audio.join();
		}
	}

	@Test
	public void soundThatPlaysOutIsReleasedAndReported() throws Exception {
		AudioSystem audio = startAudio();
		try {
			int id = AudioSystem.postPlayEvent(AudioSystemEvent.PLAY, "bell");
			Host.await(() -> AudioSystem.getSoundState(id) == 2);
			MediaPlayer mp = player(id);
			// Idling 600 ms passes the 500 ms duration, so completion fires; the player is then
			// dropped from the map and released to END.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertNull(player(id));
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		} finally {
			audio.shutdown();
			audio.join();
		}
	}

	@Test
	public void musicLoopsOneTrackAtATime() {
		// MusicChanger reads a static context, which must be set before the first playMusic.
		MusicChanger.context = context;
		MusicChanger music = new MusicChanger();
		music.setVolume(0.3f);
		// Music runs on this thread with no await: the new player already loops at the volume set
		// before it was created.
		music.playMusic("track00menu");
		MediaPlayer first = ReflectionHelpers.getField(music, "mp");
		assertTrue(first.isPlaying());
		assertTrue(first.isLooping());
		assertEquals(0.3f, shadowOf(first).getLeftVolume(), 0);

		music.playMusic("track02game");
		MediaPlayer second = ReflectionHelpers.getField(music, "mp");
		// Starting a second track releases the first player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(second.isPlaying());
		music.pause();
		assertFalse(second.isPlaying());
		music.resume();
		assertTrue(second.isPlaying());

		// A name outside the track set releases the current player and leaves none in its place.
		music.playMusic("bell");
		assertNull(ReflectionHelpers.getField(music, "mp"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		music.playMusic("track07map");
		// closePlayer releases the running track and clears the field.
		music.closePlayer();
		assertNull(ReflectionHelpers.getField(music, "mp"));
	}

	/**
	 * Show posts an Intent, which nextStartedActivity picks up to build the DialogActivity; the
	 * text field fills in asynchronously, so it is awaited.
	 */
	private ActivityController<DialogActivity> showEditBox(String title, String text) throws Exception {
		GameEditBox.setContext(context);
		GameEditBox.Show(title, text);
		ActivityController<DialogActivity> dialog =
				Robolectric.buildActivity(DialogActivity.class, Host.nextStartedActivity()).setup();
		TextView shown = dialog.get().findViewById(R.id.text);
		Host.await(() -> text.equals(shown.getText().toString()));
		assertEquals(title, ((TextView) dialog.get().findViewById(R.id.title)).getText().toString());
		return dialog;
	}

	@Test
	public void textEntryHandsTheEditedTextOrCancelToTheEngine() throws Exception {
		ActivityController<DialogActivity> dialog = showEditBox("Your name", "Player");
		((TextView) dialog.get().findViewById(R.id.text)).setText("Alice");
		dialog.get().findViewById(R.id.ok).performClick();
		assertTrue(dialog.get().isFinishing());

		// The finished first dialog is kept until the second is showing, and is destroyed before
		// the cancel click.
		ActivityController<DialogActivity> finishing = dialog;
		dialog = showEditBox("Your name", "Alice");
		finishing.destroy();
		dialog.get().findViewById(R.id.cancel).performClick();
		assertTrue(dialog.get().isFinishing());
		dialog.destroy();
	}

	/**
	 * Runs the blocking call on its own thread and builds NativeDialogAdapter from the Intent that
	 * call posts. By the time the thread is WAITING, the latest alert is this one. The array lets
	 * the await lambda read the thread.
	 */
	private AlertDialog showMessage(Runnable call, Thread[] caller) throws Exception {
		caller[0] = new Thread(call);
		caller[0].start();
		Intent intent = Host.nextStartedActivity();
		Robolectric.buildActivity(NativeDialogAdapter.class, intent).setup();
		Host.await(() -> caller[0].getState() == Thread.State.WAITING);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void messageDialogHoldsTheCallerUntilDismissed() throws Exception {
		Thread[] caller = new Thread[1];
		AlertDialog alert = showMessage(() -> NativeDialogAdapter.showDialog(context, "Header", "Content"), caller);
		assertEquals("Header", shadowOf(alert).getTitle());
		assertEquals("Content", shadowOf(alert).getMessage());
		// After 100 ms with no button pressed, the caller is still blocked.
		Thread.sleep(100);
		assertTrue(caller[0].isAlive());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.await(() -> !caller[0].isAlive());

		// The resource-id overload with 0 as the message gives an empty message.
		alert = showMessage(() -> NativeDialogAdapter.showDialog(context, R.string.no_media_header, 0), caller);
		assertEquals(context.getString(R.string.no_media_header), shadowOf(alert).getTitle());
		assertEquals("", shadowOf(alert).getMessage().toString());
		// Dismissing without a button also releases the caller.
		alert.dismiss();
		Host.await(() -> !caller[0].isAlive());
	}

	@Test
	public void resourceMapsKeepOrDropAPrefix() {
		Map<String, Integer> tracks = GameResourcesHasher.GetResourcesWithPrefix("track");
		Map<String, Integer> sounds = GameResourcesHasher.GetResourcesWithoutPrefix("track");
		// The prefixed and unprefixed maps split the raw resources: 13 + 156 = 169, the size that
		// both return for a null prefix.
		assertEquals(13, tracks.size());
		assertEquals(R.raw.track07map, (int) tracks.get("track07map"));
		assertFalse(tracks.containsKey("bell"));
		assertEquals(156, sounds.size());
		assertEquals(R.raw.bell, (int) sounds.get("bell"));
		assertFalse(sounds.containsKey("track00menu"));
		assertEquals(169, GameResourcesHasher.GetResourcesWithPrefix(null).size());
		assertEquals(169, GameResourcesHasher.GetResourcesWithoutPrefix(null).size());
	}
}
