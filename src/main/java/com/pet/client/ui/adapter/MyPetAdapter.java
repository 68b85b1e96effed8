/*
 * Shows the user's pets as rows with a photo thumbnail, name, family name and a sex label. A pet
 * with a photo gets a thumbnail loaded through UrlFormatUtil, and tapping that thumbnail opens
 * DisplayImageActivity with the full-size photo URL. A row is reset before it is bound, so
 * recycled rows keep no image or click handler from the item they showed before.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.net.bean.PetInfolist;
import com.pet.client.ui.DisplayImageActivity;
import com.x.clinet.R;

import java.util.List;

public class MyPetAdapter extends ArrayAdapter<PetInfolist> {
	LayoutInflater in = null;
	Context mContext;
	ImageLoader mImageLoader;

	public MyPetAdapter(Context context, List<PetInfolist> objects) {
		super(context, 0, objects);
		mContext = context;
		in = LayoutInflater.from(context);
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}

	@Override
	public View getView(int position, View mVm, ViewGroup parent) {

		ViewHolder holder;
		if (mVm == null) {
			holder = new ViewHolder();
			mVm = in.inflate(R.layout.item_mypet, null);

			holder.icon = (ImageView) mVm.findViewById(R.id.iv_icon);
			holder.nickName = (TextView) mVm.findViewById(R.id.tv_nickname);
			holder.sort = (TextView) mVm.findViewById(R.id.tv_sort);
			holder.sex = (TextView) mVm.findViewById(R.id.tv_sex);

			mVm.setTag(holder);
		} else {
			holder = (ViewHolder) mVm.getTag();
		}

		final PetInfolist _item = this.getItem(position);
		// Placeholder and listener are cleared on every bind; a pet with no photo would otherwise
		// inherit the previous row's picture and tap action.
		holder.icon.setImageResource(R.drawable.morentoux);
		holder.icon.setOnClickListener(null);
		if (!_item.getPethphoto().equals("")) {

			// The full URL is kept for the viewer, and only the grid gets the thumbnail form of
			// it.
			final String petPhotoUrl = "http://bbs.pets.example:81/uphoto/" + _item.getPethphoto();
			String _imguri = UrlFormatUtil.formatUrlThumb(petPhotoUrl);
			mImageLoader.displayImage(_imguri, holder.icon, PetApplication.getInstance().getOptions());
			holder.icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, DisplayImageActivity.class);
					intent.putExtra("photoPath", petPhotoUrl);
					mContext.startActivity(intent);
				}
			});
		}
		// The string "0" and the string "1" each map to a fixed label, and any other value gets a
		// third label.
		if (_item.getPetsex().equals("0")) {
			holder.sex.setText("母");
		} else if (_item.getPetsex().equals("1")) {
			holder.sex.setText("公");
		} else {
			holder.sex.setText("未知");
		}

		holder.nickName.setText(_item.getPetname());
		holder.sort.setText(_item.getFamilyname());

		return mVm;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView nickName;
		TextView sort;
		TextView sex;
	}
}
