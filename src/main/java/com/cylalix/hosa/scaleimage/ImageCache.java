/*
 * Maps image URLs to fixed file names under the app's cache directory and can empty that
 * directory.
 */
package com.cylalix.hosa.scaleimage;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ImageCache {

	/**
	 * 缓存有效期：7天
	 */
	public static final long CACHE_ENABLE_DATELINE = 7 * 24 * 60 * 60 * 1000L;

	/**
	 * 图片缓存根目录，以'/'结尾
	 */
	public static String getCacheDir(Context context) {
		return context.getCacheDir().getAbsolutePath() + "/images/";
	}

	/**
	 * url在folder目录下的缓存文件，folder为null时在根目录
	 */
	public static String getCacheAbsolutePath(String url, String folder, Context context) {
		String dir = getCacheDir(context);
		if (folder != null) {
			dir = dir + folder + "/";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// The MD5 digest is printed as 32 zero-padded hex digits, so a given URL maps to the
			// same name each time. If hashing fails, the decimal hashCode, which may be negative,
			// is used instead.
			return dir + String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return dir + url.hashCode();
		}
	}

	/**
	 * 删除缓存文件，返回删除的个数
	 */
	public static int clearCache(Context context) {
		return delete(new File(getCacheDir(context)));
	}

	private static int delete(File dir) {
		int count = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Only files are deleted and counted; directories, including emptied ones, are
					// left in place.
					count += delete(file);
				} else if (file.delete()) {
					count++;
				}
			}
		}
		return count;
	}
}
