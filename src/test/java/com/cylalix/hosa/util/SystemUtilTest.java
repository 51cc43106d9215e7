/*
 * Checks SystemUtil under Robolectric, so there is no real device. The tests cover the shortcut
 * broadcast it sends, which external-storage states it accepts, whether exec blocks until its
 * command ends, and its network check once the mobile network info is cleared. Each test reads the
 * outcome back from a Robolectric shadow or from the file system.
 */
package com.cylalix.hosa.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.cylalix.hosa.MainActivity;
import com.cylalix.hosa.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {

	@Test
	public void addShortcutAsksLauncherForMainActivity() {
		Application app = RuntimeEnvironment.getApplication();
		SystemUtil.addShortcut(app);
		// The shadow records every intent broadcast from the application. A count of exactly 1
		// therefore also fails if addShortcut broadcasts more than once.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
		// The intent the launcher should start travels inside the broadcast as a nested Parcelable
		// extra. Its component is what ties the shortcut to MainActivity.
		Intent target = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(app.getString(R.string.app_name), sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void sdCardCountsOnlyWhenMountedWritable() {
		// Each state is set just before its call. Only MEDIA_MOUNTED should count, so a read-only
		// mount must be rejected like a removed card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(SystemUtil.isSDCardAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(SystemUtil.isSDCardAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(SystemUtil.isSDCardAvailable());
	}

	@Test
	public void execRunsTheCommand() throws Exception {
		File done = new File(RuntimeEnvironment.getApplication().getCacheDir(), "done");
		// The command sleeps one second before touching the file. The assertion below can then
		// pass only if exec waits for the shell to exit, not merely start it.
		SystemUtil.exec(new String[] { "sh", "-c", "sleep 1; touch " + done.getPath() });
		assertTrue(done.exists());
	}

	@Test
	public void noNetworkWithoutMobileRadioAndWifiOff() {
		Application app = RuntimeEnvironment.getApplication();
		// Only the mobile entry is cleared here; the other network entries keep the shadow's
		// defaults.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(SystemUtil.isNetworkAvailable(app));
	}
}
