/*
 * String checks used by the image code: emptiness delegated to StringUtil, and a case-sensitive
 * prefix test for http and https addresses.
 */
package com.cylalix.hosa.scaleimage;

import com.cylalix.hosa.util.StringUtil;

public class StringUtils {

	public static boolean isEmpty(String text) {
		return StringUtil.isEmpty(text);
	}

	/**
	 * 是否为http或https地址
	 */
	public static boolean isHttpAddes(String text) {
		return text != null && (text.startsWith("http://") || text.startsWith("https://"));
	}
}
