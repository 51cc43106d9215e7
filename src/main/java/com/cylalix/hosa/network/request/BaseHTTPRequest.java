/*
 * Carries a target URL and the form parameters to post to it; the LinkedHashMap keeps parameters
 * in the order they were first set.
 */
package com.cylalix.hosa.network.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseHTTPRequest {
	protected String url;
	protected Map<String, String> params = new LinkedHashMap<String, String>();

	public BaseHTTPRequest(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
