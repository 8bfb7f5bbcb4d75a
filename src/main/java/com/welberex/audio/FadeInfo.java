/*
 * Holds one fade in progress: sound ID, plus start and end times in milliseconds.
 */
package com.welberex.audio;

public class FadeInfo
{
	public int mId;
	public long mFadeTime;
	public long mTimestamp;
}
