/*
 * Holds one product offer for display: its title, description, prices, sales volume, picture and
 * click-through links, shop kind and shipping flag. Every value is a string, so callers parse
 * prices and compare flags with equals.
 */
package com.pet.client.net.bean;

/**
 * An offer: ems "1" means free shipping, shop_type "B" or "C" the kind of shop.
 */
public class PreferentialEntity {
	private String title;
	private String intro;
	/**
	 * Both the price and the coupon price are text; they must be parsed before any sum or
	 * comparison, and either may fail to parse.
	 */
	private String price;
	private String coupon_price;
	private String volume;
	/**
	 * The underscore names are kept in the getters and setters too, so the bean property names
	 * match the keys in the data, such as pic_url.
	 */
	private String pic_url;
	private String click_url;
	private String shop_type;
	/**
	 * The shipping flag is a string, so a check for "1" needs equals; a null value simply does not
	 * match.
	 */
	private String ems;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getCoupon_price() {
		return coupon_price;
	}
	public void setCoupon_price(String coupon_price) {
		this.coupon_price = coupon_price;
	}
	public String getVolume() {
		return volume;
	}
	public void setVolume(String volume) {
		this.volume = volume;
	}
	public String getPic_url() {
		return pic_url;
	}
	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}
	public String getClick_url() {
		return click_url;
	}
	public void setClick_url(String click_url) {
		this.click_url = click_url;
	}
	public String getShop_type() {
		return shop_type;
	}
	public void setShop_type(String shop_type) {
		this.shop_type = shop_type;
	}
	public String getEms() {
		return ems;
	}
	public void setEms(String ems) {
		this.ems = ems;
	}
}
