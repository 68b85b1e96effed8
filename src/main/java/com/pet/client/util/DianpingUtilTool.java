package com.pet.client.util;

import com.pet.client.net.bean.DealsInfo;
import com.pet.client.net.bean.DianpingInfo;
import com.pet.client.net.bean.ReviewInfo;
import com.pet.client.net.bean.ReviewsEntity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the Dianping open API (v1) and the parsing of its answers. A status other than "OK"
 * comes back as the error's message, in a one-item list where the answer is a list.
 */
public final class DianpingUtilTool {

	private DianpingUtilTool() {
	}

	/**
	 * A signed GET: sign is the upper-case hex SHA-1 of the app key, each parameter's name and value
	 * in name order, and the secret. Returns the answer's text, or "" when the call fails, as the
	 * callers test.
	 */
	public static String requestApi(String apiUrl, String appKey, String secret, Map<String, String> params) {
		try {
			Map<String, String> sorted = new TreeMap<String, String>(params);
			StringBuilder code = new StringBuilder(appKey);
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> e : sorted.entrySet()) {
				code.append(e.getKey()).append(e.getValue());
				query.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			code.append(secret);
			String sign = StringUtils.hash(code.toString()).toUpperCase();
			String answer = HttpHelper.getHttpDataAsString(null, apiUrl + "?appkey=" + appKey + "&sign=" + sign + query);
			return answer == null ? "" : answer;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String status(JSONObject json) {
		String status = json.optString("status");
		JSONObject error = json.optJSONObject("error");
		return "OK".equals(status) || error == null ? status : error.optString("errorMessage", status);
	}

	public static List<DianpingInfo> JsonInfo(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		List<DianpingInfo> list = new ArrayList<DianpingInfo>();
		JSONArray businesses = root.optJSONArray("businesses");
		for (int i = 0; businesses != null && i < businesses.length(); i++) {
			JSONObject b = businesses.getJSONObject(i);
			DianpingInfo info = new DianpingInfo();
			info.setStatus(status(root));
			info.setBusiness_id(b.optInt("business_id"));
			info.setName(b.optString("name"));
			info.setAddress(b.optString("address"));
			info.setTelephone(b.optString("telephone"));
			info.setLatitude(b.optString("latitude"));
			info.setLongitude(b.optString("longitude"));
			info.setPhoto_url(b.optString("photo_url"));
			info.setS_photo_url(b.optString("s_photo_url"));
			info.setRating_s_img_url(b.optString("rating_s_img_url"));
			info.setReview_count(b.optInt("review_count"));
			info.setBusiness_url(b.optString("business_url"));
			list.add(info);
		}
		if (!"OK".equals(root.optString("status"))) {
			DianpingInfo info = new DianpingInfo();
			info.setStatus(status(root));
			list.add(info);
		}
		return list;
	}

	public static List<DealsInfo> JsonDealsInfo(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		List<DealsInfo> list = new ArrayList<DealsInfo>();
		JSONArray deals = root.optJSONArray("deals");
		for (int i = 0; deals != null && i < deals.length(); i++) {
			JSONObject d = deals.getJSONObject(i);
			DealsInfo info = new DealsInfo();
			info.setStatus(status(root));
			info.setTitle(d.optString("title"));
			info.setDescription(d.optString("description"));
			info.setList_price(d.optString("list_price"));
			info.setCurrent_price(d.optString("current_price"));
			info.setPurchase_count(d.optString("purchase_count"));
			info.setDistance(d.optString("distance"));
			info.setS_image_url(d.optString("s_image_url"));
			info.setDeal_h5_url(d.optString("deal_h5_url"));
			list.add(info);
		}
		if (!"OK".equals(root.optString("status"))) {
			DealsInfo info = new DealsInfo();
			info.setStatus(status(root));
			list.add(info);
		}
		return list;
	}

	public static ReviewsEntity jsonReviews(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		ReviewsEntity entity = new ReviewsEntity();
		entity.setStatus(status(root));
		List<ReviewInfo> reviews = new ArrayList<ReviewInfo>();
		JSONArray array = root.optJSONArray("reviews");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject r = array.getJSONObject(i);
			ReviewInfo info = new ReviewInfo();
			info.setReview_id(r.optInt("review_id"));
			info.setUser_nickname(r.optString("user_nickname"));
			info.setCreated_time(r.optString("created_time"));
			info.setText_excerpt(r.optString("text_excerpt"));
			info.setReview_url(r.optString("review_url"));
			reviews.add(info);
		}
		entity.setReviews(reviews);
		JSONObject more = root.optJSONObject("additional_info");
		entity.setMore_reviews_url(more == null ? "" : more.optString("more_reviews_url"));
		return entity;
	}
}
