/*
 * Turns JSON text into entity objects with fastjson and returns null instead of throwing. Null
 * input gives null, and any parse failure is logged and gives null.
 */
package com.cylalix.hosa.parse;

import com.alibaba.fastjson.JSON;
import com.cylalix.hosa.entity.ImageBackInfo;
import com.cylalix.hosa.entity.TwoDimensionCode;
import com.cylalix.hosa.entity.VideoBackInfo;
import com.cylalix.hosa.util.LogUtil;

public class JsonParser {

	public static ImageBackInfo parseUpLoadImage(String json) {
		return parse(json, ImageBackInfo.class);
	}

	public static VideoBackInfo parseUpLoadVideo(String json) {
		return parse(json, VideoBackInfo.class);
	}

	/**
	 * 二维码内容，不是二维码信息时返回null
	 */
	public static TwoDimensionCode parseTwoDimensionCode(String text) {
		TwoDimensionCode code = parse(text, TwoDimensionCode.class);
		// A JSON object without a "type" field parses to a code with a null type and is rejected
		// here, as is any text that fails to parse.
		if (code == null || code.getType() == null) {
			return null;
		}
		return code;
	}

	private static <T> T parse(String json, Class<T> clazz) {
		if (json == null) {
			return null;
		}
		try {
			return JSON.parseObject(json, clazz);
		} catch (Exception e) {
			LogUtil.e(e.toString());
			return null;
		}
	}
}
