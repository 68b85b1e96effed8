/*
 * Holds the id and display name of one forum inside a category, both kept as strings.
 */
package com.pet.client.net.bean;

/**
 * One forum of a category.
 */
public class MomentsCategoriesList {
	private String id;
	private String name;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
