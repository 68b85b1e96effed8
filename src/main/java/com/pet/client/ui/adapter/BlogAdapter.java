/*
 * Lists MineItem rows, each with a title, a content line and an unread-count badge, and reuses
 * recycled rows through a ViewHolder stored in the view tag.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pet.client.data.MineItem;
import com.x.clinet.R;

import java.util.List;

public class BlogAdapter extends ArrayAdapter<MineItem> {

	LayoutInflater in = null;

	public BlogAdapter(Context context, List<MineItem> objects) {
		super(context, 0, objects);
		in = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View mVm, ViewGroup parent) {

		ViewHolder holder;
		MineItem _item = getItem(position);
		// A new row is inflated only when the list offers none to recycle; otherwise the holder
		// saved in its tag is reused.
		if (mVm == null) {
			holder = new ViewHolder();

			mVm = in.inflate(R.layout.item_mine, null);
			holder.title = (TextView) mVm.findViewById(R.id.tv_title);
			holder.content = (TextView) mVm.findViewById(R.id.tv_content);
			holder.unread_msg_number = (TextView) mVm.findViewById(R.id.unread_msg_number);
			mVm.setTag(holder);
		} else {
			holder = (ViewHolder) mVm.getTag();
		}

		holder.title.setText(_item.getTitle());
		holder.content.setText(_item.getContent());
		// Both branches set the visibility because a recycled row may still show another item's
		// badge; a count of 0 hides the badge, while a count of 3 shows "3".
		if (_item.getNuReadNum() == 0) {
			holder.unread_msg_number.setVisibility(View.GONE);
		}else {
			holder.unread_msg_number.setText(_item.getNuReadNum() + "");
			holder.unread_msg_number.setVisibility(View.VISIBLE);
		}
		
		return mVm;
	}

	static class ViewHolder {
		TextView title;
		TextView content;
		TextView unread_msg_number;
	}
}
