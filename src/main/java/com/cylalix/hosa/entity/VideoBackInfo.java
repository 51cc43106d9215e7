package com.cylalix.hosa.entity;

/**
 * 视频返回信息类
 *
 */
public class VideoBackInfo {
	/**
	 * Defaults to false, so an instance never filled in reads as a failure.
	 */
	private boolean succed;
	private String mid;
	private String ext;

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
