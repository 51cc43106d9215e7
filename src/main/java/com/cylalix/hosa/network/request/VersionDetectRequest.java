/*
 * Version-check request whose setters add the version code, IMEI and user agent as form fields;
 * calling a setter again replaces that field's value.
 */
package com.cylalix.hosa.network.request;

public class VersionDetectRequest extends BaseHTTPRequest {

	public VersionDetectRequest(String url) {
		super(url);
	}

	public void setVersionCode(int versionCode) {
		params.put("versionCode", String.valueOf(versionCode));
	}

	public void setImei(String imei) {
		params.put("imei", imei);
	}

	public void setUserAgent(String userAgent) {
		params.put("userAgent", userAgent);
	}
}
