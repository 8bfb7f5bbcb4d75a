/*
 * Shows a text-entry screen that a background thread can open and wait on. show starts the
 * activity and then waits on startSynchronizeMutex until onCreate publishes the static instance
 * and notifies, and then it attaches the callback. The static setText and setTitle post changes to
 * the current instance on its UI thread. OK and Cancel report through the callback and finish the
 * activity.
 */
package com.welberex.nataliebrooks2.dialogbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.welberex.nataliebrooks2.R;

public class DialogActivity extends Activity implements OnClickListener {
	public static final String INITIAL_TEXT_KEY = "initialText";
	public static final String TITLE_KEY = "title";
	
	public static final Object startSynchronizeMutex = new Object();
	/**
	 * Set in onCreate and cleared in onDestroy; the static methods use it to reach the live
	 * screen.
	 */
	public static DialogActivity instance = null;

	protected DialogCallback callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the activity is recreated after a configuration change, this returns the callback
		// handed back by onRetainNonConfigurationInstance.
		Object obj = getLastNonConfigurationInstance();
		if (obj != null) {
			callback = (DialogCallback)obj;
		}
		
		setContentView(R.layout.dialog_box_layout);
		
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		// Set before notifying, so a woken show sees a non-null instance when its loop checks
		// again.
		instance = this;
		synchronized (startSynchronizeMutex) {
			startSynchronizeMutex.notifyAll();
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return callback;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer instance may already have replaced this one, so only the current instance clears
		// the field.
		if (instance == this) {
			instance = null;
		}
	}

	// Blocks the caller until the activity has been created, then hands it the callback.
	public static void show(Context context, DialogCallback callback) {
		Log.d("Test", "show");
		
		context.startActivity(new Intent(context, DialogActivity.class));
		
		Log.d("Test", "synckhonize");
		
		synchronized (startSynchronizeMutex) {
			// A loop rather than a single wait, so an early or spurious wake-up waits again until
			// onCreate has run; a previous dialog that is still finishing does not count.
			while (instance == null || instance.isFinishing()) {
				Log.d("Test", "synckhonize waite");
				try {
					startSynchronizeMutex.wait();
				} catch (InterruptedException e) {
				}
				Log.d("Test", "synckhonize wait ended");
			}
			instance.callback = callback;
		}
	}
	
	public static void setText(final String text) {
		// Copied once, so the runnable updates this same instance even if the static field changes
		// before it runs.
		final DialogActivity dialog = instance;
		if (dialog != null) {
			dialog.runOnUiThread(new Runnable() {
				public void run() {
					((TextView)dialog.findViewById(R.id.text))
						.setText(text);
				}
			});			
		}
	}

	public static void setTitle(final String title) {
		final DialogActivity dialog = instance;
		if (dialog != null) {
			dialog.runOnUiThread(new Runnable() {
				public void run() {
					((TextView)dialog.findViewById(R.id.title))
						.setText(title);
				}
			});			
		}
	}
	
	/**
	 * OK passes the current contents of the text view to ok, and Cancel calls cancel; both then
	 * close the screen.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			callback.cancel();
			finish();
		}
		if (v.getId() == R.id.ok) {
			String text = ((TextView)findViewById(R.id.text)).getText()
				.toString();
			Log.d("test", text);
			callback.ok(text);
			finish();
		}
	}
}
