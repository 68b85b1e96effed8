/*
 * Renders discounted product offers from PreferentialEntity records as list rows. Each row shows a
 * picture, a struck-through original price, a free-shipping badge, a title, a store label, the
 * coupon price, a description and a sales count. setData appends to the held list and clearData
 * empties it, and neither method notifies the view. Rows are recycled through a ViewHolder stored
 * in the view tag, so getView rebinds the fields on each call.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.net.bean.PreferentialEntity;
import com.x.clinet.R;

import java.util.ArrayList;
import java.util.List;

public class PreferentialAdapter extends BaseAdapter {
	private Context mContext;
	private List<PreferentialEntity> mList=new ArrayList<PreferentialEntity>();
	ImageLoader mImageLoader;
	
	public PreferentialAdapter(Context context){
		this.mContext=context;
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}

	/**
	 * The list is appended to rather than replaced, and a null list is ignored.
	 */
	public void setData(List<PreferentialEntity> list){
		if (list!=null) {
			mList.addAll(list);
		}
	}
	public void clearData(){
		mList.clear();
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public PreferentialEntity getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			holder = new ViewHolder();
			convertView=LayoutInflater.from(mContext).inflate(R.layout.item_preferential, null);
			holder.itemIv = (ImageView) convertView.findViewById(R.id.item_iv);
			holder.postIv = (ImageView) convertView.findViewById(R.id.post_iv);
			holder.sourceTv = (TextView) convertView.findViewById(R.id.source_tv);
			holder.sourcePriceTv = (TextView) convertView.findViewById(R.id.source_price_tv);
			holder.titleTv = (TextView) convertView.findViewById(R.id.title_tv);
			holder.priceTv = (TextView) convertView.findViewById(R.id.price_tv);
			holder.detailTv = (TextView) convertView.findViewById(R.id.detail_tv);
			holder.volumeTv = (TextView) convertView.findViewById(R.id.volume_tv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		PreferentialEntity item = mList.get(position);
		// The placeholder is set first, so a recycled row does not show the previous picture while
		// the new one loads.
		holder.itemIv.setImageResource(R.drawable.morentoux);
		mImageLoader.displayImage(item.getPic_url(), holder.itemIv,PetApplication.getInstance().getOptionsNoRounde());
		String sourcePrice = "原价：￥"+item.getPrice();
		SpannableString ss = new SpannableString(sourcePrice);
		// The strikethrough spans the whole label, so 原价：￥59 is crossed out from end to end.
		ss.setSpan(new StrikethroughSpan(), 0, sourcePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.sourcePriceTv.setText(ss);
		// Only an ems value of exactly "1" shows the post badge; any other value hides it but
		// keeps its space, because it uses INVISIBLE rather than GONE.
		if (item.getEms().equals("1")) {
			holder.postIv.setVisibility(View.VISIBLE);
		}else {
			holder.postIv.setVisibility(View.INVISIBLE);
		}
		holder.titleTv.setText(item.getTitle());
		// Only shop types B and C set the label; any other type leaves whatever text the recycled
		// row last held.
		if (item.getShop_type().equals("B")) {
			holder.sourceTv.setText("天猫");
		}else if (item.getShop_type().equals("C")) {
			holder.sourceTv.setText("淘宝");
		}
		holder.priceTv.setText(item.getCoupon_price());
		holder.detailTv.setText(item.getIntro());
		// The volume is joined to a buyers suffix, so 120 becomes 120人购买.
		holder.volumeTv.setText(item.getVolume()+"人购买");
		return convertView;
	}
	
	/**
	 * Caches the row's child views, so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder{
		ImageView itemIv,postIv;
		TextView sourceTv,sourcePriceTv,titleTv,priceTv,detailTv,volumeTv;
	}

}
