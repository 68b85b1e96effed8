/*
 * Lists classroom articles with a thumbnail, title, subtitle, like count and share count, reusing
 * rows through a ViewHolder. The adapter also acts as the list's item click listener, passing the
 * clicked entity to MyWebActivity. Data arrives through AddEntity, which keeps the caller's list
 * reference, and count and item lookups read that same list.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.net.bean.ClassRoomEntity;
import com.pet.client.ui.MyWebActivity;
import com.x.clinet.R;

import java.util.ArrayList;

public class PetClasstRoomItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private LayoutInflater inflater = null;
	private Context mContext;
	private ArrayList<ClassRoomEntity> classroomEntities;
	ImageLoader mImageLoader;
	public PetClasstRoomItemAdapter(Context context) {
		super();
		this.mContext = context;
		inflater = LayoutInflater.from(context);
		 mImageLoader = PetApplication.getInstance().getImageLoader();
	}

	/**
	 * Stores the caller's list reference instead of copying it, and does not notify observers, so
	 * the caller must call notifyDataSetChanged.
	 */
	public void AddEntity(ArrayList<ClassRoomEntity> classroomEntities) {
		this.classroomEntities = classroomEntities;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view draws nothing before AddEntity is first called.
		return classroomEntities==null?0: classroomEntities.size();
	}

	@Override
	public ClassRoomEntity getItem(int position) {
		// Returns null for a null or empty list; otherwise it indexes directly, so the position
		// must be within range.
		return classroomEntities == null || classroomEntities.size() == 0 ? null
				: classroomEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder mHolder;

		if (view == null) {
			view = inflater.inflate(R.layout.pet_classroom_list_item, null);

			mHolder = new ViewHolder();

			mHolder.pcli_iv = (ImageView) view.findViewById(R.id.pcli_iv);
			mHolder.pcli_share_tv = (TextView) view
					.findViewById(R.id.pcli_share_tv);
			mHolder.pcli_subtitle_tv = (TextView) view
					.findViewById(R.id.pcli_subtitle_tv);
			mHolder.pcli_title_tv = (TextView) view
					.findViewById(R.id.pcli_title_tv);
			mHolder.pcli_zan_tv = (TextView) view.findViewById(R.id.pcli_zan_tv);
			view.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) view.getTag();
		}
		ClassRoomEntity entity = classroomEntities.get(position);
		mHolder.pcli_share_tv.setText(String.valueOf(entity.getShareCount()));
		mHolder.pcli_subtitle_tv.setText(entity.getSubTitle());
		mHolder.pcli_title_tv.setText(entity.getTitle());
		mHolder.pcli_zan_tv.setText(String.valueOf(entity.getZanCount()));
		String _imguri = UrlFormatUtil.formatUrlThumb(entity.getImgUrl());
		 // The placeholder is reset first so a recycled row does not show the previous article's
		 // image while the new one loads.
		 mHolder.pcli_iv.setImageResource(R.drawable.morentoux);
		mImageLoader
				.displayImage(_imguri, mHolder.pcli_iv, PetApplication.getInstance().getOptions());

		return view;
	}

	static class ViewHolder {
		TextView pcli_title_tv;
		TextView pcli_subtitle_tv;
		TextView pcli_zan_tv;
		TextView pcli_share_tv;
		ImageView pcli_iv;
	}

	/**
	 * Passes the whole entity as an extra, which the putExtra overload accepts only because
	 * ClassRoomEntity is Serializable or Parcelable. The click position is used directly as the
	 * list index.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (classroomEntities.size() > 0) {
			Intent intent = new Intent(mContext, MyWebActivity.class);
			intent.putExtra("entity", classroomEntities.get(arg2));
			mContext.startActivity(intent);
		}

	}

}
