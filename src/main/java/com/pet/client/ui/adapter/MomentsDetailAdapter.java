/*
 * Feeds a list view with the replies of one moment thread. They are kept in an ArrayList that
 * AddMoments appends to, together with the current page number and a page-selection flag.
 * AddMoments turns post and quoted text into face-expression spannables up front, so getView only
 * sets them. getView fills avatar, name, gender color, time, an optional quoted reply block, the
 * reply text, a floor label computed from page and position, and a photo grid built by
 * addGridView. deleteItem blanks an item in place so that rows and floor numbers stay where they
 * are.
 */
package com.pet.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.data.RosterTable;
import com.pet.client.entity.MomentsDetailItem;
import com.pet.client.ui.ImagePagerActivity;
import com.pet.client.ui.StrangerUserDetailActivity;
import com.pet.client.ui.UserDetailActivity;
import com.pet.client.util.ChatFaceExpressionUtil;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.view.NoScrollGridView;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.x.clinet.R;
import com.quarafen.core.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class MomentsDetailAdapter extends BaseAdapter {
	private List<MomentsDetailItem> vector = new ArrayList<MomentsDetailItem>();
	ImageLoader mImageLoader;
	private Context context;
	/**
	 * mPage is the page of the latest batch and drives the floor numbers; mScreenWidth feeds the
	 * grid sizing in addGridView.
	 */
	private int mPage = 0,mScreenWidth = 0;
	/**
	 * When false, floor numbers come from the row position alone instead of the page formula.
	 */
	private boolean isSelectPage = true;
	private String accountName = "";
	/**
	 * Username whose rows get the same highlighted floor label as row 0; compared by parsed name
	 * and set once in the constructor.
	 */
	private String mUser;

	public MomentsDetailAdapter(Context context,String user,int screenWidth) {
		this.context = context;
		mImageLoader = PetApplication.getInstance().getImageLoader();
		this.mUser = user;
		mScreenWidth = screenWidth;	
	}
	
	/**
	 * Stores precomputed spannables on the passed items themselves, then appends them. page and
	 * isSelect overwrite earlier values, so the last batch added decides floor numbering for every
	 * row, older ones included.
	 */
	public void AddMoments(List<MomentsDetailItem> list,int page,boolean isSelect){
		for(int i = 0;i < list.size();i++){
			if(list.get(i).getPostext() != null && !list.get(i).getPostext().equals("")){
				list.get(i).setPostextSp(ChatFaceExpressionUtil.getSpannableString(context, list.get(i).getPostext()));
			}
			if(list.get(i).getPretext() != null && !list.get(i).getPretext().equals("")){
				list.get(i).setPretextSp(ChatFaceExpressionUtil.getSpannableString(context, list.get(i).getPretext()));
			}	
		}
		this.isSelectPage = isSelect;
		vector.addAll(list);
		mPage = page;
	}
	
	public int getPage(){return mPage;}
	
	public boolean IsSelectPage(){return isSelectPage;}
	
	public void clean(){
		vector.clear();
	}
	
	/**
	 * Returns the backing list itself, not a copy, so changes made through it show up in the
	 * adapter.
	 */
	public List<MomentsDetailItem> getData(){return vector;}
	
	public void SetAccountName(String name){
		accountName = name;
	}
	
	/**
	 * Keeps the row but swaps its text for a fixed placeholder and its spannable, empties the
	 * attachments, reply name and quoted text, and sets status 3. Because the row stays, later
	 * floor numbers don't shift.
	 */
	public void deleteItem(int position){
		MomentsDetailItem item = vector.get(position);
		item.setPostext("此评论已删除");
		item.setPostextSp(ChatFaceExpressionUtil.getSpannableString(context, item.getPostext()));
		item.setPostattach(new ArrayList<String>());
		item.setPreply("");
		item.setPretext("");
		item.setStatus(3);
		vector.set(position, item);
	}
	
	@Override
	public int getCount() {
		return vector.size();
	}

	@Override
	public MomentsDetailItem getItem(int position) {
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
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.moments_detail_list_item, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.pmdli_icon_iv);
			viewHolder.name  = (TextView) convertView.findViewById(R.id.pmdli_name_tv);
			viewHolder.time = (TextView) convertView.findViewById(R.id.pmdli_time_tv);
			viewHolder.gridView = (NoScrollGridView) convertView.findViewById(R.id.gridView);
			viewHolder.reply  = (LinearLayout) convertView.findViewById(R.id.pmdli_by_reply_ll);
			viewHolder.replyName  = (TextView) convertView.findViewById(R.id.pmdli_by_reply_name_tv);
			viewHolder.replyContent = (TextView) convertView.findViewById(R.id.pmdli_by_reply_content_tv);
			viewHolder.content = (TextView) convertView.findViewById(R.id.pmdli_reply_content_tv);
			viewHolder.floor = (TextView) convertView.findViewById(R.id.pmdli_floor_tv);
			viewHolder.sex = (TextView) convertView.findViewById(R.id.pmdli_sex_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Unlike getItem, an out-of-range position throws here.
		final MomentsDetailItem item = vector.get(position);
		// Default avatar first, so a recycled row doesn't show the previous picture while the new
		// one loads.
		viewHolder.icon.setImageResource(R.drawable.morentoux);
		if(item.getAvatar() != null){
			String imageUri = UrlFormatUtil.formatUrlThumb("http://www.petclient.example:81/petsource/avatar/"+item.getAvatar());
			mImageLoader.displayImage(imageUri,viewHolder.icon,PetApplication.getInstance().getOptions());
		}
		// Same rule as the moments list: tourists get the stranger profile, and the signed-in
		// user's own avatar does nothing. Roster contacts get the friend profile and everyone else
		// gets the stranger profile.
		viewHolder.icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(item.getUsername() != null){
					if(PetApplication.getInstance().isTourist()){
						Intent mIm = new Intent(context,StrangerUserDetailActivity.class);
						mIm.putExtra("user", item.getUsername());
						context.startActivity(mIm);
					}else{
						if(StringUtils2.parseName(accountName).equals(StringUtils2.parseName(item.getUsername()))){
						}else{
							if(RosterTable.getInstance().hasRoster(StringUtils2.parseName(item.getUsername()))){
								Intent mIm = new Intent(context,UserDetailActivity.class);
								mIm.putExtra("user", item.getUsername());
								context.startActivity(mIm);
							}else{
								Intent mIm = new Intent(context,StrangerUserDetailActivity.class);
								mIm.putExtra("user", item.getUsername());
								context.startActivity(mIm);
							}
						}
					}
				}
			}
		});
		
		// Only a null nickname falls back to the username; an empty nickname is shown as empty.
		if(item.getNickname() != null) viewHolder.name.setText(item.getNickname());
		else viewHolder.name.setText(item.getUsername());
		// Gender "1" gets the male background; any other value, null included, gets the female
		// one.
		if(item.getGender() != null && item.getGender().equals("1")) viewHolder.sex.setBackgroundColor(context.getResources().getColor(R.color.sex_male_bg));
		else viewHolder.sex.setBackgroundColor(context.getResources().getColor(R.color.sex_female_bg));
		// The time text is written only when ptime is non-null.
		if(item.getPtime() != null) viewHolder.time.setText(DateTimeFormatter.msgHistoryTime(item.getPtime()));
		// The quoted block shows only when a reply name is present. Its body uses the precomputed
		// pretext spannable, or is blank when the plain pretext is empty.
		if(item.getPreply() != null && !item.getPreply().equals("")){ 
			viewHolder.reply.setVisibility(View.VISIBLE);
			viewHolder.replyName.setText(item.getPreply());
			if(item.getPretext() != null && !item.getPretext().equals("")){
				viewHolder.replyContent.setText(item.getPretextSp());
			}else{
				viewHolder.replyContent.setText("");
			}
		}else{
			viewHolder.reply.setVisibility(View.GONE);
		}
		if(item.getPostext() != null && !item.getPostext().equals("")) viewHolder.content.setText(item.getPostextSp());
		else viewHolder.content.setText("");
		// Page 0 shows the position itself, e.g. position 3 shows 3. Later pages show
		// mPage*10+position-1, e.g. page 2, position 3 shows 22.
		if(mPage == 0)
			viewHolder.floor.setText(" |  "+(mPage*10+(position+1)-1)+"楼");
		else
			viewHolder.floor.setText(" |  "+(mPage*10+(position+1)-2)+"楼");
		// Without page selection, the position alone is shown, overriding the text set above.
		if(!isSelectPage){
			viewHolder.floor.setText(" |  "+position+"楼");
		}
		// The color is reset to grey on every bind, so a recycled row loses the highlight set
		// below.
		viewHolder.floor.setTextColor(Color.parseColor("#ADAAA1"));
		// Row 0 and any row by mUser replace the floor number with a fixed label in a highlight
		// color.
		if(position == 0 || StringUtils2.parseName(mUser).equals(StringUtils2.parseName(item.getUsername()))){
			viewHolder.floor.setText(" |  楼主");
			viewHolder.floor.setTextColor(Color.parseColor("#05C0AB"));
		}
		// The grid needs both the attach flag and a non-null attachment list.
		if(item.isAttach() && item.getPostattach() != null){
			viewHolder.gridView.setVisibility(View.VISIBLE);
			addGridView(viewHolder.gridView, item.getPostattach());
		}else{
			viewHolder.gridView.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	
	private void addGridView(NoScrollGridView gridView,ArrayList<String> list){
		List<PhotoItem> itemList = new ArrayList<PhotoItem>();
		final ArrayList<String> urls = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			PhotoItem item = new PhotoItem();;
	        item.setType(2);
			item.setPhotourl("http://bbs.petclient.example:81/upload/"+list.get(i));
			item.setPhototext("http://bbs.petclient.example:81/upload/"+list.get(i)+"_thumb");
			itemList.add(item);
			urls.add("http://bbs.petclient.example:81/upload/"+list.get(i));
		}
		int wid = 0;int hi = 0;
		// Works from the screen width minus 100 pixels. With a 720-pixel screen that is 620, so
		// one photo gives 155 by 155, two give 316 by 155, three give 481 by 155, and four or more
		// give 481 by 248.
		int width = mScreenWidth-100;
		if(list.size() == 1){
			wid = width/4;
			hi = width/4;
			gridView.setNumColumns(1);
		}else if(list.size() == 2){
			wid = width/2+width/90;
			hi = width/4;
			gridView.setNumColumns(2);
		}else if(list.size() == 3){
			wid = width*3/4+width/90+10;
			hi = width/4;
			gridView.setNumColumns(3);
		}else{
			wid = width*3/4+width/90+10;
			hi = width*2/5;
			gridView.setNumColumns(3);
		}
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				wid,hi);
		gridView.setLayoutParams(mParams);
		// Passes the reduced width, so each cell is width/4, 155 pixels in the example above.
		MomentsPhotoGridAdapter mAdapter = new MomentsPhotoGridAdapter(context,itemList,(width));
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	         @Override
	         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	 if(urls.size() > 0)	imageBrower(position,urls);
	         }
	     });
	}
	
	/**
	 * Opens the pager on the tapped photo with every address of this reply.
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		context.startActivity(intent);
	}
	
	static class ViewHolder {
		TextView name,time,content,replyName,replyContent,floor,sex;
		ImageView icon;
		LinearLayout reply;
		NoScrollGridView gridView;
	}

}
