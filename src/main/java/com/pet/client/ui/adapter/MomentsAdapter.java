/*
 * Feeds a list view with moment posts held in an in-memory Vector, which callers fill with
 * AddMoments and empty with clean. getView turns each item into a row. A row is either a banner
 * row that shows only the subject, when the item has no top value, or a full post row. A full row
 * has avatar, name, time, subject, text, reply and view counts, a label badge and a photo grid.
 * addGridView builds the grid per row, sizes it from the screen width given to the constructor and
 * hands the photos to a MomentsPhotoGridAdapter. Tapping a photo opens ImagePagerActivity through
 * imageBrower, and tapping the avatar picks a profile screen from tourist mode, accountName and
 * the roster.
 */
package com.pet.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.data.RosterTable;
import com.pet.client.net.bean.MomentItem;
import com.pet.client.ui.ImagePagerActivity;
import com.pet.client.ui.StrangerUserDetailActivity;
import com.pet.client.ui.UserDetailActivity;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.view.NoScrollGridView;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.x.clinet.R;
import com.quarafen.core.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@SuppressLint("ViewTag")
public class MomentsAdapter extends BaseAdapter {
	/**
	 * Backing list for every getter and for getView; positions from the list view index straight
	 * into it. Nothing here notifies the view, so callers must call notifyDataSetChanged after
	 * AddMoments, clean or upDateItem.
	 */
	private Vector<MomentItem> vector = new Vector<MomentItem>();
	ImageLoader mImageLoader;
	private Context context;
	/**
	 * Screen width in pixels and the only input to the photo grid sizing in addGridView; if left
	 * at 0, every grid gets zero width and height.
	 */
	private int mScreenWidth = 0; 
	/**
	 * Account of the current user, compared by parsed name with each post's username so that
	 * tapping one's own avatar opens nothing; stays empty until setAccountName is called.
	 */
	private String accountName = "";
	
	public MomentsAdapter(Context context,int screenWidth) {
		this.context = context;
		mImageLoader = PetApplication.getInstance().getImageLoader();
		mScreenWidth = screenWidth;
	}

	
	
	/**
	 * Appends in order and keeps duplicates; a null list throws from addAll.
	 */
	public void AddMoments(List<MomentItem> list){
		vector.addAll(list);
	}
	
	public void clean(){
		vector.clear();
	}
	
	public void setAccountName(String name){accountName = name;}
	
	/**
	 * Adds one to the view count and replaces the reply count, e.g. views "7" and rep 3 give views
	 * "8" and replies "3". The views string must parse as an int, or Integer.valueOf throws
	 * NumberFormatException; the item is changed in place, so set stores the same object back.
	 */
	public void upDateItem(int position,int rep){
		MomentItem item = vector.get(position);
		item.setViews(Integer.valueOf(item.getViews())+1+"");
		item.setReplies(""+rep);
		vector.set(position, item);
	}

	@Override
	public int getCount() {
		return vector.size();
	}

	@Override
	public MomentItem getItem(int position) {
		// Returns null past the end instead of throwing; a negative position still throws from the
		// Vector.
		return position >= getCount() ? null : vector.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InlinedApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final MomentItem entity = vector.get(position);
		// Inflates the row once and caches its child views in a ViewHolder tag, so recycled rows
		// skip findViewById; the branches below set each visibility they touch so a recycled row
		// doesn't keep the previous item's layout.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.moments_list_item, null);
			viewHolder.moment_top_rl = (RelativeLayout) convertView.findViewById(R.id.moment_top_rl);
			viewHolder.tv_top = (TextView) convertView.findViewById(R.id.tv_top);
			viewHolder.moment_content_rl = (RelativeLayout) convertView.findViewById(R.id.moment_content_rl);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			viewHolder.name  = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.tv_date);
			viewHolder.title  = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.content = (TextView) convertView.findViewById(R.id.tv_subtitle);
			viewHolder.reply = (TextView) convertView.findViewById(R.id.tv_message);
			viewHolder.good = (TextView) convertView.findViewById(R.id.tv_good);
			viewHolder.lable = (TextView) convertView.findViewById(R.id.tv_lable);
			viewHolder.gridView = (NoScrollGridView) convertView.findViewById(R.id.gridView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// An item with no top value is drawn as a banner row holding only its subject; every other
		// field is skipped for it.
		if(entity.getTop() == null){
			viewHolder.tv_top.setText(entity.getSubject());
			viewHolder.moment_top_rl.setVisibility(View.VISIBLE);
			viewHolder.moment_content_rl.setVisibility(View.GONE);
		}else{
			viewHolder.moment_top_rl.setVisibility(View.GONE);
			viewHolder.moment_content_rl.setVisibility(View.VISIBLE);
			// Resets to the default avatar first, so a recycled row doesn't keep the last user's
			// picture while the new one loads or when this item has no avatar.
			viewHolder.icon.setImageResource(R.drawable.morentoux);
			if(entity.getAvatar() != null){
				String imageUri = UrlFormatUtil.formatUrlThumb("http://www.petclient.example:81/petsource/avatar/"+entity.getAvatar());
				mImageLoader.displayImage(imageUri,viewHolder.icon, PetApplication.getInstance().getOptions());
			}
			// Avatar tap: tourists get the stranger profile. Signed-in users get nothing for their
			// own post, the friend profile when the poster's parsed name is in the roster, and the
			// stranger profile otherwise. A null username ignores the tap.
			viewHolder.icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(entity.getUsername() != null){
						if(PetApplication.getInstance().isTourist()){
							Intent mIm = new Intent(context,StrangerUserDetailActivity.class);
							mIm.putExtra("user", entity.getUsername());
							context.startActivity(mIm);
						}else{
							if(StringUtils2.parseName(accountName).equals(StringUtils2.parseName(entity.getUsername()))){
							}else{
								if(RosterTable.getInstance().hasRoster(StringUtils2.parseName(entity.getUsername()))){
									Intent mIm = new Intent(context,UserDetailActivity.class);
									mIm.putExtra("user", entity.getUsername());
									context.startActivity(mIm);
								}else{
									Intent mIm = new Intent(context,StrangerUserDetailActivity.class);
									mIm.putExtra("user", entity.getUsername());
									context.startActivity(mIm);
								}
							}
						}
					}
				}
			});
			
			// Falls back to the username when the nickname is null or empty.
			if(entity.getNickname() != null && !entity.getNickname().equals("")) viewHolder.name.setText(entity.getNickname());
			else viewHolder.name.setText(entity.getUsername());
			if(entity.getTime() != null) viewHolder.time.setText(DateTimeFormatter.msgHistoryTime(entity.getTime())); else viewHolder.time.setText("");
			if(entity.getSubject() != null) viewHolder.title.setText(entity.getSubject()); else viewHolder.title.setText("");
			if(entity.getTextSp() != null) viewHolder.content.setText(entity.getTextSp()); else viewHolder.content.setText("");
			if(entity.getReplies() != null)  viewHolder.reply.setText(entity.getReplies()); else viewHolder.reply.setText("");
			if(entity.getViews() != null)  viewHolder.good.setText(entity.getViews()); else viewHolder.good.setText("");
			// The grid shows only when the attach count is non-zero and an attachment list is
			// present.
			if(entity.getAttach() != 0 && entity.getPostattach() != null){
				viewHolder.gridView.setVisibility(View.VISIBLE);
				addGridView(viewHolder.gridView, entity.getPostattach());
			}else{
				viewHolder.gridView.setVisibility(View.GONE);
			}
			// Label codes "1" to "4" each pick a fixed badge text and background; null or any
			// other code hides the badge.
			if(entity.getLable() == null) viewHolder.lable.setVisibility(View.GONE);
			else if(entity.getLable().equals("1")) {
				viewHolder.lable.setVisibility(View.VISIBLE);
				viewHolder.lable.setText("求助");
				viewHolder.lable.setBackgroundResource(R.drawable.btn_label1);
			}
			else if(entity.getLable().equals("2")){
				viewHolder.lable.setVisibility(View.VISIBLE);
				viewHolder.lable.setText("萌照");
				viewHolder.lable.setBackgroundResource(R.drawable.btn_label2);
			}
			else if(entity.getLable().equals("3")) {
				viewHolder.lable.setVisibility(View.VISIBLE);
				viewHolder.lable.setText("交易");
				viewHolder.lable.setBackgroundResource(R.drawable.btn_label3);
			}
			else if(entity.getLable().equals("4")) {
				viewHolder.lable.setVisibility(View.VISIBLE);
				viewHolder.lable.setText("领养");
				viewHolder.lable.setBackgroundResource(R.drawable.btn_label);
			}else viewHolder.lable.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Builds one PhotoItem per attachment name: the full image address goes in photourl and the
	 * same address with a thumbnail suffix in phototext. A parallel list of full addresses goes to
	 * the pager. It runs on every bind, so each getView makes a new grid adapter.
	 */
	private void addGridView(NoScrollGridView gridView,ArrayList<String> list){
		List<PhotoItem> itemList = new ArrayList<PhotoItem>();
		final ArrayList<String> urls = new ArrayList<String>();
		int count = list.size();
		for (int i = 0; i < count; i++) {
			PhotoItem item = new PhotoItem();;
	        item.setType(2);
			item.setPhotourl("http://bbs.petclient.example:81/upload/"+list.get(i));
			item.setPhototext("http://bbs.petclient.example:81/upload/"+list.get(i)+"_thumb");
			itemList.add(item);
			urls.add("http://bbs.petclient.example:81/upload/"+list.get(i));
		}
		// Grid size follows the photo count. With a 720-pixel screen, one photo gives 180 by 180,
		// two give 368 by 180, three give 558 by 180, and four or more give 558 by 288 in three
		// columns; integer division truncates each term before adding.
		int wid = 0;int hi = 0;
		if(count == 1){
			wid = mScreenWidth/4;
			hi = mScreenWidth/4;
			gridView.setNumColumns(1);
		}else if(count == 2){
			wid = mScreenWidth/2+mScreenWidth/90;
			hi = mScreenWidth/4;
			gridView.setNumColumns(2);
		}else if(count == 3){
			wid = mScreenWidth*3/4+mScreenWidth/90+10;
			hi = mScreenWidth/4;
			gridView.setNumColumns(3);
		}else{
			gridView.setNumColumns(3);
			wid = mScreenWidth*3/4+mScreenWidth/90+10;
			hi = mScreenWidth*2/5;
		}
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				wid,hi);
		gridView.setLayoutParams(mParams);
		// The grid adapter makes each cell a quarter of the screen width, 180 pixels in the
		// example above.
		MomentsPhotoGridAdapter mAdapter = new MomentsPhotoGridAdapter(context,itemList, mScreenWidth);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	         @Override
	         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	 // The click position indexes urls directly because urls and the grid items were
	        	 // filled in the same loop order.
	        	 if(urls.size() > 0)	imageBrower(position,urls);
	         }
	     });
	}
	
	/**
	 * Opens the full-screen pager on the tapped photo and passes every address of the post so the
	 * user can swipe through them.
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		context.startActivity(intent);
	}
	
	/**
	 * Holds a row's child views; the fields are filled once when the row is inflated and reused
	 * while the row is recycled.
	 */
	static class ViewHolder {
		RelativeLayout moment_top_rl,moment_content_rl;
		TextView tv_top,name,time,title,content,reply,good,lable;
		ImageView icon;
		NoScrollGridView gridView;
	}

}
