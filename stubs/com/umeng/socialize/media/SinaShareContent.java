// Stand-in for the Umeng social SDK (not served here): share content for Sina Weibo.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
