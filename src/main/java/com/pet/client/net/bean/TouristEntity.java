package com.pet.client.net.bean;

/**
 * A cell of the tourist grid: a drawable id.
 */
public class TouristEntity {
	private int imgRes;
	public int getImgRes() {
		return imgRes;
	}
	public void setImgRes(int imgRes) {
		this.imgRes = imgRes;
	}
}
