/*
 * Tests the app update path. At start, MainActivity asks the backend for version info. When the
 * backend reports version code 2 instead of 1, it shows an alert, and the positive button starts
 * DownloadService with a Downloadable. The service downloads the APK into the download folder and
 * posts a notification keyed by the Downloadable's hashCode; its hint text and content intent show
 * the outcome. run() starts the service and waits until it stops itself, and notification() and
 * hint() read what was posted. Other tests cover the no-update and no-storage cases, resuming a
 * partial temp file, failed downloads, and cancelling through stop intents.
 */
package com.cylalix.hosa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.cylalix.hosa.config.Config;
import com.cylalix.hosa.entity.VersionInfo;
import com.cylalix.hosa.network.DownloadTask;
import com.cylalix.hosa.network.Downloadable;
import com.cylalix.hosa.network.HttpClientUtil;
import com.cylalix.hosa.network.request.VersionDetectRequest;
import com.cylalix.hosa.service.DownloadService;
import com.cylalix.hosa.util.FileUtil;
import com.cylalix.hosa.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// Storage is mounted by default. The no-SD-card case switches it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Files left by an earlier test are removed so they can neither pass an exists check nor
		// be resumed from. listFiles returns null when the folder does not exist, so the loop
		// guards against that.
		File[] old = new File(Environment.getExternalStorageDirectory(), "hosa/download").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
	}

	@Test
	public void newerVersionDownloadsApkAndOffersInstall() throws Exception {
		TestSupport.startBackend(2);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The version check runs in the background. waitFor polls, running the looper, until the
		// alert appears or 10 seconds pass.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		confirm();
		Intent intent = shadowOf(app).getNextStartedService();
		// Resolving the intent checks which service it reaches, whether it names the class or only
		// an action.
		assertEquals(DownloadService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		Downloadable apk = (Downloadable) intent.getSerializableExtra("action_download_apk");
		File file = FileUtil.getTargetFile(apk.getFileName());
		run(intent);
		// The downloaded file matches, byte for byte, the 300 KB of seeded random data that
		// TestSupport served as the APK.
		assertArrayEquals(TestSupport.APK, Files.readAllBytes(file.toPath()));
		// After a successful download, the notification's hint reads click_to_install and its
		// content intent opens the file as a package archive.
		Notification done = notification(apk);
		assertEquals(app.getString(R.string.click_to_install), hint(done));
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void sameVersionOffersNothingAndNoSdCardOnlyToasts() throws Exception {
		// With AsyncTask work run inline, the version check finishes inside setup(), so the dialog
		// checks below need no waiting.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		TestSupport.startBackend(1);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The same version code as the app leaves no alert dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		TestSupport.startBackend(2);
		// Storage is removed before the second activity is built. Confirming the update then only
		// toasts, and no service is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(MainActivity.class).setup();
		confirm();
		assertEquals(app.getString(R.string.alert_no_sdcard), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void resumesFromPartialTempFile() throws Exception {
		// apkUrl() restarts the backend with version 2 and returns the APK URL that the version
		// check reports.
		Downloadable apk = new Downloadable(apkUrl(), "hosa", "1_1");
		// Kept bytes differ from the APK's: a restart would overwrite them.
		byte[] expected = TestSupport.APK.clone();
		// The first 102400 bytes are set to 7. If the service started over instead of resuming,
		// they would come back as the APK's bytes.
		for (int i = 0; i < 100 * 1024; i++) {
			expected[i] = 7;
		}
		FileUtil.createDownloadFolder();
		// The temp file holds only that 100 KB prefix. The service should fetch just the remaining
		// 204800 bytes after it.
		FileOutputStream out = new FileOutputStream(FileUtil.getTmpPath(apk.getFileName()));
		out.write(expected, 0, 100 * 1024);
		out.close();
		run(download(apk));
		// The finished file equals the kept prefix followed by the server's bytes from offset
		// 102400 onward.
		assertArrayEquals(expected, Files.readAllBytes(FileUtil.getTargetFile(apk.getFileName()).toPath()));
	}

	@Test
	public void failedDownloadShowsDownloadFailedAndStops() throws Exception {
		TestSupport.startBackend(2);
		// Two ways to fail: nothing listens on port 1, and the backend has no such path.
		String[] urls = { "http://localhost:1/apk/hosa.apk", Config.getUrlHost() + "/apk/missing.apk" };
		for (String url : urls) {
			Downloadable apk = new Downloadable(url, "hosa", "1_1");
			run(download(apk));
			assertEquals(app.getString(R.string.download_failed), hint(notification(apk)));
			// A failed download leaves no target file behind.
			assertFalse(FileUtil.getTargetFile(apk.getFileName()).exists());
		}
	}

	@Test
	public void stopActionCancelsRunningDownload() throws Exception {
		Downloadable apk = new Downloadable(apkUrl(), "hosa", "1_1");
		// Stop comes before the looper runs, long before 300 KB can arrive.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		service.onStartCommand(download(apk), 0, 1);
		// The stop intent carries the Downloadable's hashCode as "id" and is sent before the
		// looper has run any of the download's work.
		service.onStartCommand(new Intent("hosa_action_service_stop_download").putExtra("id", apk.hashCode()), 0, 2);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Any DownloadTask thread still alive is joined for up to 10 seconds, so the file check
		// below sees the task after it has ended.
		for (Thread task : Thread.getAllStackTraces().keySet()) {
			if (task instanceof DownloadTask) {
				task.join(10000);
			}
		}
		assertFalse(FileUtil.getTargetFile(apk.getFileName()).exists());
	}

	@Test
	public void cancelOfFirstOfTwoDownloadsStopsTheFirst() throws Exception {
		// The two Downloadables differ only in their third argument. That gives them separate file
		// names and separate notifications keyed by hashCode.
		Downloadable first = new Downloadable("http://localhost:1/hosa.apk", "hosa", "1_1");
		Downloadable second = new Downloadable("http://localhost:1/hosa.apk", "hosa", "1_2");
		FileUtil.createDownloadFolder();
		new FileOutputStream(FileUtil.getTargetPath(first.getFileName())).close();
		new FileOutputStream(FileUtil.getTargetPath(second.getFileName())).close();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		service.onStartCommand(download(first), 0, 1);
		// Running one main-looper task posts the first download's notification, so its content
		// intent can be taken before the second download starts.
		shadowOf(Looper.getMainLooper()).runOneTask();
		PendingIntent cancel = notification(first).contentIntent;
		service.onStartCommand(download(second), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Sending the first notification's content intent starts a stop intent carrying the first
		// download's id.
		cancel.send();
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(first.hashCode(), stop.getIntExtra("id", 0));
		service.onStartCommand(stop, 0, 3);
		// The stop removes only the first notification; the second stays posted.
		assertNull(notification(first));
		assertNotNull(notification(second));
	}

	/**
	 * Uses the app's own VersionDetectRequest and parses the reply as a VersionInfo with fastjson.
	 * Restarting the backend with version 2 is part of what this method does.
	 */
	private static String apkUrl() throws Exception {
		TestSupport.startBackend(2);
		return JSON.parseObject(StringUtil.inputStreamToString(HttpClientUtil.post(new VersionDetectRequest(Config.URL_UPDATE))
				.getEntity().getContent()), VersionInfo.class).getUrl();
	}

	private static void confirm() {
		// Idling the looper afterwards runs whatever the click posted, such as starting the
		// service or showing a toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent download(Downloadable apk) {
		// The Downloadable travels as a Serializable extra under the same key the service reads
		// and that later tags its notification.
		return new Intent("hosa_action_service_download").putExtra("action_download_apk", apk);
	}

	/**
	 * Creates the service, delivers the intent with flags 0 and startId 1, then polls until the
	 * service calls stopSelf. waitFor throws after 10 seconds.
	 */
	private static void run(Intent intent) throws Exception {
		final ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service.get()).isStoppedBySelf();
			}
		});
	}

	private Notification notification(Downloadable apk) {
		// Notifications are looked up by tag "action_download_apk" and the Downloadable's
		// hashCode. The result is null once one has been cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("action_download_apk", apk.hashCode());
	}

	private String hint(Notification notification) {
		// The notification's RemoteViews are inflated into a fresh FrameLayout, so its hint
		// TextView can be read.
		return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_txt_hint)).getText().toString();
	}
}
