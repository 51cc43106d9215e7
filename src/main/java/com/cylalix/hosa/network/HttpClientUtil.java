/*
 * Static helpers over the Apache HttpClient: a form POST built from a request object's parameters,
 * plain and ranged GETs, and a multipart file upload. Each call creates its own DefaultHttpClient,
 * so no connection or cookie state is shared between calls. The methods that return a response
 * leave reading its entity to the caller.
 */
package com.cylalix.hosa.network;

import com.cylalix.hosa.network.request.BaseHTTPRequest;
import com.cylalix.hosa.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {

	/**
	 * 以表单提交请求参数
	 */
	public static HttpResponse post(BaseHTTPRequest request) throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Pairs follow the map's iteration order, which for BaseHTTPRequest's LinkedHashMap is
		// insertion order, and are encoded as UTF-8 form fields.
		for (Map.Entry<String, String> param : request.getParams().entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		HttpPost httpPost = new HttpPost(request.getUrl());
		httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return new DefaultHttpClient().execute(httpPost);
	}

	public static HttpResponse httpGet(String url) throws IOException {
		return new DefaultHttpClient().execute(new HttpGet(url));
	}

	/**
	 * 从start处开始下载（断点续传）
	 */
	public static HttpResponse httpGet(String url, long start, long totalSize) throws IOException {
		HttpGet httpGet = new HttpGet(url);
		// An open-ended range: start 1024 gives "bytes=1024-", asking for everything from byte
		// 1024 to the end.
		httpGet.addHeader("Range", "bytes=" + start + "-");
		return new DefaultHttpClient().execute(httpGet);
	}

	/**
	 * 上传文件，返回服务器的应答，失败时返回null
	 */
	public static String upLoadFile(String url, File file, String mimeType, String fieldName) {
		try {
			HttpPost httpPost = new HttpPost(url);
			// The part is sent under fieldName with the given MIME type and the file's own name as
			// its file name.
			httpPost.setEntity(MultipartEntityBuilder.create().addBinaryBody(fieldName, file, ContentType.create(mimeType), file.getName()).build());
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			// The body is read before the status check. A status other than 200, or any exception
			// on the way, gives null.
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return result;
			}
		} catch (Exception e) {
			LogUtil.e(e.toString(), e);
		}
		return null;
	}
}
