/*
 * Plays short sounds on its own background thread. Static methods hand out sound IDs and queue
 * AudioSystemEvent commands from any thread; run drains that queue on each pass of a loop that
 * sleeps about 50 ms, creating, pausing, resuming, stopping and fading MediaPlayer instances. Two
 * maps link each ID to its player both ways, so commands find a player by ID and completion
 * callbacks find the ID by player. init must be called with the sound-name-to-resource map to
 * start the thread; shutdown ends the loop, which then releases every remaining player. Native
 * soundCompleted is told when a sound finishes or fades out.
 */
package com.welberex.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class AudioSystem extends Thread implements MediaPlayer.OnCompletionListener
{
	/**
	 * Commands posted by the static methods from any thread and consumed only by run.
	 */
	private static LinkedBlockingQueue <AudioSystemEvent> mEvents = new LinkedBlockingQueue <AudioSystemEvent> ();
	private static List <FadeInfo> mFades = new LinkedList <FadeInfo> ();
	/**
	 * The ID-to-player and player-to-ID maps are kept in step and are read or changed only while
	 * holding mPlayersMapLock.
	 */
	private static TreeMap <Integer, MediaPlayer> mIdToPlayerMap = new TreeMap <Integer, MediaPlayer> ();
	private static HashMap <MediaPlayer, Integer> mPlayerToIDMap = new HashMap <MediaPlayer, Integer> ();
	private static ReentrantLock mPlayersMapLock = new ReentrantLock ();
	private static int mLastSoundID = 0;
	
	/**
	 * Master volume applied to new players and used as the starting level of every fade step.
	 */
	static float currentVolume = 1.0f;
	
	private Context mContext;
	private HashMap <String, Integer> mResources;
	
	private volatile boolean mIsRunning = false;

	public AudioSystem (Context context)
	{
		mContext = context;
	}

	public boolean init(HashMap <String, Integer> resources)
	{
		mResources = resources;
		mIsRunning = true;
		start ();
		return true;
	}
	
	public void shutdown ()
	{
		mIsRunning = false;
	}
	
	// 2 when the sound is playing, 0 otherwise
	public static int getSoundState (int id)
	{
		mPlayersMapLock.lock ();
		MediaPlayer mp = mIdToPlayerMap.get (id);
		// A paused sound also reports 0, as does an ID that was never started, was stopped or has
		// finished, since those have no map entry.
		int state = mp != null? (mp.isPlaying () ? 2 : 0) : 0;
		mPlayersMapLock.unlock ();
		return state;
	}	
	
	public static int postPlayEvent(int type, String soundName)
	{	
		// The ID is handed out before the player exists, so the caller can pass it to later
		// commands; those are queued behind the play and run after it. If the name has no resource
		// or the player cannot be created, the ID never maps to a player and later commands for it
		// do nothing.
		int id = mLastSoundID;
		mLastSoundID++;
		AudioSystemEvent event = new AudioSystemEvent(type, id, soundName);
		try
		{
			mEvents.put (event);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return id;
	}
	
	public static void fadeSound (int id, float time)
	{
		// time is in seconds; run converts it to milliseconds when the fade starts.
		AudioSystemEvent event = new AudioSystemEvent(AudioSystemEvent.FADE, id, "", time);
		try
		{
			mEvents.put (event);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}	
	
	public static void postCommandEvent ( int type, int id )
	{
		AudioSystemEvent event = new AudioSystemEvent (type, id, null);
		try
		{
			mEvents.put (event);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void setVolume (float f)
	{
		Log.v ("AudioSystem", "I have the volume " + f);
		currentVolume = f;
		mPlayersMapLock.lock ();
		// Changing the volume mid-fade also changes the fade, because each fade step is scaled by
		// currentVolume.
		Set <Integer> keys = mIdToPlayerMap.keySet ();
		for (Integer key : keys)
		{
			MediaPlayer value = mIdToPlayerMap.get (key);
			value.setVolume (currentVolume, currentVolume);
		}
		mPlayersMapLock.unlock ();		
		
	}


	@Override
	public void run ()
	{
		while (mIsRunning)
		{
			// Fades are stepped once per loop pass, before any queued events are handled.
			if (!mFades.isEmpty ())
			{
				mPlayersMapLock.lock ();
				long currentTime = System.currentTimeMillis (); 
				// Finished fades are collected and removed after the loop, since removing from
				// mFades while iterating it would throw ConcurrentModificationException.
				LinkedList <FadeInfo> emptyFades = new LinkedList <FadeInfo> ();
				for (FadeInfo fi: mFades)
				{
					MediaPlayer currentPlayer = mIdToPlayerMap.get (fi.mId); 
					if (currentPlayer == null)
					{
						// The sound was already stopped or finished, so its fade is dropped.
						emptyFades.add (fi);
					}
					else
					{
						// The cast makes this a float division; as long values it would truncate
						// to 0 mid-fade. Example: a 2 s fade started at 1000 ms ends at 3000 ms;
						// at 2000 ms the volume is (3000-2000)/(3000-1000) = 0.5 times
						// currentVolume, and from 3000 ms on it is at most 0, so the sound is
						// stopped.
						float newVolume =  (float) (fi.mFadeTime - currentTime) / (fi.mFadeTime - fi.mTimestamp) * currentVolume;
						if (newVolume <= 0)
						{
							soundCompleted (fi.mId);
							mIdToPlayerMap.remove (fi.mId);
							mPlayerToIDMap.remove (currentPlayer);
							currentPlayer.stop ();
							currentPlayer.release ();
							emptyFades.add (fi);
						}
						else
						{
							currentPlayer.setVolume (newVolume, newVolume);
						}
					}
				}
				mFades.removeAll (emptyFades);
				mPlayersMapLock.unlock ();
			}
			while (!mEvents.isEmpty ())
			{
				try
				{
					// take does not block here, because the queue was just checked as non-empty
					// and no other code takes from it.
					AudioSystemEvent event = mEvents.take ();
					switch (event.mType)
					{
					case AudioSystemEvent.PLAY:
					case AudioSystemEvent.PLAY_LOOPED:
						Integer resID = mResources.get (event.mSoundName);
						if (resID != null) 
						{
							MediaPlayer mp = MediaPlayer.create (mContext, resID);
							if (mp != null)
							{
								mPlayersMapLock.lock ();
								// Maps are filled before start so that onCompletion can find the
								// ID of this player.
								mIdToPlayerMap.put (event.mID, mp);
								mPlayerToIDMap.put (mp, event.mID);
								mPlayersMapLock.unlock ();
								mp.setOnCompletionListener (this);
								// Looped players do not complete, so they stay until STOP, a fade
								// or shutdown.
								mp.setLooping (event.mType == AudioSystemEvent.PLAY_LOOPED);
								mp.setVolume (currentVolume, currentVolume);
								mp.start ();
							}						
						}
						break;
					case AudioSystemEvent.STOP:
					{
						mPlayersMapLock.lock ();
						MediaPlayer mp = mIdToPlayerMap.get (event.mID);
						mIdToPlayerMap.remove (event.mID);
						mPlayerToIDMap.remove (mp);
						FadeInfo toDelete = null;
						for (FadeInfo fi: mFades)
						{
							if (fi.mId == event.mID)
							{
								toDelete = fi;
								break;
							}
						}
						if (toDelete != null)
						{
							// Only the first fade for this ID is removed; any other is dropped on
							// a later pass because its player lookup then returns null.
							mFades.remove (toDelete);
						}
						mPlayersMapLock.unlock ();
						// Stop and release run outside the lock; the player is already out of both
						// maps, so neither map leads to it any more.
						if (mp != null)
						{
							mp.stop ();
							mp.release ();
						}
						break;
					}
					case AudioSystemEvent.PAUSE:
					{
						mPlayersMapLock.lock ();
						MediaPlayer mp = mIdToPlayerMap.get (event.mID);
						mPlayersMapLock.unlock ();
						if (mp != null)
						{
							mp.pause ();
						}
						break;
					}
					case AudioSystemEvent.RESUME:
					{
						mPlayersMapLock.lock ();
						MediaPlayer mp = mIdToPlayerMap.get (event.mID);
						mPlayersMapLock.unlock ();
						if (mp != null)
						{
							mp.start ();
						}
						break;
					}
					case AudioSystemEvent.PAUSE_ALL:
					{
						mPlayersMapLock.lock ();
						Set <Map.Entry <MediaPlayer, Integer>> entries = mPlayerToIDMap.entrySet ();
						for (Map.Entry<MediaPlayer, Integer> entry: entries)
						{
							MediaPlayer mp =  entry.getKey ();
							mp.pause();
						}
						mPlayersMapLock.unlock ();					
						break;
					}
					case AudioSystemEvent.RESUME_ALL:
					{
						mPlayersMapLock.lock ();
						Set <Map.Entry <MediaPlayer, Integer>> entries = mPlayerToIDMap.entrySet ();
						for (Map.Entry<MediaPlayer, Integer> entry: entries)
						{
							MediaPlayer mp =  entry.getKey ();
							mp.start ();
						}
						mPlayersMapLock.unlock ();
						break;
					}
					case AudioSystemEvent.FADE:
					{
						mPlayersMapLock.lock ();
						FadeInfo fi = new FadeInfo ();
						fi.mId = event.mID;
						fi.mTimestamp = System.currentTimeMillis ();
						// Example: a fade of 1.5 s started at 10000 ms gets mFadeTime 11500.
						fi.mFadeTime = fi.mTimestamp + (long) (event.mTime * 1000);
						mFades.add (fi);
						mPlayersMapLock.unlock ();						
					}				
					}
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			try {
				// This pause sets how often fades are stepped and events picked up.
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
				e.printStackTrace ();
			}
		}
		// Reached after shutdown clears mIsRunning; every player still mapped is stopped and
		// released.
		mPlayersMapLock.lock ();
		for (MediaPlayer mp: mPlayerToIDMap.keySet ())
		{
			mp.stop ();
			mp.release ();
		}
		mIdToPlayerMap.clear ();
		mPlayerToIDMap.clear ();
		mPlayersMapLock.unlock ();
	}
	
	@Override
	public void onCompletion (MediaPlayer mp)
	{
		// The lock keeps this from running between the map updates or fade steps in run.
		mPlayersMapLock.lock ();
		Integer id = mPlayerToIDMap.get (mp);
		if (id != null)
		{
			mIdToPlayerMap.remove (id);
		}
		mPlayerToIDMap.remove (mp);
		mp.stop ();
		mp.release ();
		mPlayersMapLock.unlock ();
		
		// soundCompleted is called after the lock is released and only for a player that was still
		// mapped.
		if (id != null)
		{
			soundCompleted (id);
		}
		
	}
	
	/**
	 * Implemented in native code; receives the ID of a sound that finished or faded out.
	 */
	private native static void soundCompleted (int id);
}
