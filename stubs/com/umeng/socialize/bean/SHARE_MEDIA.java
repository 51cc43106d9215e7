// Stand-in for the Umeng social SDK (not served here): the platforms a share can target.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, SINA
}
