/*
 * Holds one pet belonging to a user: its ids, its family and race names, its name, sex and
 * birthday, and its photo file name. It is Serializable so it can travel in an Intent between
 * screens.
 */
package com.pet.client.net.bean;

import java.io.Serializable;

/**
 * A user's pet. pethphoto is a file name under /uphoto/; fid is the family id, tid the race id.
 */
public class PetInfolist implements Serializable {
	/**
	 * The version is fixed at 1, so serialized copies remain readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Both fid and tid are strings, so comparing them against an id has to use equals rather than
	 * ==.
	 */
	private String fid;
	private String tid;
	private String familyname;
	private String racename;
	private String petname;
	private String petsex;
	/**
	 * The birthday is free text, and this class enforces no date format.
	 */
	private String petbirthday;
	/**
	 * Only the file name is stored here, so anyone loading the photo must add the /uphoto/ path in
	 * front of it.
	 */
	private String pethphoto;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFid() {
		return fid;
	}
	public void setFid(String fid) {
		this.fid = fid;
	}
	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public String getFamilyname() {
		return familyname;
	}
	public void setFamilyname(String familyname) {
		this.familyname = familyname;
	}
	public String getRacename() {
		return racename;
	}
	public void setRacename(String racename) {
		this.racename = racename;
	}
	public String getPetname() {
		return petname;
	}
	public void setPetname(String petname) {
		this.petname = petname;
	}
	public String getPetsex() {
		return petsex;
	}
	public void setPetsex(String petsex) {
		this.petsex = petsex;
	}
	public String getPetbirthday() {
		return petbirthday;
	}
	public void setPetbirthday(String petbirthday) {
		this.petbirthday = petbirthday;
	}
	public String getPethphoto() {
		return pethphoto;
	}
	public void setPethphoto(String pethphoto) {
		this.pethphoto = pethphoto;
	}
}
