package com.cylalix.hosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.RadioGroup;

import com.cylalix.hosa.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startBackend(1);
	}

	@Test
	public void startsOnHomeTabLoadingTheHost() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.main_rg_tab);
		assertEquals(R.id.main_rb_main, tabs.getCheckedRadioButtonId());
		WebView webView = (WebView) activity.findViewById(R.id.webpage_webview);
		assertEquals(Config.getUrlHost(), shadowOf(webView).getLastLoadedUrl());
		assertTrue(activity.viewFlipper.getChildCount() == 1);
	}
}
