/*
 * Robolectric tests for MainActivity's tab and page-stack navigation, back handling, the login
 * token and the loading dialog. Each test starts the backend, sets a login cookie for the host
 * before the activity is built, and destroys the activity afterwards. Links are fed through
 * TestSupport.open. Results are read from the flipper's child count, the tab bar's visibility, the
 * stored token and the last URLs loaded by the WebView shadows.
 */
package com.cylalix.hosa;

import static com.cylalix.hosa.TestSupport.open;
import static com.cylalix.hosa.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.cylalix.hosa.config.Config;
import com.cylalix.hosa.dialog.LoadingDialog;
import com.cylalix.hosa.view.WebPage;
import com.cylalix.hosa.view.WebPageCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String HOST = Config.getUrlHost();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.startBackend(1);
		// The code value of this cookie becomes the stored token, as the login test checks with
		// tok1.
		CookieManager.getInstance().setCookie(HOST, "code=tok1");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private String token() {
		// An empty string means no token is stored, which is how the logged-out state is asserted.
		return activity.getSharedPreferences("token_file", Context.MODE_PRIVATE).getString("token", "");
	}

	private void clickTitleButton() {
		// Clicks the title button on the top page of the current tab, then lets queued work run.
		activity.viewFlipper.getCurrentWebPage(activity.viewFlipper.getCurrentTag()).getView().findViewById(R.id.webpage_layout_back).performClick();
		TestSupport.idle();
	}

	@Test
	public void startsOnHomeTabLoadingTheHost() {
		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.main_rg_tab);
		assertEquals(R.id.main_rb_main, tabs.getCheckedRadioButtonId());
		assertEquals(HOST, shadowOf(webView(activity)).getLastLoadedUrl());
		// Only the home root page is a child at start.
		assertEquals(1, activity.viewFlipper.getChildCount());
	}

	@Test
	public void tabsKeepTheirPagesAndLinksPushSubPages() {
		WebPage home = activity.webPages.get(R.id.main_rb_main);
		activity.findViewById(R.id.main_rb_square).performClick();
		assertEquals(HOST + "/public", shadowOf(webView(activity)).getLastLoadedUrl());
		activity.findViewById(R.id.main_rb_main).performClick();
		// Switching tabs keeps each tab's WebPage instance instead of creating a new one.
		assertSame(home, activity.viewFlipper.getCurrentWebPage(R.id.main_rb_main));

		open(activity, HOST + "/story/1");
		// A link to a host page is pushed as a sub page, and the tab bar stays hidden while a sub
		// page is shown.
		assertEquals(2, activity.viewFlipper.getChildCount());
		assertEquals(HOST + "/story/1", shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals(View.GONE, activity.tabBar.getVisibility());
		clickTitleButton();
		assertEquals(1, activity.viewFlipper.getChildCount());
		assertEquals(View.VISIBLE, activity.tabBar.getVisibility());

		open(activity, HOST + "/story/2");
		// The back key pops a sub page just as the title button does.
		activity.onBackPressed();
		TestSupport.idle();
		assertEquals(1, activity.viewFlipper.getChildCount());

		// 首页根页面的标题按钮：发布
		clickTitleButton();
		// On the home root, the title button pushes the publish page over the root.
		assertEquals(HOST + "/story/publish", shadowOf(webView(activity)).getLastLoadedUrl());
		WebView under = (WebView) home.getView().findViewById(R.id.webpage_webview);
		int reloads = shadowOf(under).getReloadInvocations();
		open(activity, HOST + "/go?back");
		assertEquals(1, activity.viewFlipper.getChildCount());
		// A /go?back link pops back to the root and reloads the root's WebView exactly once.
		assertEquals(reloads + 1, shadowOf(under).getReloadInvocations());

		// tel: links open the dialer with the same URI instead of loading in the page.
		open(activity, "tel:10086");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
	}

	@Test
	public void backAtRootAsksForASecondPress() {
		activity.onBackPressed();
		// The first back press at a root page only shows a toast; the second finishes the
		// activity.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginCookieBecomesTheTokenAndTokenLinksLogOut() {
		assertEquals("tok1", token());
		WebPage page = WebPageCreator.newInstance("/member/1", activity, activity.commandHandler);
		page.load();
		String url = shadowOf((WebView) page.getView().findViewById(R.id.webpage_webview)).getLastLoadedUrl();
		// Pages built by WebPageCreator get the host prefix, a deviceid query parameter and the
		// token appended last.
		assertTrue(url, url.startsWith(HOST + "/member/1?deviceid="));
		assertTrue(url, url.endsWith("&token=tok1"));

		WebView home = webView(activity);
		// Blanking the home page first makes the later reload of HOST observable.
		home.loadUrl("about:blank");
		open(activity, HOST + "/story/1");
		open(activity, HOST + "/token");
		// A /token link logs out: the token becomes empty, the host cookie is removed, the stack
		// pops to root and home reloads the host.
		assertEquals("", token());
		assertNull(CookieManager.getInstance().getCookie(HOST));
		assertEquals(1, activity.viewFlipper.getChildCount());
		assertEquals(HOST, shadowOf(home).getLastLoadedUrl());

		// 登录后 /token/... 回到首页
		CookieManager.getInstance().setCookie(HOST, "code=tok2");
		open(activity, HOST + "/story/1");
		open(activity, HOST + "/token/done");
		// With a new cookie, /token/done stores tok2 as the token and also returns to the root.
		assertEquals("tok2", token());
		assertEquals(1, activity.viewFlipper.getChildCount());
	}

	@Test
	public void loadingDialogFollowsCommandsAndPageLoads() {
		WebView webView = webView(activity);
		open(activity, "hs://show_loading");
		assertTrue(LoadingDialog.isDialogShowing());
		open(activity, "hs://hide_loading");
		assertFalse(LoadingDialog.isDialogShowing());

		// Page start shows the loading dialog, and page finish hides it once queued work runs.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, HOST, null);
		assertTrue(LoadingDialog.isDialogShowing());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, HOST);
		TestSupport.idle();
		assertFalse(LoadingDialog.isDialogShowing());

		open(activity, "hs://show_loading");
		// Pressing back on the dialog dismisses it and clears the static reference.
		LoadingDialog.mLoadingDialog.onBackPressed();
		assertNull(LoadingDialog.mLoadingDialog);
		activity.finish();
		// Once the activity is finishing, showLoadingDialog creates no dialog.
		LoadingDialog.showLoadingDialog(activity);
		assertNull(LoadingDialog.mLoadingDialog);

		View page = activity.webPages.get(R.id.main_rb_main).getView();
		// The title "首页" shows the title image and hides the text title; any other title hides the
		// image.
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "首页");
		assertEquals(View.VISIBLE, page.findViewById(R.id.webpage_imgv_title).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.webpage_txt_title).getVisibility());
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "详情");
		assertEquals(View.GONE, page.findViewById(R.id.webpage_imgv_title).getVisibility());
	}
}
