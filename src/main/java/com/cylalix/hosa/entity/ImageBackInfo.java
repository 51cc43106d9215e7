package com.cylalix.hosa.entity;

/**
 * 图片返回信息类
 *
 */
public class ImageBackInfo {
	private String ext;
	private String mid;
	/**
	 * Defaults to false, so an instance never filled in reads as a failure.
	 */
	private boolean succed;

	/**
	 * @param succed the succed to set
	 */
	public void setSucced(boolean succed) {
		this.succed = succed;
	}

	public boolean getSucced() {
		return succed;
	}

	/**
	 * @param mid the mid to set
	 */
	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getMid() {
		return mid;
	}

	/**
	 * @param ext the ext to set
	 */
	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getExt() {
		return ext;
	}
}
