// Stand-in for the Umeng social SDK (not served here): shares the content it was given through Android's ACTION_SEND.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {
	/** Code handed to onComplete when the share was started. */
	private static final int CODE_OK = 200;
	/** Code handed to onComplete when nothing can receive the share. */
	private static final int CODE_NO_TARGET = 40000;

	private final SocializeConfig config = new SocializeConfig();
	private BaseShareContent shareContent;

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(BaseShareContent shareContent) {
		this.shareContent = shareContent;
	}

	/**
	 * Unlike the Umeng SDK, which shares straight to the named platform, this stub passes the
	 * platform only to onComplete and offers subject, text and image to whatever app Android
	 * resolves for ACTION_SEND.
	 */
	public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (shareContent != null) {
			if (shareContent.getTitle() != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, shareContent.getTitle());
			}
			String text = join(shareContent.getShareContent(), shareContent.getTargetUrl());
			if (text != null) {
				intent.putExtra(Intent.EXTRA_TEXT, text);
			}
			Uri imageUri = shareContent.getShareMedia() == null ? null : shareContent.getShareMedia().getUri();
			if (imageUri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, imageUri);
			}
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		listener.onStart();
		if (context.getPackageManager().resolveActivity(intent, 0) != null) {
			context.startActivity(intent);
			listener.onComplete(platform, CODE_OK, new SocializeEntity());
		} else {
			listener.onComplete(platform, CODE_NO_TARGET, new SocializeEntity());
		}
	}

	private static String join(String first, String second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return first + " " + second;
	}
}
