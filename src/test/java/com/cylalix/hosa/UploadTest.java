package com.cylalix.hosa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;

import com.cylalix.hosa.config.Config;
import com.cylalix.hosa.dialog.LoadingDialog;
import com.cylalix.hosa.util.CameraRecorderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * Kept so that uploads can be looked up by the id the page callback receives.
	 */
	private BackendServer backend;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * The current page's WebView at start; callbacks are read from its last loaded URL.
	 */
	private WebView webView;

	/**
	 * The media store a targetSdk 19 app has: it takes _data, and a file that Android scans for the
	 * camera keeps its Uri. Robolectric's own refuses _data and can't scan.
	 */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Hands back the Uri of the file whose path arrives as arg, under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Answers only Uris that carry a _data query parameter, with one row holding that
			// value. For example, ...media/1?_data=/sdcard/a.gif yields the single value
			// /sdcard/a.gif. Any other Uri gets null.
			if (u.getQueryParameter("_data") == null) {
				return null;
			}
			MatrixCursor cursor = new MatrixCursor(p);
			cursor.addRow(new Object[] { u.getQueryParameter("_data") });
			return cursor;
		}
		public String getType(Uri u) { return null; }
		/**
		 * insert, delete and update change nothing and report nothing.
		 */
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		// Registered under the "media" authority, so MediaStore Uris reach this class.
		Robolectric.setupContentProvider(Media.class, "media");
		backend = TestSupport.startBackend(1);
		// The code cookie is set before the activity is built, so its pages start with it.
		CookieManager.getInstance().setCookie(Config.getUrlHost(), "code=tok");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = TestSupport.webView(activity);
	}

	/**
	 * Opens the link, checks the label of the popup's first button, clicks it, and returns the
	 * intent started for a result.
	 */
	private Intent choose(String link, String text) throws Exception {
		TestSupport.open(activity, link);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Button button = (Button) popup.getContentView().findViewById(R.id.view_addpic_btn1);
		assertEquals(text, button.getText().toString());
		button.performClick();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private BackendServer.Upload callback(final String method) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll checks whether the page has been sent a call to the named JavaScript
				// function.
				return shadowOf(webView).getLastLoadedUrl().startsWith("javascript:" + method + "('");
			}
		});
		String url = shadowOf(webView).getLastLoadedUrl();
		// The upload id is the text between the first and last single quote. For example,
		// javascript:CB('12') gives "12".
		return backend.getUpload(url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\'')));
	}

	@Test
	public void uploadsPhotoFromCamera() throws Exception {
		Intent camera = choose("hs://upload?c=CB&p=media/upload", "拍照");
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the photo itself to the file the camera intent named in EXTRA_OUTPUT: a
		// 40x30 JPEG.
		FileOutputStream out = new FileOutputStream(output.getPath());
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result intent is empty; the photo is picked up from that output file.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		BackendServer.Upload upload = callback("CB");
		assertEquals("thumbnail", upload.field);
		// A decoded width of 40 shows the photo reached the backend at its full width.
		assertEquals(40, BitmapFactory.decodeByteArray(upload.data, 0, upload.data.length).getWidth());
		controller.destroy();
	}

	@Test
	public void uploadsRecordedVideo() throws Exception {
		Intent record = choose("hs://upload_video?c=VCB&p=media/upload", "拍摄");
		ActivityController<CameraRecorderActivity> recorder = Robolectric.buildActivity(CameraRecorderActivity.class, record).setup();
		Button button = (Button) recorder.get().findViewById(R.id.camera_recorder_btn);
		// The first click starts recording and the second stops it, which finishes the recorder
		// with RESULT_OK.
		button.performClick();
		button.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(recorder.get()).getResultCode());
		Intent result = shadowOf(recorder.get()).getResultIntent();
		recorder.pause().stop().destroy();
		// Writing three known bytes to the returned videoPath makes the uploaded content
		// checkable.
		FileOutputStream out = new FileOutputStream(result.getStringExtra("videoPath"));
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		shadowOf(activity).receiveResult(record, Activity.RESULT_OK, result);
		BackendServer.Upload upload = callback("VCB");
		assertEquals("thumbnail_video", upload.field);
		assertArrayEquals(new byte[] { 1, 2, 3 }, upload.data);
		controller.destroy();
	}

	@Test
	public void playsVideoOfThePage() throws Exception {
		TestSupport.open(activity, "hs://show_videos?o=5");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(Config.getUrlHost() + "/videoShow/5"), intent.getData());
		assertEquals("video/*", intent.getType());
		controller.destroy();
	}

	@Test
	public void cancelledCameraUploadsNothing() throws Exception {
		Intent camera = choose("hs://upload?c=CB&p=media/upload", "拍照");
		shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// A real one-second sleep gives any background upload time to run before the check.
		Thread.sleep(1000);
		TestSupport.idle();
		assertNull(backend.getUpload("1"));
		controller.destroy();
	}

	@Test
	public void unusablePicksShowNoLoadingDialog() throws Exception {
		TestSupport.open(activity, "hs://upload?c=CB&p=media/upload");
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.view_addpic_btn2).performClick();
		Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
		// This pick resolves, through Media.query, to a .gif path. The activity uploads nothing
		// for it and shows no loading dialog.
		shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1?_data=/sdcard/a.gif")));
		TestSupport.idle();
		assertFalse(LoadingDialog.isDialogShowing());

		Intent record = choose("hs://upload_video?c=VCB&p=media/upload", "拍摄");
		// A videoPath with no file behind it must not leave a loading dialog up either.
		shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("videoPath", "/sdcard/missing.mp4"));
		TestSupport.idle();
		assertFalse(LoadingDialog.isDialogShowing());
		controller.destroy();
	}

	@Test
	public void videoWithoutLoginClosesLoadingDialog() throws Exception {
		// Removing the stored token makes the video upload run without a login, and the loading
		// dialog still has to close.
		activity.getSharedPreferences("token_file", Activity.MODE_PRIVATE).edit().remove("token").commit();
		Intent record = choose("hs://upload_video?c=VCB&p=media/upload", "拍摄");
		File video = File.createTempFile("video", ".mp4");
		shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("videoPath", video.getPath()));
		TestSupport.idle();
		// The dialog may close only after background work ends, so the check polls.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !LoadingDialog.isDialogShowing();
			}
		});
		controller.destroy();
	}

	@Test
	public void recorderStoppedAfterTimeLimitStoresVideoOnce() throws Exception {
		// Camera.open and MediaRecorder are Robolectric shadows here, so no real recording
		// happens.
		Camera camera = Camera.open();
		CameraRecorderUtil util = CameraRecorderUtil.getInstance();
		util.setOnRecordStateListener(null);
		util.startRecording(activity, camera, new SurfaceView(activity));
		MediaRecorder recorder = ReflectionHelpers.getField(util, "mediaRecorder");
		// Fires the max-duration event the recorder sends at its time limit, then stops explicitly
		// as well. Only one media insert may result from the two.
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		util.stopRecording(activity, camera);
		assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
		controller.destroy();
	}

	@Test
	public void playsRecordedFileByItsPath() throws Exception {
		// A plain file path is played through its file Uri.
		CameraRecorderUtil.getInstance().playVideo(activity, "/sdcard/v.mp4");
		assertEquals(Uri.fromFile(new File("/sdcard/v.mp4")), shadowOf(activity).getNextStartedActivity().getData());
		controller.destroy();
	}
}
