/*
 * Wraps the list of forums that belong to one category, as the server returns it.
 */
package com.pet.client.net.bean;

import java.util.List;

/**
 * A forum category with its forums.
 */
public class MomentsCategories {
	/**
	 * The list is stored as given and is not copied.
	 */
	private List<MomentsCategoriesList> forumlist;
	public List<MomentsCategoriesList> getForumlist() {
		return forumlist;
	}
	public void setForumlist(List<MomentsCategoriesList> forumlist) {
		this.forumlist = forumlist;
	}
}
