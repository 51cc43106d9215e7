// Stand-in for the Umeng social SDK (not served here): the Sina callback URL is not needed, as no Sina server is reached.
package com.umeng.socialize.bean;

public class SocializeConfig {
	public void setSinaCallbackUrl(String sinaCallbackUrl) {
	}
}
