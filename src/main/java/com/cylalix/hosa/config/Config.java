/*
 * Builds the backend URLs from one host, read from the hosa.host system property with a localhost
 * fallback.
 */
package com.cylalix.hosa.config;

public class Config {

	/**
	 * 后台地址：系统属性 hosa.host 指定，未设置时为本机
	 */
	public static String getUrlHost() {
		return System.getProperty("hosa.host", "http://localhost:8080");
	}

	// 版本检测
	public static final String URL_UPDATE = getUrlHost() + "/version/check";
	// 上传位置：{0} 纬度，{1} 经度
	public static final String URL_UPDATE_LOCATION = getUrlHost() + "/member/location?lat={0,number,0.######}&lon={1,number,0.######}";
	// 分享链接
	public static final String SHARE_LINK = getUrlHost() + "/download";
}
