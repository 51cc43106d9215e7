/*
 * Bean for a scanned code's JSON content; JsonParser rejects any code that has no type.
 */
package com.cylalix.hosa.entity;

/**
 * 二维码信息
 *
 */
public class TwoDimensionCode {
	private String type;
	private String id;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
