/*
 * Backs a list of nearby shops or clinics built from DianpingInfo records. Each row shows the
 * name, the straight-line distance from the device's stored position, the review count, the
 * address, a rating image and a photo. Callers fill the shared list with AddItem or empty it with
 * clearAll, and neither method notifies the view, so the caller must trigger a refresh. Tapping
 * the distance opens route planning for that record, tapping the photo opens the full-size photo,
 * and tapping a row through onItemClick opens the record's business page in a web screen.
 */
package com.pet.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.net.bean.DianpingInfo;
import com.pet.client.ui.DisplayImageActivity;
import com.pet.client.ui.MyWebActivity;
import com.pet.client.ui.RoutePlanActivity;
import com.x.clinet.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class PetHospitalAndShopAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
	private Context context;
	/**
	 * Rows are kept in display order, and the positions passed to getView and onItemClick index
	 * straight into this list.
	 */
	private List<DianpingInfo> list = new ArrayList<DianpingInfo>();
	ImageLoader mImageLoader;

	public PetHospitalAndShopAdapter(Context context) {
		this.context = context;
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}

	public void AddItem(List<DianpingInfo> infos) {
		list.addAll(infos);
	}
	
	public void clearAll(){
		list.clear();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// No holder is cached, so every call looks up the child views again, whether the row
			// is freshly inflated or recycled.
			convertView = LayoutInflater.from(context).inflate(R.layout.pet_hospial_and_shop_list_item, null);
		}
		TextView nameTv = (TextView) convertView.findViewById(R.id.phli_name_tv);
		TextView phli_distance_tv = (TextView) convertView.findViewById(R.id.phli_distance_tv);
		TextView phli_review_count_tv = (TextView) convertView.findViewById(R.id.phli_review_count_tv);
		TextView phli_address_tv = (TextView) convertView.findViewById(R.id.phli_address_tv);
		ImageView phli_review_rating_iv = (ImageView) convertView.findViewById(R.id.phli_review_rating_iv);
		ImageView phli_phone_iv = (ImageView) convertView.findViewById(R.id.phli_phone_iv);
		
		nameTv.setText(list.get(position).getName());
		// The straight-line distance in metres between the device and the record is truncated to
		// an int, so 1234.7 m shows as 距您1234米.
		phli_distance_tv.setText("距您" + (int) AMapUtils.calculateLineDistance(getMyLatLng(), getLatLng(list.get(position))) + "米");
		// The distance leads to the route there.
		final DianpingInfo shop = list.get(position);
		// The record is captured in a final local and the listener is replaced on every call, so a
		// recycled row always routes to the record bound on this call.
		phli_distance_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, RoutePlanActivity.class).putExtra("info", shop));
			}
		});
		phli_address_tv.setText(list.get(position).getAddress());
		phli_review_count_tv.setText(list.get(position).getReview_count() + "条评价");
		String _imguri  = list.get(position).getRating_s_img_url();
		this.mImageLoader.displayImage(_imguri,phli_review_rating_iv);
		String sPhotoUrl = list.get(position).getS_photo_url();
		// The default image is set first, so a recycled row does not briefly show the previous
		// record's photo while the loader fetches the new one.
		phli_phone_iv.setImageResource(R.drawable.morentoux);
		// A photo URL ending in no_photo_278.png is swapped for the bundled default drawable, and
		// that photo gets no tap action; the small photo URL must not be null, because endsWith is
		// called on it.
		if (sPhotoUrl.endsWith("no_photo_278.png")) {
			sPhotoUrl = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
			mImageLoader.displayImage(sPhotoUrl, phli_phone_iv);
			// a recycled row may still carry the click handler of another shop's photo
			phli_phone_iv.setOnClickListener(null);
		}else{
			// The thumbnail loads the small photo URL, while a tap passes the full photo URL to
			// the viewer with notFile set to true.
			mImageLoader.displayImage(sPhotoUrl, phli_phone_iv,PetApplication.getInstance().getOptionsFinds());
			final String photoUrl = list.get(position).getPhoto_url();
			phli_phone_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, DisplayImageActivity.class);
					intent.putExtra("photoPath", photoUrl);
					intent.putExtra("notFile", true);
					context.startActivity(intent);
				}
			});
		}
		return convertView;
	}
	/**
	 * The device position comes from values held by the application singleton, so distances are
	 * only as current as those values.
	 */
	private LatLng getMyLatLng(){
		return new LatLng(PetApplication.getInstance().getLatitude(), PetApplication.getInstance().getLongtitude());
	}
	
	/**
	 * Converts the record's stored latitude and longitude, via Double.valueOf, into the map
	 * library's LatLng used for the distance.
	 */
	private LatLng getLatLng(DianpingInfo info){
		Double lat = Double.valueOf(info.getLatitude());
		Double lng = Double.valueOf(info.getLongitude());
		return new LatLng(lat, lng);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Nothing opens when the list is empty; otherwise the tapped position indexes the list
		// directly to pick the business URL, and the page title is fixed.
		if (list.size()>0) {
			Intent intent = new Intent(context,MyWebActivity.class);
			intent.putExtra("business_url", list.get(position).getBusiness_url());intent.putExtra("title", "商户详情");
			context.startActivity(intent);
		}
		
	}
}
