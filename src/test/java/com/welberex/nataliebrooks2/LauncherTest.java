/*
 * Exercises Launcher's startup paths: the first-run copy and unpack of the bundled archive, a
 * later run that skips copying, missing storage, an unpack error, and downloads from a local HTTP
 * server. Launcher's work runs on a static runner thread, which the tests read by reflection and
 * await as null before checking files. Host.nextStartedActivity catches each Intent Launcher
 * starts. The download tests route the JVM's HTTP proxy to the local server, so every fetch gets
 * the chosen status and body.
 */
package com.welberex.nataliebrooks2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.welberex.nataliebrooks2.dialogbox.NativeDialogAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private static void awaitRunnerEnd() throws InterruptedException {
		// A null runner marks the end of Launcher's background work; it is also null when no
		// runner was started.
		Host.await(() -> ReflectionHelpers.getStaticField(Launcher.class, "runner") == null);
	}

	@Test
	public void firstLaunchUnpacksBundledArchiveAndStartsGame() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

		Intent game = Host.nextStartedActivity();
		awaitRunnerEnd();
		assertTrue(new File(launcher.filePath, "placeholder.txt").length() > 0);
		// Besides the unpacked file, the first run leaves copy_completed.txt; the later-launch
		// test creates that marker to skip copying.
		assertTrue(new File(launcher.filePath, "copy_completed.txt").exists());
		assertEquals(DemoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(launcher.filePath, game.getStringExtra(DemoActivity.FILE_NAME_KEY));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void unpackRefusesEntriesOutsideTheFolderAndAFailedUnpackFailsTheCopy() throws Exception {
		File folder = Files.createTempDirectory("data").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "a.zip")))) {
			// An entry named with ../ would land outside the folder.
			zip.putNextEntry(new ZipEntry("../outside.txt"));
			zip.write(1);
		}
		// unpackFiles is private and static, so it is called by reflection; the folder path is
		// given with a trailing slash.
		boolean unpacked = ReflectionHelpers.callStaticMethod(Launcher.class, "unpackFiles",
				ClassParameter.from(String.class, folder.getPath() + "/"),
				ClassParameter.from(String.class, "a.zip"));
		assertFalse(unpacked);
		assertFalse(new File(folder.getParentFile(), "outside.txt").exists());

		// A non-empty directory named placeholder.txt stops that entry from being unpacked, so
		// copyFileToSDCard throws IOException.
		new File(folder, "placeholder.txt/kept").mkdirs();
		assertThrows(IOException.class, () -> Launcher.copyFileToSDCard(
				RuntimeEnvironment.getApplication().getAssets(), "gamedata.zip", folder.getPath() + "/gamedata.zip"));
	}

	@Test
	public void laterLaunchWaitsThenStartsGameWithoutCopying() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class);
		Launcher launcher = controller.get();
		new File(launcher.filePath).mkdirs();
		new File(launcher.filePath, "copy_completed.txt").createNewFile();
		// The clock is read before setup so the 5000 ms check covers the whole wait before the
		// game starts.
		long start = System.currentTimeMillis();
		controller.setup();

		Intent game = Host.nextStartedActivity();
		assertTrue(System.currentTimeMillis() - start >= 5000);
		awaitRunnerEnd();
		assertEquals(launcher.filePath, game.getStringExtra(DemoActivity.FILE_NAME_KEY));
		// With the marker present, no archive is copied into the folder.
		assertFalse(new File(launcher.filePath, "gamedata.zip").exists());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void noStorageShowsAlertAndDismissingItFinishes() throws Exception {
		// Storage is not mounted first, so Launcher shows the alert and starts no runner.
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.no_media_header), shadowOf(alert).getTitle());
		assertEquals(launcher.getString(R.string.no_media_message), shadowOf(alert).getMessage());
		assertEquals(launcher.getString(R.string.no_media_ok),
				alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(null, ReflectionHelpers.getStaticField(Launcher.class, "runner"));
		assertFalse(launcher.isFinishing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing follows the click on the main looper, so it is awaited.
		Host.await(launcher::isFinishing);
	}

	@Test
	public void unpackErrorDeletesFolderAndFinishesAfterTheMessage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class);
		Launcher launcher = controller.get();
		File folder = new File(launcher.filePath);
		folder.getParentFile().mkdirs();
		// A one-byte file where the data folder should be makes unpacking fail; Launcher then
		// deletes it and posts the error message.
		Files.write(folder.toPath(), new byte[] {1});
		controller.setup();

		Intent message = Host.nextStartedActivity();
		assertFalse(folder.exists());
		assertEquals(NativeDialogAdapter.class.getName(), message.getComponent().getClassName());
		NativeDialogAdapter dialog = Robolectric.buildActivity(NativeDialogAdapter.class, message)
				.setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.unpackErrorHeader), shadowOf(alert).getTitle());
		assertEquals(launcher.getString(R.string.unpackErrorContent), shadowOf(alert).getMessage());
		// The runner blocks while the message shows, and Launcher stays open until the button
		// releases it.
		Host.await(() -> ReflectionHelpers.<Thread>getStaticField(Launcher.class, "runner")
				.getState() == Thread.State.WAITING);
		assertFalse(launcher.isFinishing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitRunnerEnd();
		assertTrue(launcher.isFinishing());
		assertTrue(dialog.isFinishing());
	}

	/** Serves every request through a proxy on this machine, so RES_URL reaches it. */
	private static HttpServer serve(int status, byte[] body, CountDownLatch release) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends no body for an error status; for 200 the full length is sent up
			// front, before any bytes.
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			if (status == 200) {
				OutputStream out = exchange.getResponseBody();
				// The first half is flushed, then the handler waits on the latch so a test can act
				// mid-stream; a latch counted at zero does not wait.
				out.write(body, 0, body.length / 2);
				out.flush();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
			}
			exchange.close();
		});
		server.start();
		// HttpURLConnection reads these properties, so every http URL, whatever its host, is
		// answered by this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	private static Launcher downloadScreen() {
		// Built before storage is mounted, so setup takes the no-storage path and shows that
		// alert; this is why the failure checks wait for a newer alert.
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launcher.showDownloadScreen();
		launcher.findViewById(R.id.download).performClick();
		// The progress bar shows as soon as download is clicked, before any bytes arrive.
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.download_progress).getVisibility());
		return launcher;
	}

	@Test
	public void downloadSavesArchiveAndStartsGameOrShowsFailure() throws Exception {
		// A body of 20000 zero bytes: the saved file and the progress bar's value and max all end
		// at this length.
		byte[] body = new byte[20000];
		HttpServer server = serve(200, body, new CountDownLatch(0));
		try {
			Launcher launcher = downloadScreen();
			Intent game = Host.nextStartedActivity();
			File saved = new File(launcher.filePath, "data.arc");
			// The game receives the saved file's own path, not the folder.
			assertEquals(saved.getPath(), game.getStringExtra(DemoActivity.FILE_NAME_KEY));
			assertEquals(body.length, saved.length());
			assertEquals(launcher.getString(R.string.download_string),
					((android.widget.TextView) launcher.findViewById(R.id.progress_text)).getText());
			assertEquals(body.length, launcher.downloadProgress.getProgress());
			assertEquals(body.length, launcher.downloadProgress.getMax());
			assertTrue(launcher.isFinishing());
		} finally {
			server.stop(0);
		}

		server = serve(404, null, null);
		try {
			Launcher launcher = downloadScreen();
			AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
			// The failure alert is a new one, so the test waits until the latest alert changes.
			Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
			assertEquals(launcher.getString(R.string.download_failed_header),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// A failed download brings back the download button and hides the progress bar.
			assertEquals(View.VISIBLE, launcher.findViewById(R.id.download).getVisibility());
			assertEquals(View.GONE, launcher.findViewById(R.id.download_progress).getVisibility());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cancelStopsDownloadAndLeavesNoFile() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// A body of 200000 bytes with the latch closed: the first 100000 arrive, then the server
		// stalls until release.
		HttpServer server = serve(200, new byte[200000], release);
		try {
			Launcher launcher = downloadScreen();
			File saved = new File(launcher.filePath, "data.arc");
			// Progress above 0 shows the transfer is mid-stream when cancel is clicked.
			Host.await(() -> launcher.downloadProgress.getProgress() > 0);
			launcher.findViewById(R.id.cancel).performClick();
			assertEquals(View.GONE, launcher.findViewById(R.id.download_progress).getVisibility());
			// Released after cancel so the stalled transfer can go on and end; the alert that
			// follows is awaited before the file check.
			release.countDown();
			AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
			Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
			assertFalse(saved.exists());
			assertEquals(View.VISIBLE, launcher.findViewById(R.id.download).getVisibility());
		} finally {
			server.stop(0);
		}
	}
}
