/*
 * A GL view creates a DemoRenderer and renders it continuously. It forwards key and touch input to
 * native code, while some system keys go to the default handling. DemoActivity creates one of
 * these and keeps it across configuration changes.
 */
package com.welberex.nataliebrooks2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

class DemoGLSurfaceView extends GLSurfaceView {
    public DemoGLSurfaceView(Context context) {
        super(context);
        
        // Passing true asks for an EGL config with a depth buffer.
        setEGLConfigChooser(true);
        mRenderer = new DemoRenderer(context);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        
        // Focus is required for key events to reach onKeyDown and onKeyUp.
        requestFocus();
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v("KeyDown", String.format("Key pressed: %1$d", keyCode));
        // HOME is swallowed and back and volume get default handling. Every other key goes to
        // native code with its action, key code and Unicode character, and is reported as handled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME: {
                return true;
            }
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:{
                return super.onKeyDown(keyCode, event);
            }
            default: {
            	nativeOnKeyEvent(event.getAction(), event.getKeyCode(),
                        event.getUnicodeChar());
                return true;
            }
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Unlike onKeyDown, HOME reaches default handling on key up.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:{
                result = super.onKeyUp(keyCode, event);
                break;
            }
            default: {
            	nativeOnKeyEvent(event.getAction(), event.getKeyCode(),
                        event.getUnicodeChar());
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The raw action is passed without masking, along with the first pointer's coordinates;
        // every touch is reported as handled.
        nativeOnTouchEvent(event.getAction(), event.getX(), event.getY());
        return true;
    }

    DemoRenderer mRenderer;
    
    private native void nativeOnKeyEvent(int action, int keyCode, int unicodeChar);
    private native void nativeOnTouchEvent(int action, float x, float y);
}
