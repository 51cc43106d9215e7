/*
 * Plain bean for version information: a numeric versionCode, a version string and a url, with no
 * checks on any field.
 */
package com.cylalix.hosa.entity;

/**
 * 版本信息
 *
 */
public class VersionInfo {
	private int versionCode;
	private String version;
	private String url;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
