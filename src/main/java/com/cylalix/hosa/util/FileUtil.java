/*
 * Builds paths under a hosa folder on external storage for the cache and for downloads, and
 * compresses images to JPEG. getTmpPath appends .tmp to the download target, so "a.apk" gives
 * ".../hosa/download/a.apk.tmp" next to the final path.
 */
package com.cylalix.hosa.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cylalix.hosa.scaleimage.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	/**
	 * 压缩后图片的最大边长
	 */
	private static final int MAX_IMAGE_SIZE = 800;

	private static String getAppPath() {
		return SystemUtil.getExternalStoragePath() + "/hosa/";
	}

	/**
	 * 缓存目录，以'/'结尾
	 */
	public static String getCacheAbsolutePath() {
		// mkdirs runs on every call, so the folder exists before the returned path is used.
		String path = getAppPath() + "cache/";
		new File(path).mkdirs();
		return path;
	}

	public static void createDownloadFolder() {
		new File(getAppPath() + "download/").mkdirs();
	}

	public static String getTargetPath(String fileName) {
		return getAppPath() + "download/" + fileName;
	}

	public static String getTmpPath(String fileName) {
		return getTargetPath(fileName) + ".tmp";
	}

	public static File getTargetFile(String fileName) {
		return new File(getTargetPath(fileName));
	}

	/**
	 * 压缩图片并保存为JPEG
	 * 
	 * @return 压缩后图片的路径
	 */
	public static String compressImage(String srcPath, String destPath) {
		// Larger images are downsampled so the longest edge lands at roughly 800 to 1600 pixels,
		// then saved at JPEG quality 80; smaller ones keep their size.
		Bitmap bitmap = ImageUtils.getBitmapByPath(srcPath, MAX_IMAGE_SIZE);
		try {
			saveImage(new File(destPath), bitmap, 80);
		} catch (Exception e) {
			LogUtil.e(e.toString(), e);
		}
		// destPath is returned whether or not saving succeeded; failures are only logged.
		return destPath;
	}

	public static void saveImage(File file, Bitmap bitmap, int quality) throws IOException {
		// The stream is closed in finally, even when compress throws.
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}

	public static Uri getImageCacheUri(String imagePath, Context context) {
		return Uri.fromFile(new File(imagePath));
	}
}
