/*
 * Holds the address, display name and version tag of one download. The file name joins the version
 * tag with the file part of the URL, and DownloadTask builds its target and temporary paths from
 * it.
 */
package com.cylalix.hosa.network;

import com.cylalix.hosa.util.StringUtil;

import java.io.Serializable;

public class Downloadable implements Serializable {

	private static final long serialVersionUID = -8839103337381392950L;

	protected String name;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	protected String url;
	protected String appversion;

	/**
	 * Lets subclasses fill in the fields themselves.
	 */
	protected Downloadable() {

	}

	public Downloadable(String url, String name, String appversion) {
		this.url = url;
		this.name = name;
		this.appversion = appversion;

	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return appversion + StringUtil.getFileFromUrl(url);
	}
}
