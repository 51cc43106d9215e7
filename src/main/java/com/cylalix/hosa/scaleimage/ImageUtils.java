/*
 * Decodes image files into Bitmaps, optionally downsampled by a power of two, returning null on a
 * missing file or out-of-memory.
 */
package com.cylalix.hosa.scaleimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageUtils {

	/**
	 * 文件不存在或无法解码时返回null
	 */
	public static Bitmap getBitmapByPath(String path) {
		return getBitmapByPath(path, 0);
	}

	/**
	 * 按大约size的边长缩小解码，size为0时不缩小
	 */
	public static Bitmap getBitmapByPath(String path, int size) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (size > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sampleSize = 1;
				// Doubles the sample size while half the longest edge still reaches size. For
				// 4000x3000 and size 800, 4000/2 and 4000/4 pass and 4000/8=500 fails, so
				// sampleSize is 4 and the result is about 1000x750.
				while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= size) {
					sampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
			}
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
