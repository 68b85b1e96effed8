/*
 * Lists moment summaries with their date, title, reply count, view count and an attachment marker.
 * AddMoments appends to the list and clean empties it. upDateItem bumps a single item's view
 * counter in place. None of these methods notifies the list view, so the caller refreshes it after
 * them.
 */
package com.pet.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pet.client.net.bean.MomentItem;
import com.pet.client.util.DateTimeFormatter;
import com.x.clinet.R;

import java.util.List;
import java.util.Vector;

@SuppressLint("ViewTag")
public class MyMomentAdapter extends BaseAdapter {
	private Vector<MomentItem> vector = new Vector<MomentItem>();
	private Context context;

	public MyMomentAdapter(Context context) {
		this.context=context;
	}

	/**
	 * Appends to the current list rather than replacing it, which suits loading further pages.
	 */
	public void AddMoments(List<MomentItem> moments) {
		this.vector.addAll(moments);
	}
	
	/**
	 * 清空
	 */
	public void clean(){
		this.vector.clear();
	}
	
	/**
	 * The view count is stored as a string, so it is parsed, incremented and written back; for
	 * example "41" becomes "42". The value must be a decimal integer string, or Integer.valueOf
	 * throws NumberFormatException.
	 */
	public void upDateItem(int position){
		MomentItem item = vector.get(position);
		item.setViews(""+(Integer.valueOf(item.getViews())+1));
		vector.set(position, item);
	}

	@Override
	public int getCount() {
		return vector.size();
	}

	@Override
	public MomentItem getItem(int position) {
		// Returns null for a position past the end instead of throwing, though negative positions
		// still reach vector.get.
		return position >= getCount() ? null : vector.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MomentItem entity = vector.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.moment_list_item, null);
			viewHolder.tv_tu = (TextView) convertView.findViewById(R.id.tv_tu);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.tv_date);
			viewHolder.title =  (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.reply = (TextView) convertView
					.findViewById(R.id.tv_message);
			viewHolder.good = (TextView) convertView
					.findViewById(R.id.tv_good);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Each null field is shown as an empty string, so a recycled row never keeps text from the
		// item it showed before.
		if (entity.getTime() != null)
			viewHolder.time.setText(DateTimeFormatter.msgHistoryTime(entity
					.getTime()));
		else
			viewHolder.time.setText("");
		if (entity.getSubject() != null)
			viewHolder.title.setText(entity.getSubject());
		else
			viewHolder.title.setText("");
		if (entity.getReplies() != null)
			viewHolder.reply.setText(entity.getReplies());
		else
			viewHolder.reply.setText("");
		if (entity.getViews() != null)
			viewHolder.good.setText(entity.getViews());
		else
			viewHolder.good.setText("");

		// Any non-zero attach value shows the attachment marker; zero hides it.
		if (entity.getAttach() !=0) {
			viewHolder.tv_tu.setVisibility(View.VISIBLE);
		}else{
			viewHolder.tv_tu.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	static class ViewHolder {
		TextView tv_tu;
		TextView time, title;
		TextView reply;
		TextView good;
	}
}
