// Stand-in for the Umeng social SDK (not served here): share content for the WeChat friends circle.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
