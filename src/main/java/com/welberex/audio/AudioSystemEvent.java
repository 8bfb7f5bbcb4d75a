/*
 * Carries one queued command for AudioSystem: a type code from the constants below, the target
 * sound ID, and a resource name used by the play types.
 */
package com.welberex.audio;

public class AudioSystemEvent {
	public final static int PLAY = 0;
	public final static int PLAY_LOOPED = 1;
	public final static int STOP = 2;
	public final static int PAUSE = 3;
	public final static int RESUME = 4;
	public final static int PAUSE_ALL = 5;
	public final static int RESUME_ALL = 6;
	public final static int FADE = 7;
	
	public int mType;
	public String mSoundName;
	public int mID;
	/**
	 * Fade length in seconds, used by FADE; the three-argument constructor sets it to 0.
	 */
	public float mTime; 
	
	public AudioSystemEvent (int type, int id, String soundName) 
	{
		mType = type;
		mID = id;
		mSoundName = soundName;
		mTime = 0;
	}
	
	public AudioSystemEvent (int type, int id, String soundName, float time) 
	{
		mType = type;
		mID = id;
		mSoundName = soundName;
		mTime = time;
	}
}
