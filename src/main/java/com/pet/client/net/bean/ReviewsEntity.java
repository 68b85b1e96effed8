/*
 * Holds a reviews response: its status text, a list of reviews and the link to the full reviews
 * page.
 */
package com.pet.client.net.bean;

import java.util.List;

/**
 * The recent reviews of a Dianping business and the page with more.
 */
public class ReviewsEntity {
	/**
	 * The status is kept as raw text, and this class does not interpret it.
	 */
	private String status;
	/**
	 * The list is stored by reference and not copied.
	 */
	private List<ReviewInfo> reviews;
	private String more_reviews_url;
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public List<ReviewInfo> getReviews() {
		return reviews;
	}
	public void setReviews(List<ReviewInfo> reviews) {
		this.reviews = reviews;
	}
	public String getMore_reviews_url() {
		return more_reviews_url;
	}
	public void setMore_reviews_url(String more_reviews_url) {
		this.more_reviews_url = more_reviews_url;
	}
}
