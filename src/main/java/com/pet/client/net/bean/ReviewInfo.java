/*
 * Plain holder for one review: numeric id, nickname, creation time, excerpt and url. The field
 * names keep their underscore form.
 */
package com.pet.client.net.bean;

public class ReviewInfo {
	/**
	 * 0 until set.
	 */
	private int review_id;
	private String user_nickname;
	/**
	 * Kept as a String; nothing here parses or checks the time format.
	 */
	private String created_time;
	private String text_excerpt;
	private String review_url;
	public int getReview_id() {
		return review_id;
	}
	public void setReview_id(int review_id) {
		this.review_id = review_id;
	}
	public String getUser_nickname() {
		return user_nickname;
	}
	public void setUser_nickname(String user_nickname) {
		this.user_nickname = user_nickname;
	}
	public String getCreated_time() {
		return created_time;
	}
	public void setCreated_time(String created_time) {
		this.created_time = created_time;
	}
	public String getText_excerpt() {
		return text_excerpt;
	}
	public void setText_excerpt(String text_excerpt) {
		this.text_excerpt = text_excerpt;
	}
	public String getReview_url() {
		return review_url;
	}
	public void setReview_url(String review_url) {
		this.review_url = review_url;
	}
	
}
