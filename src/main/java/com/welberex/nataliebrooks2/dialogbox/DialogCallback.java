/*
 * Receives the result of DialogActivity: cancel, or ok with the entered text.
 */
package com.welberex.nataliebrooks2.dialogbox;

public interface DialogCallback {
	public void cancel();
	public void ok(String inputString);
}
