package com.cylalix.hosa;

import static com.cylalix.hosa.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.cylalix.hosa.config.Config;
import com.cylalix.hosa.view.WeiboShareTextDilalog;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * The backend's host; relative image and link parameters come out prefixed with it.
	 */
	private static final String HOST = Config.getUrlHost();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.startBackend(1);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/**
	 * The board has to be showing before a button is clicked. The returned intent is null when the
	 * click started nothing, which is why the failure test ignores it.
	 */
	private Intent choose(int platformButton) {
		PopupWindow board = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(board.isShowing());
		board.getContentView().findViewById(platformButton).performClick();
		TestSupport.idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void pageShareGoesToTheChosenPlatform() throws Exception {
		// Without a ResolveInfo for a text/plain ACTION_SEND, the share fails, as
		// shareNothingCanTakeFails shows with its failure toast.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), new android.content.pm.ResolveInfo());
		// Each parameter is URL-encoded because the title holds a space and non-ASCII text. The
		// relative imageurl and link are made absolute against HOST, as the asserts below show.
		String link = "hs://ihjshare?title=" + URLEncoder.encode("嗨 跑步", "UTF-8") + "&imageurl=" + URLEncoder.encode("/img/1.png", "UTF-8")
				+ "&des=" + URLEncoder.encode("一起来", "UTF-8") + "&link=" + URLEncoder.encode("story/9", "UTF-8");
		open(activity, link);
		Intent sina = choose(R.id.share_board_sina);
		assertEquals("嗨 跑步", sina.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the description, three spaces, then the absolute link. startsWith leaves
		// room for anything the app appends.
		assertTrue(sina.getStringExtra(Intent.EXTRA_TEXT).startsWith("一起来   " + HOST + "/story/9"));
		// The stream extra is the image path resolved against HOST.
		assertEquals(HOST + "/img/1.png", sina.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// 我的：标题按钮分享应用
		activity.findViewById(R.id.main_rb_my).performClick();
		// On the main_rb_my page, webpage_layout_back opens the same share board, filled with the
		// app's own content instead of a page's.
		activity.webPages.get(R.id.main_rb_my).getView().findViewById(R.id.webpage_layout_back).performClick();
		TestSupport.idle();
		Intent weixin = choose(R.id.share_board_wechat);
		// The app share text is the fixed title, two spaces, then Config.SHARE_LINK.
		assertEquals("嗨客-让健身嗨起来 " + " " + Config.SHARE_LINK, weixin.getStringExtra(Intent.EXTRA_TEXT));
		// With no image parameter, the stream is a resource Uri ending in the launcher icon's id.
		assertTrue(weixin.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/" + R.drawable.ic_launcher));
	}

	@Test
	public void shareNothingCanTakeFails() {
		// No resolver is registered in this test, so nothing can take the send intent.
		open(activity, "hs://ihjshare?title=T&des=D&link=http://example.com/a");
		choose(R.id.share_board_wechat_circle);
		// The failure text ends with a space, and the comparison is exact.
		assertEquals("分享失败 ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weiboDialogHandsTheEditedTextToTheCaller() {
		// A one-element array lets the anonymous listener record what it received, because a local
		// String could not be reassigned from inside it.
		final String[] sent = new String[1];
		WeiboShareTextDilalog dialog = new WeiboShareTextDilalog(activity, R.style.loadingDialogStyle, "原文", new WeiboShareTextDilalog.ClickListener() {
			@Override
			public void cancle(Dialog dialog) {
				sent[0] = "cancelled";
			}

			@Override
			public void send(Dialog dialog, String weibo) {
				sent[0] = weibo;
			}
		});
		dialog.show();
		EditText text = (EditText) dialog.findViewById(R.id.edt_weibo);
		// The edit box starts out with the text passed to the constructor.
		assertEquals("原文", text.getText().toString());
		text.setText("改过的");
		// btn_headRight passes the current, edited text to send. btn_headLeft then calls cancle.
		dialog.findViewById(R.id.btn_headRight).performClick();
		assertEquals("改过的", sent[0]);
		dialog.findViewById(R.id.btn_headLeft).performClick();
		assertEquals("cancelled", sent[0]);
	}
}
