package com.cylalix.hosa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.cylalix.hosa.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowChoreographer;

import backend.BackendServer;

/**
 * Starts the backend stand-in on the host the tests point Config at, and waits for background work.
 */
public class TestSupport {
	public static final byte[] APK = new byte[300 * 1024];
	private static BackendServer backend;

	static {
		new Random(7).nextBytes(APK);
	}

	public static BackendServer startBackend(int versionCode) throws Exception {
		if (backend != null) {
			backend.stop();
		}
		File apk = File.createTempFile("hosa", ".apk");
		FileOutputStream out = new FileOutputStream(apk);
		out.write(APK);
		out.close();
		backend = new BackendServer(URI.create(Config.getUrlHost()).getPort(), apk, versionCode, "1.1");
		backend.start();
		return backend;
	}

	/**
	 * The WebView of the page on top of the current tab.
	 */
	public static WebView webView(MainActivity activity) {
		return (WebView) activity.viewFlipper.getCurrentWebPage(activity.viewFlipper.getCurrentTag()).getView().findViewById(R.id.webpage_webview);
	}

	/**
	 * A link in the current page, as the WebView hands it to the page's WebViewClient.
	 */
	public static void open(MainActivity activity, String url) {
		WebView webView = webView(activity);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		idle();
	}

	/**
	 * Runs the main looper's due work. The loading dialog spins forever, so frames are paused and
	 * drawn only as the clock moves on.
	 */
	public static void idle() {
		ShadowChoreographer.setPaused(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 10000000000L;
		while (!condition.call()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
		idle();
	}
}
