/*
 * Wraps one page of offers together with the server's count of them.
 */
package com.pet.client.net.bean;

import java.util.List;

/**
 * A page of offers; count "0" means none.
 */
public class PreferentialList {
	/**
	 * The count is a string, so an empty page is recognised with "0".equals(count), not with a
	 * numeric test.
	 */
	private String count;
	private List<PreferentialEntity> content;
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public List<PreferentialEntity> getContent() {
		return content;
	}
	public void setContent(List<PreferentialEntity> content) {
		this.content = content;
	}
}
