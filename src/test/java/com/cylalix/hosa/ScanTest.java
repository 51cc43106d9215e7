/*
 * Drives MainActivity's scan flow under Robolectric. A page link starts MipcaActivityCapture for a
 * result, and the text that comes back decides which page, if any, is pushed onto the view
 * flipper. Each test starts the local BackendServer, builds the activity, opens the scan link with
 * scan() and hands the capture's result back with receive(). The first test runs a real capture
 * activity fed with made-up camera frames. The second test passes result intents in directly.
 */
package com.cylalix.hosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.cylalix.hosa.config.Config;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Version code 1 is the case where MainActivity shows no update dialog, as UpdateTest
		// checks, so nothing covers the pages.
		TestSupport.startBackend(1);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Opens the link the way the current page's WebViewClient would, then checks that the activity
	 * started for a result is the capture screen. The returned intent is the request that
	 * receiveResult later answers.
	 */
	private Intent scan() {
		TestSupport.open(activity, "hs://ihjscan");
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MipcaActivityCapture.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void receive(Intent scan, Intent result) {
		// Idling the main looper afterwards lets the flipper and the WebView take in the result
		// before the callers assert on them.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
		TestSupport.idle();
	}

	@Test
	public void scannedCommunityCodeOpensCommodity() throws Exception {
		Intent scan = scan();
		// The capture activity is launched with the very intent MainActivity asked for.
		ActivityController<MipcaActivityCapture> capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup();
		Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 frame holds width*height luma bytes followed by half as many chroma bytes.
		// For example, 640x480 gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// An all-zero frame holds no code, so the capture has to keep running.
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(capture.get().isFinishing());
		// The QR code is encoded at the preview size, so each of its pixels maps to one luma byte.
		BitMatrix code = new QRCodeWriter().encode("{\"type\":\"community\",\"id\":\"7\"}", BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the luma plane is written: dark modules become 0 and light ones become 255.
				// The chroma bytes stay zero.
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// Decoding the code finishes the capture with RESULT_OK and a result intent.
		assertTrue(capture.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
		Intent result = shadowOf(capture.get()).getResultIntent();
		// The capture is taken through pause, stop and destroy before its result reaches
		// MainActivity.
		capture.pause().stop().destroy();
		receive(scan, result);
		// A second child means a new page now sits above the tab's first page.
		assertEquals(2, activity.viewFlipper.getChildCount());
		assertEquals(Config.getUrlHost() + "/shop/showCommodityDetail?comID=7", shadowOf(TestSupport.webView(activity)).getLastLoadedUrl());
		controller.destroy();
	}

	@Test
	public void userCodeOpensMemberAndOtherTextNothing() throws Exception {
		Intent scan = scan();
		// Text that is not a recognised code pushes no page, so the count stays at 1.
		receive(scan, new Intent().putExtra("result", "http://example.com/x"));
		assertEquals(1, activity.viewFlipper.getChildCount());
		// A user code with id 9 pushes the member page for that id.
		receive(scan, new Intent().putExtra("result", "{\"type\":\"user\",\"id\":\"9\"}"));
		assertEquals(2, activity.viewFlipper.getChildCount());
		assertEquals(Config.getUrlHost() + "/member/9", shadowOf(TestSupport.webView(activity)).getLastLoadedUrl());
		controller.destroy();
	}
}
