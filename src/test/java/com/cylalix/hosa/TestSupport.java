package com.cylalix.hosa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cylalix.hosa.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Random;
import java.util.concurrent.Callable;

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

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 10000000000L;
		while (!condition.call()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
