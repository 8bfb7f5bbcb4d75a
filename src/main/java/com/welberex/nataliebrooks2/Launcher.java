package com.welberex.nataliebrooks2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberex.nataliebrooks2.dialogbox.NativeDialogAdapter;
import com.welberex.nataliebrooks2.downloader.ResourceDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Splash activity. It unpacks bundled zip assets to external storage, or offers a download, then
 * starts DemoActivity.
 */
public class Launcher extends Activity implements View.OnClickListener,
		ResourceDownloader.DownloadListener {
	private static final String RES_URL = "http://staging.example/Public/nb2/datza.zip";

	protected String filePath = Environment.getExternalStorageDirectory()
			.getPath() + "/Android/data/com.welberex.nataliebrooks2/";
	protected String fileName = "data.arc";
	protected View downloadProgressPanel;
	protected ProgressBar downloadProgress;
	protected TextView downloadProgressText;
	protected View downloadButton;
	/**
	 * Static, so a recreated Launcher sees setup already running and does not start a second
	 * thread.
	 */
	private static Thread runner = null;
	public static Launcher instance = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "onCreate loader");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);
		if (runner == null) {
			instance = this;

			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.no_media_header)
						.setMessage(R.string.no_media_message)
						.setPositiveButton(R.string.no_media_ok, null).create();
				alertDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
				alertDialog.show();
			} else {
				instance.runActivityThread();
			}
		}
	}

	public void runActivityThread() {
		runner = new Thread() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				
				// marker file written once the bundled archives have been unpacked
				File copyCompleted = new File(filePath+"copy_completed.txt");
				
				// The marker is written only after every bundled zip unpacked, so its presence
				// means the data directory is complete.
				if(Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())&& copyCompleted.exists()){
					try {
						// Keeps the splash screen up for 5 s before the game starts.
						Thread.sleep(5000);
						startActivity(new Intent(Launcher.this,
								DemoActivity.class).putExtra(
								DemoActivity.FILE_NAME_KEY, filePath));
					} catch (Throwable t) {
					}
					runner = null;
					finish();
				}
				else{
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						((TextView)findViewById(R.id.loading_text)).setText(R.string.copy_string);
					}
				});
				try{
					
					File directory = new File(filePath);
					directory.mkdirs();
					
				
					// Every top-level asset ending in .zip is copied and unpacked. Other assets
					// are ignored.
					String [] list = getAssets().list("");
					Log.d(getClass().getSimpleName(), list+"");
					boolean bundled = false;
					for(String fName:list){
						Log.d(getClass().getSimpleName(), fName);
						if(!fName.endsWith(".zip"))
							continue;
						bundled = true;
						copyFileToSDCard(getAssets(), fName, filePath + fName);						
					}
					// With nothing bundled and no downloaded archive, the download screen is shown
					// and no marker is written, so the next launch checks again.
					if(!bundled && !new File(filePath + fileName).exists()){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								showDownloadScreen();
							}
						});
						runner = null;
						return;
					}
	
					// Created last, so any failure above leaves no marker.
					copyCompleted.createNewFile();
				}
				catch(IOException ioex){
					Log.e(getClass().getSimpleName(), "error", ioex);
					// Partial output is wiped so the next launch unpacks from scratch.
					delete(filePath);
					NativeDialogAdapter.showDialog(Launcher.this, R.string.unpackErrorHeader, R.string.unpackErrorContent);
					finish();
				    runner = null;
					return;
				}
					try {
						startActivity(new Intent(Launcher.this,
								DemoActivity.class).putExtra(
								DemoActivity.FILE_NAME_KEY, filePath));
					} catch (Throwable t) {
					}
					finish();
				    runner = null;
				}
			}
		};
		runner.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(getClass().getSimpleName(), "onDestroy loader");
	}

	protected void showDownloadScreen() {
		setContentView(R.layout.loader_layout);
		downloadButton = findViewById(R.id.download);
		downloadProgressPanel = findViewById(R.id.download_progress);
		downloadProgress = (ProgressBar) findViewById(R.id.progress);
		downloadProgressText = (TextView) findViewById(R.id.progress_text);
		downloadButton.setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	public void onClick(View v) {
        if (v.getId() == R.id.download) {
        	download();
        }
        // Restores the download button and hides progress before cancelling.
        if (v.getId() == R.id.cancel) {
        	downloadButton.setVisibility(View.VISIBLE);
	        downloadProgressPanel.setVisibility(View.GONE);	        
    		ResourceDownloader.getInstance().cancel();        	
        }
	}

	/**
	 * Extracts each non-empty entry of path+filename into path. It returns false at the first
	 * entry that resolves outside path, whose directory can't be made, or whose file can't be
	 * replaced. Files already written stay.
	 */
	private static boolean unpackFiles(String path, String filename)
			throws IOException {
		Log.d(Launcher.class.getSimpleName(),
				"unpack file " + path + " " + filename);

		Enumeration<? extends ZipEntry> zipIterator;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(path + filename);
			String basePath = new File(path).getCanonicalPath() + File.separator;
			zipIterator = zipFile.entries();
			while (zipIterator.hasMoreElements()) {
				ZipEntry entry = zipIterator.nextElement();
				// Size 0 skips directory entries and empty files. An unknown size (-1) is not
				// skipped.
				if ("".equals(entry.getName()) || entry.getSize() == 0) {
					continue;
				}
				Log.d(Launcher.class.getSimpleName(),
						"entity name is " + entry.getName());
				byte[] buff = new byte[4096];
				File file = new File(path + entry.getName());
				// An entry name such as "../x" resolves outside basePath and stops extraction.
				if (!file.getCanonicalPath().startsWith(basePath)) {
					return false;
				}
				file = file.getParentFile();
				// mkdirs also returns false when the directory already exists, so only a missing
				// directory is an error.
				if (!file.mkdirs()) {
					if (!file.exists()) {
						return false;
					}
				}
				InputStream in = zipFile.getInputStream(entry);

				// Rebuilt because file now points at the parent directory.
				file = new File(path + entry.getName());
				
				if (file.exists()) {
					if (!file.delete()) {
						return false;
					}
				}

				if (!file.createNewFile()) {
					return false;
				}

				FileOutputStream fos = new FileOutputStream(file);
				try {
					int i;

					while ((i = in.read(buff)) >= 0) {
						fos.write(buff, 0, i);
					}
				} finally {
					fos.close();
					in.close();
				}
			}
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
		return true;
	}
	
	private void download(){
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            new AlertDialog.Builder(this).setTitle(R.string.no_media_header)
                    .setMessage(R.string.no_media_message).setPositiveButton(
                            R.string.no_media_ok, null).show();        
        } else {
        	downloadButton.setVisibility(View.GONE);
	        downloadProgressPanel.setVisibility(View.VISIBLE);
	        new Thread()
			{
				@Override
				public void run() {
					// Runs on this worker thread. Views are touched only through runOnUiThread.
					boolean res = ResourceDownloader.getInstance().downloadResource(RES_URL, filePath, fileName, Launcher.this, Launcher.this);
					if(!res)
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								downloadButton.setVisibility(View.VISIBLE);
						        downloadProgressPanel.setVisibility(View.GONE);
						        new AlertDialog.Builder(Launcher.this).setTitle(R.string.download_failed_header)
									.setMessage(R.string.download_failed_message)
									.setPositiveButton(R.string.download_failed_ok, null)
									.show(); 
							}
						});
						
					}
					else
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								try {
									// This path passes the archive file, while the unpack path
									// passes the directory.
									startActivity(new Intent(Launcher.this, DemoActivity.class).putExtra(DemoActivity.FILE_NAME_KEY, filePath + fileName));
								} catch (Throwable t) {
								}
								finish();
							}
						});
					}
				}
			}.start();
        }
        
	}
	
    /**
     * Posts to the UI thread, so callers need not be on it.
     */
    public void updateMessage(final String message){
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				downloadProgressText.setText(message);
			}
		});        
    }
    
    public void updateProgress(final int progress){    	
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Once setTotal has made the bar indeterminate, progress values are ignored.
				if(!downloadProgress.isIndeterminate()){
					downloadProgress.setProgress(progress);
				}
			}
		});        
    }
    
    public void setTotal(final int total){
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// A total of 0 or less makes the bar indeterminate.
				if (total > 0){
					downloadProgress.setMax(total);
				}
				else{
					downloadProgress.setIndeterminate(true);
				}
			}
		});    	
    }
    
    /**
     * Copies the asset to filePath, replacing any existing file, then unpacks it into the same
     * directory. Every failure surfaces as IOException.
     */
    protected static void copyFileToSDCard(AssetManager amanager, String path, String filePath) throws IOException{
	 
	 Log.d(Launcher.class.getSimpleName(), "copy file "+ path + " " + filePath);
	 InputStream in = null;
	 OutputStream out = null;
	 try {
	  in = amanager.open(path);
	  File outFile = new File(filePath);

	  if (outFile.exists()) {
		if (!outFile.delete()) {
			throw new IOException();
		}
	  }

	  if (!outFile.createNewFile()) {
		throw new IOException();
	  }
			
      out = new FileOutputStream(outFile);

      byte[] buffer = new byte[8 * 1024];
	  int i;
	  while ((i = in.read(buffer)) >= 0) {
		out.write(buffer, 0, i);
	  }
	 } finally {
	  if (in != null) {
	   try {
	    in.close();
	   } catch (IOException ignore) {
	   }
	  }
	  if (out != null) {
	   try {
	    out.close();
	   } catch (IOException ignore) {
	   }
	  }
	 }	 
	 // For example, "/sd/x/a.zip" gives dir "/sd/x/" and filename "a.zip".
	 String dir  = filePath.substring(0, filePath.lastIndexOf("/") + 1);
	 String filename =filePath.substring(filePath.lastIndexOf("/") + 1); 
	 if (!unpackFiles(dir, filename)) {
		throw new IOException();
	 }
	}
	
	/**
	 * Recursive delete. It returns true when nothing exists at dir and stops at the first child
	 * that can't be removed.
	 */
	protected static boolean delete(String dir){
		File file = new File(dir);
		if(!file.exists())
			return true;
		if(file.isDirectory()){
			// The separator is appended so child names join into valid paths.
			if(!dir.endsWith(File.separator))
				dir+=File.separator;
			 for (String f : file.list()) {
				if (!delete(dir + f)) {
					return false;
				}
			 }
			return file.delete();
		}
		return file.delete();
	}
}
