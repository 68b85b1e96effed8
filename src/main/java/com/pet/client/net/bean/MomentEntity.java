/*
 * Holder for a response with an error text and two lists of MomentItem, toposts and norposts.
 */
package com.pet.client.net.bean;

import java.util.List;

public class MomentEntity  {
	private String error;
	/**
	 * The setters store the lists as given, without copying, and the lists stay null until set.
	 */
	private List<MomentItem> toposts;
	private List<MomentItem> norposts;
	
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public List<MomentItem> getToposts() {
		return toposts;
	}
	public void setToposts(List<MomentItem> toposts) {
		this.toposts = toposts;
	}
	public List<MomentItem> getNorposts() {
		return norposts;
	}
	public void setNorposts(List<MomentItem> norposts) {
		this.norposts = norposts;
	}
}
