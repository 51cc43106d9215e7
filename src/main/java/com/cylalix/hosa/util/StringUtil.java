/*
 * Small string helpers: reading a stream fully as UTF-8, emptiness and null defaults, and taking
 * the last path segment of a URL.
 */
package com.cylalix.hosa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtil {

	public static String inputStreamToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		inputStream.close();
		// Bytes are collected first and decoded once, so multi-byte UTF-8 characters split across
		// 1024-byte reads stay intact.
		return out.toString("UTF-8");
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * 取URL最后一个'/'之后的文件名
	 */
	public static String getFileFromUrl(String url) {
		// Without a '/', lastIndexOf gives -1 and the whole string is returned; a trailing '/'
		// gives an empty string.
		return url.substring(url.lastIndexOf("/") + 1);
	}

	public static String null2default(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}
}
