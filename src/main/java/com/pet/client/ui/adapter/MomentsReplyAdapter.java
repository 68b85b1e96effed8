/*
 * Binds reply entries to list rows, where each row shows either a thumbnail of the replied photo
 * or the styled subject text, plus the replier's avatar, name, reply text and formatted time.
 * addData runs first: it turns the raw reply and subject strings into spannables through
 * ChatFaceExpressionUtil and stores them on the items. getView then only reads those stored
 * spannables, so items that never pass through addData show no styled text. None of the methods
 * here notifies the list view, so the caller refreshes it after clear or addData.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.util.ChatFaceExpressionUtil;
import com.pet.client.util.DateTimeFormatter;
import com.x.clinet.R;
import com.quarafen.core.moments.MomentsReplyItem;

import java.util.ArrayList;
import java.util.List;

public class MomentsReplyAdapter extends BaseAdapter {
	/**
	 * Replaced wholesale by addData, which stores the caller's list object itself, so later
	 * changes the caller makes to that list show up here.
	 */
	private List<MomentsReplyItem> replyItems = new ArrayList<MomentsReplyItem>();
	ImageLoader mImageLoader;
	LayoutInflater in = null;
	private Context context;

	public MomentsReplyAdapter(Context mContext) {
		context = mContext;
		in = LayoutInflater.from(mContext);
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}

	public void clear() {
		replyItems.clear();
	}

	/**
	 * Precomputes spannables once per load instead of once per bind, keeping getView cheap while
	 * scrolling.
	 */
	public void addData(List<MomentsReplyItem> mReplyItems) {
	    for (int i = 0; i < mReplyItems.size(); i++) {
            // Null or empty content is skipped, so that item's reply spannable stays at whatever
            // value it already had and content_tv shows that value.
            if (mReplyItems.get(i).getReplyContent()!=null && !mReplyItems.get(i).getReplyContent().equals("")) {
                mReplyItems.get(i).setReplyContentSp(ChatFaceExpressionUtil.getSpannableString(context, mReplyItems.get(i).getReplyContent()));
            }    
            if (mReplyItems.get(i).getSubject()!=null && !mReplyItems.get(i).getSubject().equals("")) {
                mReplyItems.get(i).setSubJectSp( ChatFaceExpressionUtil.getSpannableString(context, mReplyItems.get(i).getSubject()));
            }
        }		
		replyItems = mReplyItems;
	}

	@Override
	public int getCount() {
		return replyItems.size();
	}

	@Override
	public MomentsReplyItem getItem(int position) {
		return replyItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View mView, ViewGroup parent) {
		ViewHolder holder;
		if (mView == null) {
			holder = new ViewHolder();
			// The holder is created only when a fresh row is inflated; recycled rows reuse the
			// views it found.
			mView = in.inflate(R.layout.item_moments_reply, null);
			holder.moments_iv = (ImageView) mView.findViewById(R.id.moments_iv);
			holder.moments_tv = (TextView) mView.findViewById(R.id.moments_tv);
			holder.head_iv = (ImageView) mView.findViewById(R.id.head_iv);
			holder.name_tv = (TextView) mView.findViewById(R.id.name_tv);
			holder.content_tv = (TextView) mView.findViewById(R.id.content_tv);
			holder.time_tv = (TextView) mView.findViewById(R.id.time_tv);
			mView.setTag(holder);
		} else {
			holder = (ViewHolder) mView.getTag();
		}

		// A non-empty photo name selects the thumbnail branch; otherwise the subject text takes
		// the photo's place in the row.
		if (replyItems.get(position).getPhoto() != null && !replyItems.get(position).getPhoto().equals("")) {
			holder.moments_iv.setVisibility(View.VISIBLE);
			holder.moments_tv.setVisibility(View.GONE);
			// Resetting to the placeholder before loading stops a recycled row from showing the
			// previous item's picture until the new image arrives.
			holder.moments_iv.setImageResource(R.drawable.morentoux);
			// The thumbnail URL is the upload path plus the photo name with "_thumb" appended.
			String photoUrl = "http://bbs.pets.example:81/upload/" + replyItems.get(position).getPhoto() + "_thumb";
			mImageLoader.displayImage(photoUrl, holder.moments_iv, PetApplication.getInstance().getOptionsNoRounde());
		} else {
			holder.moments_iv.setVisibility(View.GONE);
			holder.moments_tv.setVisibility(View.VISIBLE);
			holder.moments_tv.setText(replyItems.get(position).getSubJectSp());
		}

		if (replyItems.get(position).getReplyHead() != null && !replyItems.get(position).getReplyHead().equals("")) {
			mImageLoader.displayImage(replyItems.get(position).getReplyHead(), holder.head_iv, PetApplication.getInstance().getOptions(10));
		} else {
			// Without this reset, a recycled row would keep the previous item's avatar.
			holder.head_iv.setImageResource(R.drawable.morentoux);
		}
		holder.name_tv.setText(replyItems.get(position).getReplyName());
		holder.content_tv.setText(replyItems.get(position).getReplyContentSp());
		// The raw reply time is formatted by DateTimeFormatter.msgHistoryTime.
		holder.time_tv.setText(DateTimeFormatter.msgHistoryTime(replyItems.get(position).getReplyTime()));
		return mView;
	}

	/**
	 * Caches the six child views of one row so findViewById runs only when a row is first
	 * inflated.
	 */
	private static class ViewHolder {
		ImageView moments_iv;
		TextView moments_tv;

		ImageView head_iv;
		TextView name_tv;
		TextView content_tv;
		TextView time_tv;
	}
}
