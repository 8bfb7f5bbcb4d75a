/*
 * Streams one HTTP response body into a file on the caller's thread, and reports status strings, a
 * total and a running byte count to a listener. A shared singleton holds a volatile cancel flag
 * that another thread can set during the copy. The read loop checks that flag before each read.
 * The finally block closes the streams, disconnects and deletes the file unless the copy ran to
 * the end.
 */
package com.welberex.nataliebrooks2.downloader;

import android.content.Context;
import android.util.Log;

import com.welberex.nataliebrooks2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one resource file over HTTP, reporting messages and progress to a listener; one
 * download runs at a time and cancel() stops it.
 */
public class ResourceDownloader {

	public interface DownloadListener {
		public void updateMessage(String message);
		public void updateProgress(int progress);
		public void setTotal(int total);
	}

	private static ResourceDownloader instance = new ResourceDownloader();

	private volatile boolean cancelled = false;

	public static ResourceDownloader getInstance() {
		return instance;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Saves the body at url as path + fileName; returns false on any failure or when cancelled,
	 * leaving no partial file behind.
	 */
	public boolean downloadResource(String url, String path, String fileName,
			Context context, DownloadListener listener) {
		// Cleared on entry, so a cancel() left over from an earlier download does not stop this
		// one.
		cancelled = false;
		File file = new File(path + fileName);
		boolean completed = false;
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			listener.updateMessage(context.getString(R.string.connecting_string));
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// getContentLength() is -1 when the length is unknown; clamping gives the listener 0
			// instead of a negative total.
			listener.setTotal(Math.max(connection.getContentLength(), 0));
			listener.updateMessage(context.getString(R.string.download_string));

			new File(path).mkdirs();
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8 * 1024];
			int loaded = 0;
			int i;
			// The flag is checked before each read, so a cancel takes effect within one 8 KiB
			// chunk; read returns -1 at end of stream. For a 20000-byte body the last progress
			// value is 20000.
			while (!cancelled && (i = in.read(buffer)) >= 0) {
				out.write(buffer, 0, i);
				loaded += i;
				listener.updateProgress(loaded);
			}
			// Leaving the loop through cancel keeps completed false, and the finally block then
			// deletes the partly written file.
			completed = !cancelled;
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "download failed", e);
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException ignore) {
			}
			if (connection != null)
				connection.disconnect();
			// Runs after the output stream is closed, so HTTP errors, IO failures and cancel all
			// leave no file behind.
			if (!completed)
				file.delete();
		}
		return completed;
	}
}
