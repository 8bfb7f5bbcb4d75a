/*
 * Runs a native game inside a single OpenGL view and ties that view, the native code and the audio
 * players to the activity lifecycle. Setup happens in onCreate only when the activity starts in
 * portrait. That setup sets startInCorrectMode, and pause, resume and final teardown act only when
 * it is set. The view is held in a static field, so it outlives an activity recreated by a
 * configuration change and is re-attached instead of rebuilt. onConfigurationChanged and onDestroy
 * share the static configurationChanged flag. It decides whether onDestroy just detaches the view
 * or shuts down the native side and exits the process.
 */
package com.welberex.nataliebrooks2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.welberex.audio.AudioSystem;
import com.welberex.audio.AudioSystemEvent;
import com.welberex.audio.MusicChanger;
import com.welberex.common.GameEditBox;
import com.welberex.common.GameResourcesHasher;

import java.util.HashMap;

public class DemoActivity extends Activity {
    /**
     * Intent extra key whose string value becomes fileName, which DemoRenderer later uses as the
     * assets path.
     */
    public static final String FILE_NAME_KEY = "FILE_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(getClass().getSimpleName(), "On create");
        int orientation = getResources().getConfiguration().orientation;
        // Only the portrait case does setup; in any other orientation no content view is set and
        // startInCorrectMode stays false.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
            startInCorrectMode = true;
            configurationChanged = false;
            instance = this;
            GameEditBox.setContext(this);
            fileName = getIntent().getExtras().getString(FILE_NAME_KEY);
            Log.v("nb2","on create");
         // initialize music and the audio system
            MusicChanger.context = this;
            new MusicChanger();
            // Track resources found by the "track" prefix are handed to the audio system at
            // startup.
            HashMap<String, Integer> tracks = GameResourcesHasher.GetResourcesWithoutPrefix("track");

            getAudioSystem().init(tracks);

            // Because mGLView is static, a recreated activity reuses the existing view and its
            // renderer rather than creating a new one.
            if(mGLView == null){
                mGLView = new DemoGLSurfaceView(this){
                    @Override
                    protected void onDetachedFromWindow() {
                        // While a configuration change is pending, the base detach is skipped so
                        // GLSurfaceView does not stop its render thread when the view leaves the
                        // old window.
                        if(!configurationChanged)
                            super.onDetachedFromWindow();
                    }
                };
                mGLView.setKeepScreenOn(true);
            }
            
            setContentView(mGLView);            
                        
            break;            
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(getClass().getSimpleName(), "On destroy");
        // The flag counts only if the system really is recreating the activity; otherwise this
        // destroy is treated as final.
        configurationChanged = configurationChanged && isChangingConfigurations();
        if(configurationChanged){
            // A view can have only one parent, so it is removed here so that setContentView in the
            // next onCreate can attach it.
            if(mGLView!= null && mGLView.getParent() != null)
                ((ViewGroup)mGLView.getParent()).removeView(mGLView);
        }
        else{
            // Final teardown shuts down the native side and music. System.exit then ends the
            // process, so static fields and native state start fresh on the next launch.
            mGLView = null;
            if(startInCorrectMode){
                Log.v("nb2", "on destroy");
                nativeDone();
                MusicChanger.getInstance().closePlayer();
                instance = null;
                GameEditBox.setContext(null);
                System.exit(0);
            }
        }
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only marks a pending change; onDestroy combines it with isChangingConfigurations.
        configurationChanged = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(startInCorrectMode){
            Log.v("nb2", "on pause");
            // The paused flag makes repeated onPause calls act once. It also makes onResume act
            // only after a pause, so the first onResume after onCreate does nothing.
            if (paused == false) {
                paused = true;
                mGLView.onPause();
                nativePause();
                AudioSystem.postCommandEvent(AudioSystemEvent.PAUSE_ALL, -1);
                if(MusicChanger.getInstance() != null)
                    MusicChanger.getInstance().pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(startInCorrectMode){
            Log.v("nb2", "on resume");
            if (paused) {
                paused = false;
                mGLView.onResume();
                nativeResume();
                AudioSystem.postCommandEvent(AudioSystemEvent.RESUME_ALL, -1);
                if(MusicChanger.getInstance() != null)
                    MusicChanger.getInstance().resume();
            }
        }
    }

    public static Context getContext() {
        return instance;
    }
    
    /**
     * Created lazily; the field is per instance, so each recreated activity builds its own
     * AudioSystem.
     */
    private AudioSystem getAudioSystem() {
        if (audioSystemInstance == null) {
            audioSystemInstance = new AudioSystem(this);
        }
        return audioSystemInstance;
    }
    
    private static DemoActivity	instance;
    private static GLSurfaceView mGLView;
    private boolean		startInCorrectMode	= false;
    private static boolean	    configurationChanged= false;
    private boolean             paused 				= false;
    public  String              fileName;
    private AudioSystem         audioSystemInstance;
    
    private static native void nativePause();

    private static native void nativeResume();

    private static native void nativeDone();

    static {
        // Runs when the class loads, before any native method of this class can be called.
        System.loadLibrary("gamesource");
    }
    

}
