/*
 * Opens a text-entry dialog with a title and starting text on a new thread, handing it a
 * GameEditBoxListener that forwards the user's answer to native code. setContext must be called
 * before Show.
 */
package com.welberex.common;

import android.content.Context;
import android.util.Log;

import com.welberex.nataliebrooks2.dialogbox.DialogActivity;

public class GameEditBox {

	private static Context context;

	protected static Thread runner = new Thread() {
	};

	public static void setContext(Context ctx) {
		context = ctx;
	}

	static void Show(String title, String text) {
		Log.v("GameEditBox", "GameEditBox::Show");
		ShowImpl(title, text);
	}

	static void ShowImpl(final String title, final String text) {
		Log.v("GameEditBox", "GameEditBox::Show");

		Thread runner = new Thread() {
			public void run() {

				DialogActivity.show(context, new GameEditBoxListener());
				// Title and text are set after show returns.
				DialogActivity.setTitle(title);
				DialogActivity.setText(text);
			};
		};
		runner.start();
	}
}
