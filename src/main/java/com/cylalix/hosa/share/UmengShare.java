/*
 * Shares a ShareEntity to WeChat, WeChat Moments or Sina Weibo through the Umeng social SDK. One
 * instance, built from the first Context passed to getInstance, holds that context and the SDK
 * controller. init must run first: it obtains the controller and registers the Sina callback and
 * both WeChat handlers. postShare then shows a CustomShareBoard, while directShare maps a type
 * constant to a platform, fills the content through setShareContent and posts it, reporting the
 * result in a toast.
 */
package com.cylalix.hosa.share;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.cylalix.hosa.R;
import com.cylalix.hosa.entity.ShareEntity;
import com.cylalix.hosa.util.StringUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class UmengShare {
	/**
	 * Null until init runs; setShareContent and directShare dereference it, so both need init
	 * first.
	 */
	private UMSocialService mController;

	/**
	 * Type codes accepted by directShare; any other value makes it return without sharing.
	 */
	public static final int WEIXIN = 0;
	public static final int WEIXIN_CIRCLE = 1;
	public static final int SINA = 2;

	/**
	 * The context from the first getInstance call; contexts passed later are ignored until recycle
	 * clears the instance, and postShare needs it to be an Activity.
	 */
	private Context context;
	private static UmengShare instance;

	private static final String weixinAppId = "YOUR_WEIXIN_APP_ID";
	private static final String weixinAppSecret = "YOUR_WEIXIN_APP_SECRET";
	/**
	 * Given to the controller config as the Sina callback address by configPlatforms.
	 */
	private static final String sinaCallbackUrl = "http://sns.whalecloud.com/sina2/callback";

	private UmengShare(Context context) {
		this.context = context;
	}

	/**
	 * The lock is taken only while no instance exists; the second check inside it keeps two racing
	 * callers from both building one.
	 */
	public static UmengShare getInstance(Context context) {
		if (instance == null) {
			synchronized (UmengShare.class) {
				if (instance == null) {
					instance = new UmengShare(context);
				}
			}
		}
		return instance;
	}

	public void init() {
		// The controller is obtained only once, but repeated init calls still run configPlatforms
		// and build both WeChat handlers again.
		if (mController == null) {
			// first to get controller, must!
			mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		}
		configPlatforms();
	}

	public void recycle() {
		// Drops only the static reference; the next getInstance builds a new object with its own
		// context, and that object needs init again.
		instance = null;
	}

	/**
	 * config platform
	 */
	private void configPlatforms() {
		// set sina share callback url
		mController.getConfig().setSinaCallbackUrl(sinaCallbackUrl);
		// add wxchat share
		addWXPlatform();
	}

	/**
	 * set share content of each type
	 * 
	 * @param platform
	 *            of share,such as weixin,sina
	 * @param shareEntity
	 *            content
	 */
	public void setShareContent(SHARE_MEDIA platform, ShareEntity shareEntity) {
		// Each platform gets its own content type, built the same way: the image comes from the
		// URL when one is given and is otherwise the launcher icon, and title, text and link are
		// set only when non-empty. Any other platform leaves the controller's media unchanged.
		if (platform == SHARE_MEDIA.WEIXIN) {
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			if (!StringUtil.isEmpty(shareEntity.getImageUrl())) {
				UMImage urlImage = new UMImage(context, shareEntity.getImageUrl());
				weixinContent.setShareMedia(urlImage);
			} else {
				UMImage localImage = new UMImage(context, R.drawable.ic_launcher);
				weixinContent.setShareMedia(localImage);
			}
			if (!StringUtil.isEmpty(shareEntity.getTitle())) {
				weixinContent.setTitle(shareEntity.getTitle());
			}
			if (!StringUtil.isEmpty(shareEntity.getContent())) {
				weixinContent.setShareContent(shareEntity.getContent());
			}
			if (!StringUtil.isEmpty(shareEntity.getLink())) {
				weixinContent.setTargetUrl(shareEntity.getLink());
			}
			mController.setShareMedia(weixinContent);
		} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
			CircleShareContent circleMedia = new CircleShareContent();
			if (!StringUtil.isEmpty(shareEntity.getImageUrl())) {
				UMImage urlImage = new UMImage(context, shareEntity.getImageUrl());
				circleMedia.setShareMedia(urlImage);
			} else {
				UMImage localImage = new UMImage(context, R.drawable.ic_launcher);
				circleMedia.setShareMedia(localImage);
			}
			if (!StringUtil.isEmpty(shareEntity.getTitle())) {
				circleMedia.setTitle(shareEntity.getTitle());
			}
			if (!StringUtil.isEmpty(shareEntity.getContent())) {
				circleMedia.setShareContent(shareEntity.getContent());
			}
			if (!StringUtil.isEmpty(shareEntity.getLink())) {
				circleMedia.setTargetUrl(shareEntity.getLink());
			}
			mController.setShareMedia(circleMedia);
		} else if (platform == SHARE_MEDIA.SINA) {
			// set sina weibo content
			SinaShareContent sinaContent = new SinaShareContent();

			if (!StringUtil.isEmpty(shareEntity.getImageUrl())) {
				UMImage urlImage = new UMImage(context, shareEntity.getImageUrl());
				sinaContent.setShareMedia(urlImage);
			} else {
				UMImage localImage = new UMImage(context, R.drawable.ic_launcher);
				sinaContent.setShareMedia(localImage);
			}

			if (!StringUtil.isEmpty(shareEntity.getTitle())) {
				sinaContent.setTitle(shareEntity.getTitle());
			}
			// Text is set only when content is non-empty; for example, content "Hi" with link "L"
			// gives "Hi   L", and with an empty link gives "Hi".
			if (!StringUtil.isEmpty(shareEntity.getContent())) {
				// Sina gets the link, when there is one, appended to the text, three spaces apart.
				sinaContent.setShareContent(shareEntity.getContent() + (StringUtil.isEmpty(shareEntity.getLink()) ? "" : "   " + shareEntity.getLink()));
			}
			// With a link present, Sina receives it both in the text and as the target URL.
			if (!StringUtil.isEmpty(shareEntity.getLink())) {
				sinaContent.setTargetUrl(shareEntity.getLink());
			}
			mController.setShareMedia(sinaContent);

		}
	}

	/**
	 * add wechat platform simpleshare of wechat circle of friend
	 */
	private void addWXPlatform() {
		// add wechat share
		UMWXHandler wxHandler = new UMWXHandler(context, weixinAppId, weixinAppSecret);
		wxHandler.addToSocialSDK();

		// add wechat circle share
		UMWXHandler wxCircleHandler = new UMWXHandler(context, weixinAppId, weixinAppSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	public void postShare(ShareEntity shareEntity) {
		try {
			// The cast throws ClassCastException when the instance was built from a non-Activity
			// context; the catch below prints the exception and no board is shown.
			CustomShareBoard shareBoard = new CustomShareBoard((Activity) context, shareEntity);
			// Anchored to the window's decor view at the bottom, with no offset.
			shareBoard.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * direct share content to platform
	 * 
	 * @param type
	 *            of share
	 * @param shareEntity
	 *            content
	 */
	public void directShare(int type, ShareEntity shareEntity) {
		// The default branch returns before setShareContent, so an unknown type leaves the
		// controller untouched.
		SHARE_MEDIA platform = null;
		switch (type) {
		case WEIXIN:
			platform = SHARE_MEDIA.WEIXIN;
			break;
		case WEIXIN_CIRCLE:
			platform = SHARE_MEDIA.WEIXIN_CIRCLE;
			break;
		case SINA:
			platform = SHARE_MEDIA.SINA;
			break;
		default:
			return;
		}
		// Content has to be set before directShare, which posts whatever media the controller
		// holds for that platform.
		setShareContent(platform, shareEntity);
		mController.directShare(context, platform, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// The toast starts with the success text and switches to the failure text for any
				// code but 200.
				String showText = "分享成功";
				// 200 means the share succeeded
				if (eCode != 200) {
					showText = "分享失败 ";
				}
				Toast.makeText(context, showText, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
