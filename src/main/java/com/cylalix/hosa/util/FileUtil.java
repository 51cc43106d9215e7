package com.cylalix.hosa.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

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
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_IMAGE_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		try {
			saveImage(new File(destPath), bitmap, 80);
		} catch (Exception e) {
			LogUtil.e(e.toString(), e);
		}
		return destPath;
	}

	public static void saveImage(File file, Bitmap bitmap, int quality) throws IOException {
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
