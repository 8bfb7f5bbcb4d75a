/*
 * GL thread callbacks delegate to native code. The first surface creation validates the assets
 * path, sets the language and initializes native code. Later creations, such as after the GL
 * context is lost, only signal that the hardware was recreated, and resize and draw go straight to
 * native.
 */
package com.welberex.nataliebrooks2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer {
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.v("nb2", "on surface create");
		// activityStarted lives on this renderer, and the renderer is reused along with the static
		// view, so native init runs once per process.
		if (activityStarted != true) {
			// The context must be a DemoActivity, otherwise this cast throws; the path is passed
			// as both assets and data path.
			String assetsPath = ((DemoActivity) context).fileName;
			if (assetsPath == null || assetsPath.length() == 0) {
				throw new RuntimeException("Unable to locate assets, aborting...");
			}

			Log.i("DemoRenderer", String.format("Using assets from %1$s", assetsPath));
			takeCareAboutLocalization();
			nativeInit(assetsPath, assetsPath);
			activityStarted = true;
		} else {
			nativeHardwareRecreated();
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeResize(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		nativeRender();
	}

	public DemoRenderer(Context context) {
		this.context = context;
	}
	
	private void takeCareAboutLocalization(){
		String locale = Locale.getDefault().getLanguage();
		Log.i("nb2", "Language is " + locale);
		// The language code is passed through as-is, except that Swedish "sv" is sent as "se".
		if(locale.equals("sv"))
			locale = "se";
		setLocalization(locale);
	}

	private Context context;
	private boolean activityStarted = false;

	private static native void nativeInit(String assetsPath, String dataPath);

	private static native void nativeResize(int w, int h);

	private static native void nativeRender();

	private static native void nativeHardwareRecreated();
	
	private static native void setLocalization(String lang);
}
