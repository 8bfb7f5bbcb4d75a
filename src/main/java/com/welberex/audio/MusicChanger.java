/*
 * Plays one looping background music track at a time, chosen by name from raw resources whose
 * names start with "track". The static context must be set before playMusic, and the last
 * constructed instance is reachable through getInstance. The volume is kept in mVolume so a track
 * started later uses the last value set.
 */
package com.welberex.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.welberex.common.GameResourcesHasher;

import java.util.HashMap;

public class MusicChanger {

	private MediaPlayer mp;
	public static Context context = null;

	static MusicChanger instance = null;

	protected String filePath = Environment.getExternalStorageDirectory()
			.getPath() + "/Android/data/com.welberex.nataliebrooks2/";

	private float mVolume = 1.0f;

	public MusicChanger ()
	{
		instance = this;
	}

	private  HashMap <String, Integer> hashResources;

	public static MusicChanger getInstance ()
	{
		return instance;
	}

	public void closePlayer ()
	{
		Log.v ("Media Player", "close player");
		if (mp != null)
		{
			mp.stop ();
			mp.release ();
			// Setting mp to null lets pause, resume and setVolume skip work when nothing plays.
			mp = null;
		}
	}

	public void playMusic (String filename)
	{
		// The current track is stopped first, so an unknown name leaves no music playing.
		closePlayer ();

		Log.v ("Media Player", "play music " + filename);

		HashMap<String, Integer> hashes =
				GameResourcesHasher.GetResourcesWithPrefix ("track");

		if (!hashes.containsKey (filename))
		{
			Log.v ("Media Player", "no file " + filename);
		}
		else
		{
			Integer hash = hashes.get (filename);

			Log.v ("Media Player", "hash is " + hash);

			mp = MediaPlayer.create (context, hash);
			mp.setLooping (true);
			mp.setVolume (mVolume, mVolume);
			mp.start ();
		}
	}

	public void setVolume (float f)
	{
		mVolume = f;
		if (mp != null)
		{
			mp.setVolume (mVolume, mVolume);
		}
	}
	
	public void pause ()
	{
		if (mp != null)
		{
			mp.pause ();
		}
	}
	
	public void resume ()
	{
		if (mp != null)
		{
			mp.start ();
		}
	}

}
