// Stand-in for the Umeng social SDK (not served here): holds the Sina callback URL it is given.
package com.umeng.socialize.bean;

public class SocializeConfig {
	private String sinaCallbackUrl;

	public void setSinaCallbackUrl(String sinaCallbackUrl) {
		this.sinaCallbackUrl = sinaCallbackUrl;
	}
}
