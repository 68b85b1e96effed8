/*
 * Holds the client's server endpoint strings and the static builders that turn them into request
 * URLs. Most endpoints are a base address plus a path that already ends in an "?action=" pair.
 * Each builder starts from one such constant and appends "&name=value" pairs to a StringBuffer,
 * usually the account and password followed by the fields for that call. Free text and a few
 * credentials go through EnCodeUrl for UTF-8 form encoding, and other values are appended as
 * given. The class keeps no mutable state, so the builders can be called in any order.
 */
package com.pet.client.net;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.bean.DeviceInfo;
import com.pet.client.net.bean.PetLoveUser;
import com.quarafen.core.util.StringUtils2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpConfig {
	/**
	 * Shared base for the user-service endpoints; it has no trailing slash, so every path joined
	 * to it begins with "/".
	 */
	private static final String HTTP_SERVER = "http://www.petapp.example:9090";
	public static final String FILE_PATH = "http://www.petapp.example:81/petsource/avatar/";
	public static final String HTTP_PHOTO_FILE_UPLOAD = HTTP_SERVER + "/plugins/petlove/fileupload";
	/**
	 * Private and used only by budildVCardItemGetUrl, which adds the credential and jid pairs to
	 * it.
	 */
	private static final String HTTP_GET_VCARD_FOR_JID = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=getuserbyjid";

	public static final String HTTP_REGTER_USER = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=register";
	public static final String HTTP_USERINFO_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=getuser";
	public static final String HTTP_PETINFO_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=rancelist";
	public static final String HTTP_CHANGE_PWD_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=modifyuser";
	public static final String HTTP_GET_USERNAME_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=getusername";
	public static final String HTTP_UPDATA_ICON = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=setuserinfo";
	public static final String HTTP_CHANGE_USERINFO_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=modifyuserinfo";
	public static final String HTTP_LOCATION_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=userlocation";
	//获得附近的宠友
	public static final String TEST_HTTP_LOCATION_USER_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=nearbyuser";
	// 获取用户的照片列表
	public static final String TEST_HTTP_PHOTO_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=photolist";
	public static final String AVATAR_PATH = "http://bbs.petapp.example:81/uphoto/";
	public static final String MOMENT_PHOTO_PATH = "http://bbs.petapp.example:81/upload/";

	public static final String CHAT_FILE_SEND_URL = "http://www.petapp.example:8080/xupload/addfile.json";// 上传文件
	public static final String CHAT_FILE_GET_URL = "http://www.petapp.example:8080/xupload/getfile.json";// 获取文件json
	public static final String CHAT_FILE_DOWNLOAD_URL = "http://www.petapp.example:81/petsource/temp_view/";// 下载文件
	public static final String CHAT_FILE_DELETE_URL = "http://www.petapp.example:8080/xupload/remove.json";// 删除服务器文件

	public static final String FILE_PORT = ":8080";
	public static final String HOST = "www.petapp.example";
	public static final String BBS_HOST = "bbs.petapp.example";
	// 优惠
	public static final String HTTP_PREFERENTIAL_URL = "http://www.petapp.example/petstore/index.php?m=aclien&a=index&p=";
	// 购物服务
	public static final String HTTP_SHOPPING_SERVICE = "http://www.petapp.example/petstore";
	// 修改动物信息
	public static final String HTTP_CHANGE_PET_INFO_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=setpetinfo";
	// 删除宠物
	public static final String HTTP_DELETE_PET_INFO_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=deluserpet";
	// 删除照片
	public static final String HTTP_DELETE_USERPHOTO = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=deluserphoto";
	// 从后台获取宠物列表
	public static final String HTTP_GET_PET_LIST_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=petinfolist";
	// 同步宠物
	public static final String HTTP_ANIMAL_INFO_UPLOAD_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=petregister";
	// 按 jid 获取宠物列表
	public static final String HTTP_GET_PET_LIST_BYJID_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=petlistbyjid";
	// 论坛
	public static final String HTTP_MOMENT_SERVER = "http://www.petapp.example:8081/petbbs/";
	/**
	 * The forum base ends with "/", so each forum path is joined without a leading slash, as base
	 * + "postservice?action=postlist".
	 */
	public static final String HTTP_GET_MOMENT_URL = HTTP_MOMENT_SERVER
			+ "postservice?action=postlist";
	public static final String HTTP_GET_MOMENT_FORUMLIST_URL = HTTP_MOMENT_SERVER
			+ "postservice?action=forumlist";
	// 我的回复
	public static final String HTTP_MY_REPLY_MOMENT_URL = HTTP_MOMENT_SERVER
			+ "postservice?action=usereplylist";
	// 我的发表
	public static final String HTTP_MY_SEND_MOMENT_URL = HTTP_MOMENT_SERVER
			+ "postservice?action=userpost";
	public static final String HTTP_ADD_MOMENT_URL = HTTP_MOMENT_SERVER
			+ "postservice?action=savePost";
	// 删除
	public static final String HTTP_DELETE_MOMENT_ITEM_URL = HTTP_MOMENT_SERVER
			+ "postservice?action=removetopic";
	public static final String HTTP_GET_MOMENT_DETAIL_URL = HTTP_MOMENT_SERVER
			+ "postservice?action=topiclist";

	public static final String HTTP_OTHER_REGTER_USER = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=authinfo";
	public static final String HTTP_FORGET_PWD_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=setsafetyinfo";

	public static final String HTTP_GET_USERNAME_PWD_FOR_UID = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=authlogin";

	public static final String HTTP_VERIFYEAUTH_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=verifyeauth";
	public static final String HTTP_VERIFYPHONE_URL = HTTP_SERVER
			+ "/plugins/petlove/petuserservice?action=verifyemailm";

	public static final String HTTP_DEVICE_INFO_URL = "http://bbs.petapp.example:8081/petlove_bbs/statistics.do?";

	/**
	 * Ends with "?" rather than an action pair, so buildUploadLogUrl writes its first pair as
	 * "channel=" with no leading "&".
	 */
	public static final String HTTP_UPLOAD_LOG_URL = "http://bbs.petapp.example:8081/petlove_bbs/filetestUpload.do?";

	public static final String DEVICE_PATH = "http://bbs.petapp.example:8081/petlove_bbs/";
	
	/**
	 * Private and used only by budildMomentsCategoriesGetUrl.
	 */
	private static final String HTTP_GET_MOMENTS_CATEGORIES_INFO = HTTP_MOMENT_SERVER
			+ "postservice?action=forumshow";
	/**
	 * Adds a fixed channel value and the version name as given, so version "2.1" ends the URL with
	 * "&appversion=2.1".
	 */
	public static final String buildUploadLogUrl(String vsersionName) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_UPLOAD_LOG_URL);// 服务器地址
		buf.append("channel=").append("qqstore");// 渠道号
		buf.append("&appversion=").append(vsersionName);// 版本号
		return buf.toString();
	}
	
	/**
	 * Adds the username and passwd pairs to the forum-category action without encoding, so both
	 * must already be URL-safe.
	 */
	public static final String budildMomentsCategoriesGetUrl(String userName,
			String pwd) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_GET_MOMENTS_CATEGORIES_INFO);
		buf.append('&').append("username=").append(userName);
		buf.append('&').append("passwd=").append(pwd);
		return buf.toString();
	}

	/**
	 * Fetches a user record by jid under the caller's credentials; the jid goes through
	 * StringUtils2.parseName, and only that result is written to the query.
	 */
	public static final String budildVCardItemGetUrl(String account, String pwd,
			String jid) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_GET_VCARD_FOR_JID);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(pwd);
		buf.append("&jid=").append(StringUtils2.parseName(jid));
		return buf.toString();
	}

	/**
	 * Needs no password: the uid alone is appended to the authinfo action.
	 */
	public static final String buildRegisterUser(String uid) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_OTHER_REGTER_USER);
		buf.append('&').append("uid=").append(uid);
		return buf.toString();
	}

	/**
	 * Builds a reverse-geocoding request to an external map service rather than to this app's
	 * server. Latitude comes first, joined to longitude by a comma, so lat "31.2" and lon "121.5"
	 * give "&location=31.2,121.5". The output=json and pois=0 pairs are fixed.
	 */
	public static final String buildGetLocation(String ak, String lat,
			String lon) {
		StringBuffer buf = new StringBuffer();
		buf.append("http://api.map.baidu.com/geocoder/v2/?ak=").append(ak);
		buf.append("&location=").append(lat);
		buf.append(",").append(lon);
		buf.append("&output=json&pois=0");
		return buf.toString();
	}

	/**
	 * The doubles are written through StringBuffer.append(double), which uses Double.toString, so
	 * 121.5 is written as "121.5" but a value as small as 0.0001 is written as "1.0E-4".
	 */
	public static final String buildUploadLocation(String account,
			String password, double lon, double lat) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_LOCATION_URL);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(password);

		buf.append("&longitude=").append(lon);
		buf.append("&latitude=").append(lat);
		return buf.toString();
	}

	/**
	 * Pages the user's own posts ten at a time: start_pos is the offset and count is fixed, so
	 * start_pos 20 gives "&start=20&count=10", the third page.
	 */
	public static final String buildMySendMoment(String userid,
			String username, String password, int start_pos) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_MY_SEND_MOMENT_URL);
		buf.append('&').append("userid=").append(userid);
		buf.append('&').append("username=").append(username);
		buf.append('&').append("passwd=").append(password);
		buf.append("&").append("start=").append(start_pos);
		buf.append("&").append("count=").append(10);
		return buf.toString();
	}

	/**
	 * Pages replies the same way as buildMySendMoment, ten per request, but calls the reply-list
	 * action.
	 */
	public static final String buildMyReplyMoment(String userid,
			String username, String password, int start_pos) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_MY_REPLY_MOMENT_URL);
		buf.append('&').append("userid=").append(userid);
		buf.append('&').append("username=").append(username);
		buf.append('&').append("passwd=").append(password);
		buf.append("&").append("start=").append(start_pos);
		buf.append("&").append("count=").append(10);
		return buf.toString();
	}

	/**
	 * Identifies the item to remove by tid and pid under the caller's credentials.
	 */
	public static final String deleteMomentItem(String username,
			String password, int tid, int pid, String userid) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_DELETE_MOMENT_ITEM_URL);
		buf.append('&').append("username=").append(username);
		buf.append('&').append("passwd=").append(password);
		buf.append("&").append("tid=").append(tid);
		buf.append("&").append("pid=").append(pid);
		// An empty userid leaves this pair out; a null userid throws NullPointerException here,
		// because equals is called on it.
		if (!userid.equals("")) {
			buf.append("&").append("userid=").append(userid);
		}
		return buf.toString();
	}

	/**
	 * Unlike the "my" lists, the caller picks the page size here; topic_id is appended as given.
	 */
	public static final String getMomentsDetail(String username,
			String password, String topic_id, int start_pos, int count) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_GET_MOMENT_DETAIL_URL);
		buf.append('&').append("username=").append(username);
		buf.append('&').append("passwd=").append(password);
		buf.append("&").append("topic_id=").append(topic_id);
		buf.append('&').append("start=").append(start_pos);
		buf.append('&').append("count=").append(count);
		return buf.toString();
	}

	/**
	 * Always sends start and count, then at most one filter, checked in this order: search, then
	 * theme, then the default forum.
	 */
	public static final String getMoments(int ptype, int start, int count,
			String search, int theme) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_GET_MOMENT_URL);
		buf.append('&').append("start=").append(start);
		buf.append('&').append("count=").append(count);
		// Only ptype 2 is written to the query; any other value is left out and instead lets the
		// default-forum branch below run.
		if (ptype == 2) {
			buf.append('&').append("ptype=").append(ptype);
		}
		// A non-empty search wins and suppresses both lable and form_id. Failing that, a non-zero
		// theme is sent as lable, and failing that, form_id=1 is added unless ptype is 2. So ptype
		// 2 with no search and theme 0 sends only start, count and ptype=2.
		if (search != null && !search.equals("")) {
			buf.append('&').append("search=").append(EnCodeUrl(search));
		} else if (theme != 0) {
			buf.append('&').append("lable=").append(theme);
		} else if (ptype != 2) {
			buf.append('&').append("form_id=").append("1");
		}
		return buf.toString();
	}
	/**
	 * Unlike the overload above, this forum-list form always sends lable and form_id, even when
	 * theme is 0 or a search is given. A null forum is written as the text "null" by
	 * StringBuffer.append.
	 */
	public static final String getMoments(int ptype, int start, int count,
			String search, int theme,String forum) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_GET_MOMENT_FORUMLIST_URL);
		buf.append('&').append("start=").append(start);
		buf.append('&').append("count=").append(count);
		if (ptype == 2) {
			buf.append('&').append("ptype=").append(ptype);
		}
		if (search != null && !search.equals("")) {
			buf.append('&').append("search=").append(EnCodeUrl(search));
		}
		buf.append('&').append("lable=").append(theme);
		buf.append('&').append("form_id=").append(forum);
		return buf.toString();
	}

	/**
	 * Replies inside an existing topic. Subject and reply text are form-encoded because they are
	 * free text; topic_type is fixed at 0 and total_files is copied from the argument.
	 */
	public static final String buildReplyMoment(String topic_id,
			String userid, String subject, String postreply,
			String userip, int total_files) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_ADD_MOMENT_URL);
		buf.append('&').append("topic_id=").append(topic_id);
		buf.append('&').append("userid=").append(userid);
		buf.append("&").append("subject=").append(EnCodeUrl(subject));
		buf.append("&").append("postreply=").append(EnCodeUrl(postreply));
		buf.append("&").append("ip=").append(userip);
		buf.append("&").append("topic_type=").append(0);
		buf.append("&").append("total_files=").append(total_files);
		return buf.toString();
	}

	/**
	 * Creates a post on the same savePost action as buildReplyMoment, but sends no topic_id and
	 * passes the forum id as form_id.
	 */
	public static final String buildAddMoment(String userid,
			String subject, int theme, String ip, int file_count, String forum) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_ADD_MOMENT_URL);
		buf.append('&').append("topic_type=").append(0);
		buf.append('&').append("userid=").append(userid);
		buf.append("&").append("subject=").append(EnCodeUrl(subject));
		buf.append("&").append("ip=").append(ip);
		// theme -1 means no label pair; any other value is shifted up by one, so theme 0 is sent
		// as lable=1.
		if (theme != -1) {
			buf.append('&').append("lable=").append(theme + 1);
		}
		buf.append("&").append("total_files=").append(file_count);
		buf.append("&").append("form_id=").append(forum);
		return buf.toString();
	}

	/**
	 * Returns only a "&userdata=" fragment with no endpoint before it. The bean is turned into a
	 * fastjson tree by JSON.toJSON, and that tree's JSON text is appended without URL encoding.
	 */
	public static final String buildRegterUser(PetLoveUser regterInfo) {
		StringBuffer buf = new StringBuffer();

		buf.append("&userdata=").append(JSON.toJSON(regterInfo));
		return buf.toString();
	}

	/**
	 * Only the password is form-encoded here, so characters such as "&" or "+" in it keep their
	 * meaning in the query; the account is appended as given.
	 */
	public static final String buildUserInfo(String account, String password) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_USERINFO_URL);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(EnCodeUrl(password));
		return buf.toString();
	}

	/**
	 * The pet id is sent under the parameter name pid, as in buildChangeAnimalInfo.
	 */
	public static final String buildDeletePetInfo(String account,
			String password, String petid) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_DELETE_PET_INFO_URL);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(password);
		buf.append('&').append("pid=").append(petid);
		return buf.toString();
	}

	/**
	 * The two-argument form lists pets through the petinfolist action.
	 */
	public static final String buildGetPetList(String account, String password) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_GET_PET_LIST_URL);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(password);
		return buf.toString();
	}

	/**
	 * The three-argument form uses the separate petlistbyjid action and appends the jid as given.
	 */
	public static final String buildGetPetList(String account, String password,
			String jid) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_GET_PET_LIST_BYJID_URL);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(password);
		buf.append('&').append("jid=").append(jid);
		return buf.toString();
	}

	/**
	 * Sends exactly one change besides the credentials: the first non-empty value among newpasswd,
	 * phone and email, in that order. If all three are null or empty, only username and passwd are
	 * sent.
	 */
	public static final String buildChangePwd(String idString, String oldpasswd,
			String newpasswd, String phone, String email) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_CHANGE_PWD_URL);
		buf.append('&').append("username=").append(idString);
		buf.append('&').append("passwd=").append(oldpasswd);
		if (newpasswd != null && !newpasswd.equals("")) {
			buf.append('&').append("newpasswd=").append(EnCodeUrl(newpasswd));
		} else if (phone != null && !phone.equals("")) {
			buf.append('&').append("mobilephone=").append(EnCodeUrl(phone));
		} else if(email != null && !email.equals("")) {
			buf.append('&').append("email=").append(EnCodeUrl(email));
		}
		return buf.toString();
	}

	/**
	 * Needs no current password: the phone number and the new password, both form-encoded, are the
	 * only pairs.
	 */
	public static final String buildForgetPwd(String phone, String pwd) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_FORGET_PWD_URL);
		buf.append('&').append("mobilephone=").append(EnCodeUrl(phone));
		buf.append('&').append("newpasswd=").append(EnCodeUrl(pwd));
		return buf.toString();
	}

	/**
	 * Sends only the auth account, form-encoded, to the authlogin action.
	 */
	public static final String buildAuthloginUrl(String userName) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_GET_USERNAME_PWD_FOR_UID);
		buf.append('&').append("authaccount=").append(EnCodeUrl(userName));
		return buf.toString();
	}

	public static final String buildGetUserName(String userName) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_GET_USERNAME_URL);
		buf.append('&').append("username=").append(EnCodeUrl(userName));
		return buf.toString();
	}

	/**
	 * action becomes the parameter name and val its encoded value, so action "city" with val "a b"
	 * adds "&city=a+b". action itself is not encoded and must be a plain name.
	 */
	public static final String buildChangeUserInfo(String account,
			String password, String action, String val) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_CHANGE_USERINFO_URL);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(password);
		buf.append('&').append(action).append("=").append(EnCodeUrl(val));
		return buf.toString();
	}

	/**
	 * Writes icon and icontime to the modifyuserinfo action. The avatar value is form-encoded, so
	 * a "/" in it becomes "%2F".
	 */
	public static final String buildChangeHead(String account, String password,
			String action, String avatar, String icontime) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_CHANGE_USERINFO_URL);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(password);
		buf.append('&').append("icon=").append(EnCodeUrl(avatar));
		buf.append('&').append("icontime=").append(icontime);
		return buf.toString();
	}

	/**
	 * Produces the same kind of "&userdata=" fragment as buildRegterUser, from the same bean type.
	 */
	public static final String buildVerifyPhone(PetLoveUser regterInfo) {
		StringBuffer buf = new StringBuffer();
		buf.append("&userdata=").append(JSON.toJSON(regterInfo));
		return buf.toString();
	}

	/**
	 * Returns only a "&devicedata=" fragment that holds the device bean as fastjson text.
	 */
	public static final String buildDeviceInfo(DeviceInfo deviceInfo) {
		StringBuffer buf = new StringBuffer();
		buf.append("&devicedata=").append(JSON.toJSON(deviceInfo));
		return buf.toString();
	}

	/**
	 * Only the pet name is form-encoded; sex, birthday and sort id are appended as given and so
	 * must already be URL-safe.
	 */
	public static final String buildChangeAnimalInfo(String account,
			String password, String petname, String petid, String sex,
			String birthday, String sortid) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_CHANGE_PET_INFO_URL);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(password);
		buf.append('&').append("petname=").append(EnCodeUrl(petname));
		buf.append('&').append("pid=").append(petid);
		buf.append('&').append("petsex=").append(sex);
		buf.append('&').append("petbirthday=").append(birthday);
		buf.append('&').append("petsortid=").append(sortid);
		return buf.toString();
	}

	/**
	 * Carries only the credentials; no pet fields are part of this URL.
	 */
	public static final String buildRegAnimal(String account, String password) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_ANIMAL_INFO_UPLOAD_URL);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(password);
		return buf.toString();
	}

	/**
	 * The arguments arrive as lat then lng, but the query writes longitude first; String.valueOf
	 * turns each double into text.
	 */
	public static final String buildGetNearByUser(String account,
			String password, double lat, double lng, String search, int page) {
		StringBuffer buf = new StringBuffer();
		buf.append(TEST_HTTP_LOCATION_USER_URL);
		buf.append('&').append("username=").append(account);
		buf.append('&').append("passwd=").append(password);
		buf.append('&').append("longitude=").append(String.valueOf(lng));
		buf.append('&').append("latitude=").append(String.valueOf(lat));
		// page -1 leaves out the start pair; any other value, including 0, is sent.
		if (page != -1) {
			buf.append('&').append("start=").append(page);
		}
		// The search "all" turns the filter off, and any other string is encoded and sent. A null
		// search throws NullPointerException here.
		if (!search.equals("all")) {
			buf.append('&').append("search=").append(EnCodeUrl(search));
		}
		return buf.toString();
	}

	/**
	 * Lists photos for the caller's own account; buildFriendPHotoListUrl uses the same action with
	 * an extra fuser pair.
	 */
	public static final String buildUserPHotoListUrl(String mUsername,
			String mPassword) {
		StringBuffer buf = new StringBuffer();
		buf.append(TEST_HTTP_PHOTO_URL);
		buf.append('&').append("username=").append(mUsername);
		buf.append('&').append("passwd=").append(mPassword);
		return buf.toString();
	}

	public static final String buildPetInfoListUrl(String mUsername,
			String mPassword) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_PETINFO_URL);
		buf.append('&').append("username=").append(mUsername);
		buf.append('&').append("passwd=").append(mPassword);
		return buf.toString();
	}

	/**
	 * Uses the same photo-list action as buildUserPHotoListUrl and adds fuser, with the friend
	 * name appended unencoded.
	 */
	public static final String buildFriendPHotoListUrl(String mUsername,
			String mPassword, String friend) {
		StringBuffer buf = new StringBuffer();
		buf.append(TEST_HTTP_PHOTO_URL);
		buf.append('&').append("username=").append(mUsername);
		buf.append('&').append("passwd=").append(mPassword);
		buf.append('&').append("fuser=").append(friend);
		return buf.toString();
	}

	/**
	 * A string-typed counterpart of buildGetNearByUser on the same nearbyuser action, with no
	 * paging or search pairs; lon and lat are copied as given.
	 */
	public static final String buildLocationUsersUrl(String mUsername,
			String mPassword, String lon, String lat) {
		StringBuffer buf = new StringBuffer();
		buf.append(TEST_HTTP_LOCATION_USER_URL);
		buf.append('&').append("username=").append(mUsername);
		buf.append('&').append("passwd=").append(mPassword);
		buf.append('&').append("longitude=").append(lon);
		buf.append('&').append("latitude=").append(lat);
		return buf.toString();
	}
	/**
	 * Deletes one photo, with its id sent under the name photoId.
	 */
	public static final String buildDelUserPHotoUrl(String mUsername,
			String mPassword,String photoId) {
		StringBuffer buf = new StringBuffer();
		buf.append(HTTP_DELETE_USERPHOTO);
		buf.append('&').append("username=").append(mUsername);
		buf.append('&').append("passwd=").append(mPassword);
		buf.append('&').append("photoId=").append(photoId);
		return buf.toString();
	}

	/**
	 * Form-encodes with UTF-8 through URLEncoder, so a space becomes "+" and "é" becomes "%C3%A9".
	 * If the charset were rejected, the raw string would be returned instead, so callers still get
	 * a value.
	 */
	private static String EnCodeUrl(String str) {
		String encode;
		try {
			encode = URLEncoder.encode(str, "UTF-8");
			return encode;
		} catch (UnsupportedEncodingException e) {

			// Every Java platform must support UTF-8, so this branch is not expected to run; after
			// it the method returns the raw string.
			e.printStackTrace();
		}
		return str;
	}
}
