/*
 * Fills a list of nearby users from FindingItem data: avatar, nickname, gender icon, pet types,
 * distance and a friend marker. Each field is set in every branch because rows are recycled
 * through the ViewHolder, and a skipped branch would leave the previous user's values visible.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.net.bean.FindingItem;
import com.pet.client.util.StringHelper;
import com.x.clinet.R;

import java.util.List;

public final class FindingsAdapter extends ArrayAdapter<FindingItem> {

	LayoutInflater in = null;
	ImageLoader mImageLoader;

	public FindingsAdapter(Context context, List<FindingItem> objects) {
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

			mVm = in.inflate(R.layout.item_findings, null);
			holder.icon = (ImageView) mVm.findViewById(R.id.icon_iv);
			holder.tuijian = (ImageView) mVm.findViewById(R.id.tuijian_iv);
			holder.sex = (ImageView) mVm.findViewById(R.id.sex_iv);
			holder.name = (TextView) mVm.findViewById(R.id.name_tv);
			holder.friend = (TextView) mVm.findViewById(R.id.friend_tv);
			holder.distance = (TextView) mVm.findViewById(R.id.distance_tv);
			holder.sort = (TextView) mVm.findViewById(R.id.sort_tv);
			mVm.setTag(holder);
		} else {
			holder = (ViewHolder) mVm.getTag();
		}

		FindingItem _item = getItem(position);
		String _imguri = null;
		ImageView _iv = holder.icon;
		holder.icon.setImageResource(R.drawable.morentoux);
		// A null or empty icon name loads the bundled placeholder. Otherwise the name is appended
		// to the server avatar path with a "_thumb" suffix to fetch the thumbnail.
		if (_item.getIcon() == null || _item.getIcon().equals("")) {
			_imguri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
			DisplayImageOptions options = PetApplication.getInstance().getOptions();

			mImageLoader.displayImage(_imguri,_iv,options);
		} else {
			if (_item.getIcon() != null && !_item.getIcon().equals("")) {
				_imguri = "http://www.petsource.example:81/petsource/avatar/"+ _item.getIcon() + "_thumb";
				mImageLoader.displayImage(_imguri, _iv,PetApplication.getInstance().getOptions());
			}
		}

		// A missing nickname clears the text, so a recycled row does not keep another user's name.
		if (_item.getNickname() != null && !_item.getNickname().equals("")) {
			holder.name.setText(_item.getNickname());
		} else {
			holder.name.setText("");
		}

		// Only the string "0" selects the women icon; any other value, null included, shows the
		// men icon.
		if ("0".equals(_item.getSexuality())) {
			holder.sex.setImageResource(R.drawable.icon_women);
		} else {
			holder.sex.setImageResource(R.drawable.icon_men);
		}

		// Pet types are joined with "、" and the result is handed to removeLastSeparator; for
		// example, ["cat","dog"] first builds "cat、dog、".
		StringBuilder _sb = new StringBuilder();
		if (_item.getPetinfo() != null) {
			for (int i = 0; i < _item.getPetinfo().size(); i++) {
				_sb.append(_item.getPetinfo().get(i)).append("、");
			}

			String _sort = StringHelper.removeLastSeparator(_sb.toString(),"、");
			holder.sort.setText(_sort);
			// The sort line is hidden when the returned text is empty, and also when the pet list
			// is null.
			if (_sort.equals("")) {
				holder.sort.setVisibility(View.GONE);
			}else {
				holder.sort.setVisibility(View.VISIBLE);
			}
		}else {
			holder.sort.setVisibility(View.GONE);
		}

		if (_item.getDistance() != null && !_item.getDistance().equals("")) {
			holder.distance.setText(_item.getDistance());
		} else {
			holder.distance.setText("");
		}

		// The recommendation badge is always hidden, whatever the item data.
		holder.tuijian.setVisibility(View.GONE);

		// The friend marker is visible only for items flagged as friends.
		if (_item.isFriend()) {
			holder.friend.setVisibility(View.VISIBLE);
		} else {
			holder.friend.setVisibility(View.GONE);
		}

		return mVm;
	}
	
	Context mContext;

	static class ViewHolder {
		ImageView icon;
		ImageView tuijian;
		ImageView sex;
		TextView name;
		TextView friend;
		TextView distance;
		TextView sort;
	}
}
