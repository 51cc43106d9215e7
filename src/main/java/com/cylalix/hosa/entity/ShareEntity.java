/*
 * Holds the title, text, image URL and link of one share, as a mutable bean that the share board
 * passes to the share call for the chosen button.
 */
package com.cylalix.hosa.entity;

/**
 * 分享内容
 *
 */
public class ShareEntity {
	private String title;
	private String content;
	private String imageUrl;
	private String link;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
