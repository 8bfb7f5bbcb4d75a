/*
 * Passes the dialog's result to native code: ok forwards the entered text to Accept, and cancel
 * calls Cancel.
 */
package com.welberex.common;

import android.util.Log;

import com.welberex.nataliebrooks2.dialogbox.DialogCallback;

public class GameEditBoxListener implements DialogCallback {

	@Override
	public void ok(String newText) {
		Log.d("test", newText);
		Accept(newText);
	}

	@Override
	public void cancel() {
		Cancel();
	}
	
	public static native void Accept ( String s );
	public static native void Cancel ();

}
