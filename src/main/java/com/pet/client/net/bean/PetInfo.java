package com.pet.client.net.bean;

import java.util.List;

/**
 * Pet kind tree: a race (dog, cat, ...) with its families (breeds) in family.
 */
public class PetInfo {
	private String id;
	private String sname;
	private List<PetInfo> family;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSname() {
		return sname;
	}
	public void setSname(String sname) {
		this.sname = sname;
	}
	public List<PetInfo> getFamily() {
		return family;
	}
	public void setFamily(List<PetInfo> family) {
		this.family = family;
	}
}
