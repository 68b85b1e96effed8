/*
 * Collects device, account, location and app details from a DeviceHelper into one bean. The three
 * filled constructors copy the same helper values and differ only in the account fields and
 * activityname. The no-argument constructor leaves every field null for later filling through
 * setters. chanelcode gets the same constant in all three. createtime is set only through its
 * setter and is left out of toString.
 */
package com.pet.client.net.bean;

import cn.sharesdk.analysis.util.DeviceHelper;

import java.sql.Date;

public class DeviceInfo {
	/**
	 * device Part
	 */
	private String devicename;
	private String telecoperators;
	private String sysversion;
	private String chanelcode;
	
	private String imeicode;
	private String devicekey;
	
	//profile Part
	private String username;
	/**
	 * Set to -1 for the username "Anonymous" and to -2 when no username is given; otherwise it
	 * takes the caller's value, which may itself be null.
	 */
	private Integer logintype;
	/**
	 * 1 when a username or jid is given, 0 when the username is null or empty.
	 */
	private Integer usertype;
	
	//geo Part
	private String latitude;
	/**
	 * Latitude and longitude stay as the strings the helper returns; nothing here parses them as
	 * numbers.
	 */
	private String longitude;
	
	//machine Part
	private String macaddress;
	private String manuid;
	private String manutime;
	private String model;
	private String networktype;
	private String packagename;
	/**
	 * The registration constructor builds this from the step number, the second constructor takes
	 * it from the helper's activity class name, and the jid constructor sets a fixed name.
	 */
	private String activityname;
	private String screensize;
	private String systime;
	private String systimezone;
	private String versionCode;
	private String versionName;
	
	//createtime Part
	private Date createtime;
	public DeviceInfo(){
		
	}
	/**
	 * Used for registration steps: activityname becomes "RegisterActivity" plus step, so step 2
	 * gives "RegisterActivity2".
	 */
	public DeviceInfo(DeviceHelper helper,Integer logintype,String username,int step){
		this.devicename=helper.getFactory();
		this.telecoperators=helper.getCarrier();
		this.sysversion=helper.getSysVersion();
		this.chanelcode="qqstore";
		
		// Null and empty usernames take the same branch. "Anonymous" is matched case-sensitively,
		// so "anonymous" gets the caller's logintype.
		if(username!=null&&!"".equals(username)){
			if(username.equals("Anonymous")){
				this.usertype=1;
				this.username=username;
				this.logintype=-1;
			}else{
				this.usertype=1;
				this.username=username;
				this.logintype=logintype;
			}
		}else{
			// Only usertype and logintype are set here; username keeps its default null.
			this.usertype=0;
			this.logintype=-2;
		}
		// Identifiers and location are copied unchanged, and nothing here checks them for null.
		this.imeicode=helper.getDeviceID();
		this.devicekey=helper.getDeviceKey();
		this.latitude=helper.getLatitude();
		this.longitude=helper.getLongitude();
		this.macaddress=helper.getMacAddress();
		this.manuid=helper.getManuID();
		this.manutime=helper.getManuTime();
		this.model=helper.getModel();
		this.networktype=helper.getNetworkType();
		this.packagename=helper.getPackageName();
		this.activityname="RegisterActivity"+step;
		this.screensize=helper.getScreenSize();
		this.systime=helper.getTime();
		this.systimezone=helper.getTimeZone();
		this.versionCode=helper.getVersionCode();
		this.versionName=helper.getVersionName();
	}
	/**
	 * Same as the step constructor, except that activityname is the simple name of the helper's
	 * current activity.
	 */
	public DeviceInfo(DeviceHelper helper,Integer logintype,String username){
		this.devicename=helper.getFactory();
		this.telecoperators=helper.getCarrier();
		this.sysversion=helper.getSysVersion();
		this.chanelcode="qqstore";
		
		if(username!=null&&!"".equals(username)){
			if(username.equals("Anonymous")){
				this.usertype=1;
				this.username=username;
				this.logintype=-1;
			}else{
				this.usertype=1;
				this.username=username;
				this.logintype=logintype;
			}
		}else{
			this.usertype=0;
			this.logintype=-2;
		}
		this.imeicode=helper.getDeviceID();
		this.devicekey=helper.getDeviceKey();
		this.latitude=helper.getLatitude();
		this.longitude=helper.getLongitude();
		this.macaddress=helper.getMacAddress();
		this.manuid=helper.getManuID();
		this.manutime=helper.getManuTime();
		this.model=helper.getModel();
		this.networktype=helper.getNetworkType();
		this.packagename=helper.getPackageName();
		String _activity=helper.getActivityName();
		// Keeps the text after the last dot, so "com.example.MainActivity" gives "MainActivity".
		// With no dot, lastIndexOf returns -1, so the whole string is kept. A null activity name
		// throws NullPointerException here.
		this.activityname=_activity.substring(_activity.lastIndexOf(".")+1, _activity.length());
		this.screensize=helper.getScreenSize();
		this.systime=helper.getTime();
		this.systimezone=helper.getTimeZone();
		this.versionCode=helper.getVersionCode();
		this.versionName=helper.getVersionName();
	}
	/**
	 * For an authorized account, usertype is always 1 and username is the jid as given, with no
	 * null or "Anonymous" check.
	 */
	public DeviceInfo(DeviceHelper helper,String jid,Integer logintype){
		this.devicename=helper.getFactory();
		this.telecoperators=helper.getCarrier();
		this.sysversion=helper.getSysVersion();
		this.chanelcode="qqstore";
		this.usertype=1;
		this.username=jid;
		this.logintype=logintype;
		this.imeicode=helper.getDeviceID();
		this.devicekey=helper.getDeviceKey();
		this.latitude=helper.getLatitude();
		this.longitude=helper.getLongitude();
		this.macaddress=helper.getMacAddress();
		this.manuid=helper.getManuID();
		this.manutime=helper.getManuTime();
		this.model=helper.getModel();
		this.networktype=helper.getNetworkType();
		this.packagename=helper.getPackageName();
		this.activityname="AuthorizeActivity";
		this.screensize=helper.getScreenSize();
		this.systime=helper.getTime();
		this.systimezone=helper.getTimeZone();
		this.versionCode=helper.getVersionCode();
		this.versionName=helper.getVersionName();
	}
	
	@Override
	public String toString() {
		// Lists every field except createtime, in a different order from the declarations.
		return "DeviceInfo [devicename=" + devicename + ", telecoperators="
				+ telecoperators + ", sysversion=" + sysversion
				+ ", chanelcode=" + chanelcode + ", logintype=" + logintype
				+ ", usertype=" + usertype + ", username=" + username
				+ ", imeicode=" + imeicode + ", devicekey=" + devicekey
				+ ", latitude=" + latitude + ", longitude=" + longitude
				+ ", macaddress=" + macaddress + ", manuid=" + manuid
				+ ", manutime=" + manutime + ", model=" + model
				+ ", networktype=" + networktype + ", packagename="
				+ packagename + ", activityname=" + activityname
				+ ", screensize=" + screensize + ", systime=" + systime
				+ ", systimezone=" + systimezone + ", versionCode="
				+ versionCode + ", versionName=" + versionName + "]";
	}
	public String getDevicename() {
		return devicename;
	}
	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}
	public String getTelecoperators() {
		return telecoperators;
	}
	public void setTelecoperators(String telecoperators) {
		this.telecoperators = telecoperators;
	}
	public String getSysversion() {
		return sysversion;
	}
	public void setSysversion(String sysversion) {
		this.sysversion = sysversion;
	}
	public String getChanelcode() {
		return chanelcode;
	}
	public void setChanelcode(String chanelcode) {
		this.chanelcode = chanelcode;
	}
	/**
	 * Can return null after the no-argument constructor, or when a named user was given a null
	 * logintype.
	 */
	public Integer getLogintype() {
		return logintype;
	}
	public void setLogintype(Integer logintype) {
		this.logintype = logintype;
	}
	public Integer getUsertype() {
		return usertype;
	}
	public void setUsertype(Integer usertype) {
		this.usertype = usertype;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getImeicode() {
		return imeicode;
	}
	public void setImeicode(String imeicode) {
		this.imeicode = imeicode;
	}
	public String getDevicekey() {
		return devicekey;
	}
	public void setDevicekey(String devicekey) {
		this.devicekey = devicekey;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getMacaddress() {
		return macaddress;
	}
	public void setMacaddress(String macaddress) {
		this.macaddress = macaddress;
	}
	public String getManuid() {
		return manuid;
	}
	public void setManuid(String manuid) {
		this.manuid = manuid;
	}
	public String getManutime() {
		return manutime;
	}
	public void setManutime(String manutime) {
		this.manutime = manutime;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getNetworktype() {
		return networktype;
	}
	public void setNetworktype(String networktype) {
		this.networktype = networktype;
	}
	public String getPackagename() {
		return packagename;
	}
	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}
	public String getActivityname() {
		return activityname;
	}
	public void setActivityname(String activityname) {
		this.activityname = activityname;
	}
	public String getScreensize() {
		return screensize;
	}
	public void setScreensize(String screensize) {
		this.screensize = screensize;
	}
	public String getSystime() {
		return systime;
	}
	public void setSystime(String systime) {
		this.systime = systime;
	}
	public String getSystimezone() {
		return systimezone;
	}
	public void setSystimezone(String systimezone) {
		this.systimezone = systimezone;
	}
	public String getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	/**
	 * This is java.sql.Date, unlike the string-typed times above, and no constructor fills it.
	 */
	public Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
