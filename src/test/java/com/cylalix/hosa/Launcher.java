/*
 * Starts the backend on the port of the configured host and launches MainActivity with a launcher
 * intent. Once an alert dialog appears, it prints the selected tab, the home page URL and the
 * update dialog's title. Nothing is asserted; the output is the result.
 */
package com.cylalix.hosa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cylalix.hosa.config.Config;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/**
 * The start command's host: starts the backend stand-in, then MainActivity as the launcher would,
 * and prints what the screen shows. Run by `mvn -B -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// The port comes from the host URL, 8080 for the localhost default; a host without an
		// explicit port gives -1.
		BackendServer backend = new BackendServer(URI.create(Config.getUrlHost()).getPort(), new File("target/resources.ap_"), 2, "1.1");
		backend.start();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Blocks until an alert dialog exists; the latest one is what the last print reports as
		// the update dialog.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.main_rg_tab);
		RadioButton checked = (RadioButton) activity.findViewById(tabs.getCheckedRadioButtonId());
		WebView webView = (WebView) activity.findViewById(R.id.webpage_webview);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("checked tab: " + checked.getText());
		System.out.println("home page: " + shadowOf(webView).getLastLoadedUrl());
		// Prints "none" when no dialog exists or it is no longer showing.
		System.out.println("update dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
		backend.stop();
	}
}
