/*
 * Shows a one-button alert as its own activity and blocks the calling thread until the alert is
 * dismissed. showDialog puts the header and content in extras, starts the activity and waits on
 * runMutex. onCreate shows the alert that onCreateDialog builds from those extras. Dismissing it
 * finishes the activity and wakes the waiters.
 */
package com.welberex.nataliebrooks2.dialogbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.welberex.nataliebrooks2.R;

public class NativeDialogAdapter extends Activity implements
	OnDismissListener {
	
	/**
	 * Only this id builds the alert; any other id is handed to the superclass.
	 */
	private static final int DEFAULT_DIALOG = 1;
	private static final String HEADER = "header";
	private static final String CONTENT = "content";

	private static final Object runMutex = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showDialog(DEFAULT_DIALOG);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DEFAULT_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// A missing extra leaves the title or message unset.
			if(getIntent().getExtras() != null )
			{
				if(getIntent().getExtras().getString(HEADER) != null) builder.setTitle(getIntent().getExtras().getString(HEADER));
				if(getIntent().getExtras().getString(CONTENT) != null) builder.setMessage(getIntent().getExtras().getString(CONTENT));
			}
			
			// The null listener means the button only dismisses the alert, which leads to
			// onDismiss.
			builder.setPositiveButton(R.string.download_failed_ok, null);
			AlertDialog alert = builder.create();
			alert.setOnDismissListener(this);
			dialog = alert;
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public static void showDialog(Context startContext, int headerId, int contentId)
	{
		// An id of 0 becomes null, so no extra is added. For example, (ctx, 0, id) shows a message
		// with no title.
		showDialog(startContext, headerId != 0 ? startContext.getResources().getString(headerId) : null, contentId != 0 ? startContext.getResources().getString(contentId) : null);
	}
	
	// Blocks the caller until the dialog is dismissed.
	public static void showDialog(Context startContext, String header, String content) {
		Intent i = new Intent(startContext, NativeDialogAdapter.class);
		if (header != null)
			i.putExtra(HEADER, header);
		if (content != null)
			i.putExtra(CONTENT, content);
		startContext.startActivity(i);
		synchronized(runMutex){
			try {
				runMutex.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	public void onDismiss(DialogInterface dialog) {
		finish();
		// runMutex is static, so one dismissal wakes every thread blocked in showDialog.
		synchronized(runMutex){
			runMutex.notifyAll();
		}
	}
}
