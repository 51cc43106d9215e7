/*
 * Factory methods that build a WebPage and set its URL, either from a given path or from the id of
 * a main tab, where the id also picks the back-button look.
 */
package com.cylalix.hosa.view;

import android.content.Context;
import android.os.Handler;

import com.cylalix.hosa.R;
import com.cylalix.hosa.config.Config;

public class WebPageCreator {
	public static WebPage newInstance(String url, Context context,
			Handler handler) {
		WebPage page = new WebPage(context, handler);
		page.setUrl(url);

		return page;
	}

	public static WebPage newInstance(int resourceId, Context context,
			Handler handler) {

		WebPage page = new WebPage(context, handler);
		// Unknown ids leave the url null, so a later load throws; the main and my tabs keep the
		// back button with another image, while the other three hide it.
		switch (resourceId) {
		case R.id.main_rb_main:
			page.setUrl(Config.getUrlHost());
			page.setBackBtnBackGround(R.drawable.sl_btn_edit);
			break;
		case R.id.main_rb_square:
			page.setUrl(Config.getUrlHost() + "/public");
			page.hideBackBtn();
			break;
		case R.id.main_rb_shop:
			page.setUrl(Config.getUrlHost() + "/shop");
			page.hideBackBtn();
			break;
		case R.id.main_rb_find:
			page.setUrl(Config.getUrlHost() + "/find");
			page.hideBackBtn();
			break;
		case R.id.main_rb_my:
			page.setUrl(Config.getUrlHost() + "/my");
			page.setBackBtnBackGround(R.drawable.sl_share);
			break;
		default:
			break;
		}
		return page;
	}
}
