// Stand-in for the Umeng social SDK (not served here): an image to share, kept as an Android Uri.
package com.umeng.socialize.media;

import android.content.Context;
import android.net.Uri;

public class UMImage {
	private final Uri uri;

	public UMImage(Context context, String url) {
		this.uri = Uri.parse(url);
	}

	public UMImage(Context context, int resId) {
		this.uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
	}

	public Uri getUri() {
		return uri;
	}
}
