/*
 * Shows one pet-forum topic with its replies in a paged pull-to-refresh list, and lets the user
 * reply with text, face icons and an optional photo, delete replies, share the topic, and befriend
 * or chat with its author. Loading goes through startHttpAsPetInfo; the JSON callbacks
 * onResultSucc and onResultFail post messages to mHandler, which fills the adapter on the
 * handler's thread. Replies go through submit, whose file-upload callbacks post SEND_MOMENT_*
 * messages. On success the handler notifies the recipient through sendMomentReply and reloads the
 * page that now holds the new reply. The fields page, pageCount, pageAll, Refresh, isSend, to,
 * postreply, postretext, photo and detailItems are shared state read and written across these
 * steps.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pet.client.PetApplication;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.RosterTable;
import com.pet.client.entity.MomentsDetailEntity;
import com.pet.client.entity.MomentsDetailItem;
import com.pet.client.net.HttpFileAsClient;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.HttpFileResultLisener;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.protocol.MomentDetailEntityProrocol;
import com.pet.client.net.protocol.UserNameProtocol;
import com.pet.client.ui.adapter.MomentsDetailAdapter;
import com.pet.client.ui.adapter.PopupWindowAdapter;
import com.pet.client.umeng.UmengManager;
import com.pet.client.util.ChatHideInput;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.util.FileUtils;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.NotificationUitl;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.StringHelper;
import com.pet.client.util.ToastHelper;
import com.pet.client.view.listview.XListView;
import com.pet.client.view.listview.XListView.IXListViewListener;
import com.pet.client.widget.ArrayWheelAdapter;
import com.pet.client.widget.WheelView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.moments.MomentsReplyItem;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.StringUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 宠物吧话题详细内容界面
 */

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class MomentsDetailActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, JsonResultListener,
		TextWatcher, HttpFileResultLisener,OnItemLongClickListener, OnDismissListener, IXListViewListener {
	
    private PopupWindow mPopupWindow; 
    private ListView popupViewListView;
    // Set in InitView from the roster; decides whether tapping the author button opens a chat or a
    // friend request.
    private boolean isFriend = false;
    // user is the topic author's full JID, normalised with addServiceName in onCreate; tid, lable
    // and subject come unchanged from the launching Intent.
    private String user,tid,lable,subject;
    // Codes for the topic-load result handled by mHandler.
    private static final int SUCC = 0;
    private static final int FAIL = 1;
    private ImageView apmid_photo_iv;
    // Photo path returned by PhotoUtils.takePicture, read again when the camera result (request
    // code 1) arrives.
    private String mTakePicturePath;
    private PopupWindowAdapter mPopupwindowAdapter;
    private XListView apmid_lv;
    private TextView apmid_reply_tv;
    // Drawable ids of the 65 face icons, filled by faceAdapter through reflection; a face-grid
    // click indexes this array modulo its length.
    private int[] imageIds = new int[65];
    private GridView apmid_phiz_gv;
    // Floor prefix such as "回复12楼nick:" sent with a reply; empty means the reply targets the topic
    // itself.
    private String postreply = "";
    // Text of the floor being quoted; sent with the upload alongside the new content.
    private String postretext = "";
    private MomentsDetailAdapter adapter;
    // pageCount is the server's total count (tcount), page is the zero-based page shown, and
    // pageAll is the page total at 10 items per page.
    private int pageCount = 0,page = 0,pageAll = 0;
    private EditText apmid_input_et;
    private Button apmid_page_btn,apmid_send_btn;
    private RelativeLayout apmid_rl1;
    private PopupWindow bottomWindow,shareWindow;
    private WheelView wheelview;
    // isSend blocks a second submit until a result is handled; Refresh true means the next load
    // replaces the list, false means it appends.
    private boolean isSend = false,Refresh = true;
     // Compressed JPEG attached to the next reply; null means no attachment, and the delete button
     // in the photo dialog is hidden.
     private File photo;
	// Codes posted by the upload callbacks; FAIL1 carries the server's own error text in msg.obj.
	private static final int SEND_MOMENT_SUCC = 10;
	private static final int SEND_MOMENT_FAIL = 11;

	private static final int SEND_MOMENT_FAIL1 = 12;

	// Posted when the delete request returns; msg.obj holds the server's answer.
	private static final int DELETE_SUCC = 2;//删除
	
	// List position of the long-pressed row; because the list has a header row, the matching
	// detailItems index is deletePosition-1.
	private int deletePosition = 0;//被删除的项目的位置;
	// Every item loaded so far, in load order, kept so the adapter can be rebuilt after a local
	// delete mark.
	private List<MomentsDetailItem> detailItems = new ArrayList<MomentsDetailItem>();
	// Text of the reply in flight, kept so it can go into the notification after the upload
	// succeeds.
	private String replyContent = "";//回复的内容
	// JID of the reply's recipient; "" or the author's JID both send the notification to the topic
	// author.
	private String to = "";//回复
	ProgressDialogHelper dialogHelper;//提示框
	@Override
	protected void onResume() {
		super.onResume();
		// Tourists are counted under a separate page name, and onPause ends the same name so start
		// and end stay paired.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristMomentsDetailActivity"); // 统计页面
		}else {
			MobclickAgent.onPageStart("MomentsDetailActivity"); // 统计页面
		}
		MobclickAgent.onResume(this);
		// Redraws rows already loaded when the screen returns to the front.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		// Closes any loading dialog before the activity is paused so it is not left open over a
		// screen that is no longer in front.
		if(dialogHelper!=null){
			dialogHelper.dismissLoadingDialog();//关闭提示框
		}
		super.onPause();		
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristMomentsDetailActivity"); // 保证 onPageEnd 在onPause
		}else {
			MobclickAgent.onPageEnd("MomentsDetailActivity"); // 保证 onPageEnd 在onPause
		}
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Keeps the soft keyboard closed when the screen opens, even though the reply field is
		 // present.
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		 setContentView(R.layout.root_moments_detail);
		 dialogHelper = new ProgressDialogHelper(this);
		 user =  getIntent().getStringExtra("user");
		 tid = getIntent().getStringExtra("tid");
		 lable = getIntent().getStringExtra("lable");
		 subject = getIntent().getStringExtra("subject");
		 // Author ids may arrive without a domain; appending it here lets later JID comparisons
		 // and roster lookups use one form.
		 user = addServiceName(user);
		 setupRootView();
		 // The dialog stays up until mHandler handles the load result, where every message path
		 // dismisses it.
		 dialogHelper.showLoadingDialog("获取数据中......");
		// Without a topic id nothing can be loaded, so the screen closes; otherwise the first page
		// (index 0) of 10 items is requested.
		if(tid ==null)
			finish();
		else
           startHttpAsPetInfo(tid,page,10);  
		
	}
	
	// Appends "@" plus the XMPP service name only when the value is text and has no "@": "1234"
	// becomes "1234@service", while "1234@x" and empty values are returned unchanged.
	private String addServiceName(String user){
		if(StringHelper.isText(user)&&user.indexOf("@")<=-1){
			user = user+"@"+getXClient().getServiceName();
		}
		return user;
	}
	
	// The menu and share popups are built before the views; InitView creates the adapter that the
	// load result later fills.
	private void setupRootView() {
		InitPopupWindow();
		setupActionBar();
		InitView();
		ShowShareAppDialog();
	}
	
	// The left button closes the screen and the right one toggles the menu popup; both are handled
	// in onClick by their action-bar ids.
	private void setupActionBar() {
		getActivityHelper().setActionBarTitle("宠物吧话题");
		getActivityHelper().setupActionLeftButton("返回", null, this);
		getActivityHelper().setupActionRightButton("菜单", this);
	}
	
	/**
	 * 初始化界面
	 */
	private void InitView(){
		apmid_photo_iv = (ImageView)findViewById(R.id.apmid_photo_iv);
		apmid_photo_iv.setOnClickListener(this);
		Button apmid_phiz_btn = (Button)findViewById(R.id.apmid_phiz_btn);
		apmid_phiz_btn.setOnClickListener(this);
		apmid_rl1 = (RelativeLayout)findViewById(R.id.apmid_rl1);
		apmid_page_btn = (Button)findViewById(R.id.apmid_page_btn);
		apmid_page_btn.setOnClickListener(this);
		apmid_send_btn = (Button)findViewById(R.id.apmid_send_btn);
		apmid_send_btn.setOnClickListener(this);
		apmid_input_et = (EditText)findViewById(R.id.apmid_input_et);
		apmid_input_et.setOnClickListener(this);
		apmid_input_et.addTextChangedListener(this);
		apmid_lv = (XListView)findViewById(R.id.apmid_lv);
		apmid_lv.setXListViewListener(this);
		apmid_lv.setPullLoadEnable(false);//取消滑动到尽头自动刷新功能
		apmid_reply_tv = (TextView)findViewById(R.id.apmid_reply_tv);
		TextView pmidh_first_tv = (TextView)findViewById(R.id.pmidh_first_tv);
		// Label codes "1" to "4" select the tag text and its background drawable; null or any
		// other code hides the tag.
		if(lable == null){
			pmidh_first_tv.setVisibility(View.GONE);
		}else{
			if(lable.equals("1")){
				pmidh_first_tv.setVisibility(View.VISIBLE);
				pmidh_first_tv.setText("求助");
				pmidh_first_tv.setBackgroundResource(R.drawable.btn_label1);
			}else if(lable.equals("2")){
				pmidh_first_tv.setVisibility(View.VISIBLE);
				pmidh_first_tv.setText("萌照");
				pmidh_first_tv.setBackgroundResource(R.drawable.btn_label2);
			}else if(lable.equals("3")){
				pmidh_first_tv.setVisibility(View.VISIBLE);
				pmidh_first_tv.setText("交易");
				pmidh_first_tv.setBackgroundResource(R.drawable.btn_label3);
			}else if(lable.equals("4")){
				pmidh_first_tv.setVisibility(View.VISIBLE);
				pmidh_first_tv.setText("领养");
				pmidh_first_tv.setBackgroundResource(R.drawable.btn_label);
			}else{
				pmidh_first_tv.setVisibility(View.GONE);
			}
		}
		
		TextView pmidh_title_tv = (TextView)findViewById(R.id.pmidh_title_tv);
		pmidh_title_tv.setText(subject);
		TextView pmidh_add_tv = (TextView)findViewById(R.id.pmidh_add_tv);
		// Tourists and the author viewing their own topic get an invisible button that still keeps
		// its space; other users get "chat" if the author is in their roster, else "add friend".
		if (PetApplication.getInstance().isTourist()) { // 游客判断
			pmidh_add_tv.setVisibility(View.INVISIBLE);
		} else if(!(StringUtils2.parseName(user).equals(StringUtils2.parseName(getAccountName())))){
			if(RosterTable.getInstance().hasRoster(StringUtils2.parseName(user))){
				isFriend = true;
				pmidh_add_tv.setText("和楼主聊天");
			}else{
				isFriend = false;
				pmidh_add_tv.setText("加楼主为宠友");
			}
			pmidh_add_tv.setOnClickListener(this);
		}else{
			pmidh_add_tv.setVisibility(View.INVISIBLE);
		}
		// The adapter is told the author and the viewer so it can render rows for each; the screen
		// width is passed for image sizing.
		adapter = new MomentsDetailAdapter(this,user,mScreenWidth);
		adapter.SetAccountName(getAccountName());
		apmid_lv.setAdapter(adapter);
		apmid_lv.setOnItemClickListener(this);
		apmid_lv.setOnItemLongClickListener(this);
		
		apmid_phiz_gv = (GridView)findViewById(R.id.apmid_phiz_gv);
		apmid_phiz_gv.setOnItemClickListener(this);
		// The face grid starts in the state set by the layout and is toggled by the face button.
		apmid_phiz_gv.setAdapter(faceAdapter());
	}
	
	
	// Builds the share popup once; each platform entry dismisses the popup and then hands the
	// activity to UmengManager with its SHARE_MEDIA target. The popup is only shown from menu
	// entry 1.
	private void ShowShareAppDialog(){
		View bottomView = getLayoutInflater().inflate(R.layout.dialog_share, null);
		shareWindow = new PopupWindow(bottomView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		shareWindow.setTouchable(true);
		shareWindow.setOutsideTouchable(true);
		// Setting a background drawable is what lets a PopupWindow close on outside touches and
		// the back key on older Android releases.
		shareWindow.setBackgroundDrawable(new BitmapDrawable());
		LinearLayout layout_weixin = (LinearLayout)bottomView.findViewById(R.id.layout_weixin);
		layout_weixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
				UmengManager.getInstance().Share(MomentsDetailActivity.this, SHARE_MEDIA.WEIXIN);
			}
		});
		LinearLayout layout_weixin_friends = (LinearLayout)bottomView.findViewById(R.id.layout_weixin_friends);
		layout_weixin_friends.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
				UmengManager.getInstance().Share(MomentsDetailActivity.this, SHARE_MEDIA.WEIXIN_CIRCLE);
			}
		});
		LinearLayout layout_qq_space = (LinearLayout)bottomView.findViewById(R.id.layout_qq_space);
		layout_qq_space.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
				UmengManager.getInstance().Share(MomentsDetailActivity.this, SHARE_MEDIA.QZONE);
			}
		});
		LinearLayout layout_weibo = (LinearLayout)bottomView.findViewById(R.id.layout_weibo);
		layout_weibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
			    UmengManager.getInstance().Share(MomentsDetailActivity.this, SHARE_MEDIA.SINA);
			}
		});
		
		LinearLayout layout_qq = (LinearLayout)bottomView.findViewById(R.id.layout_qq);
		layout_qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
				UmengManager.getInstance().Share(MomentsDetailActivity.this, SHARE_MEDIA.QQ);
			}
		});
		LinearLayout layout_tencent_weibo = (LinearLayout)bottomView.findViewById(R.id.layout_tencent_weibo);
		layout_tencent_weibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
				UmengManager.getInstance().Share(MomentsDetailActivity.this, SHARE_MEDIA.TENCENT);
			}
		});
	}
	
	// Menu popup 240 px wide; the order of its two entries must match positions 0 (reply) and 1
	// (share) in onItemClick.
	private void InitPopupWindow() {	
		View popupView = getLayoutInflater().inflate(R.layout.popup_window, null);
		mPopupWindow = new PopupWindow(popupView, 240, LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.zhankaicaidan));
		popupViewListView = (ListView) popupView.findViewById(R.id.popup_window_lv);
		mPopupwindowAdapter = new PopupWindowAdapter(this);
		popupViewListView.setAdapter(mPopupwindowAdapter);
		popupViewListView.setOnItemClickListener(this);
		mPopupwindowAdapter.AddItem("回复");
		mPopupwindowAdapter.AddItem("分享");
		mPopupwindowAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 初始化底部分页选择弹出菜单
	 */
	private void InitBottomPopupWindow() {	
		View bottomView = getLayoutInflater().inflate(R.layout.wheel_view, null);
		bottomWindow = new PopupWindow(bottomView, mScreenWidth, LayoutParams.WRAP_CONTENT, true);
		bottomWindow.setTouchable(true);
		bottomWindow.setOutsideTouchable(true);
		bottomWindow.setBackgroundDrawable(new BitmapDrawable());
		bottomWindow.setOnDismissListener(this);
		wheelview = (WheelView)bottomView.findViewById(R.id.wheelview);
		Button wheel_cancel_btn = (Button) bottomView.findViewById(R.id.wheel_cancel_btn);
		wheel_cancel_btn.setOnClickListener(this);
		Button wheel_ok_btn = (Button) bottomView.findViewById(R.id.wheel_ok_btn);
		wheel_ok_btn.setOnClickListener(this);
		wheelview.setVisibleItems(5);
		wheelview.setCyclic(false);
		wheelview.setLabel("");
		if(pageCount%10==0){
			pageAll=pageCount/10;
		}else{
			pageAll=(pageCount/10)+1;
		}
		if(pageAll>(page+1)){
			apmid_lv.setPullLoadEnable(true);//添加滑动到尽头时自动刷新的功能
		}else{
			apmid_lv.setPullLoadEnable(false);//取消滑动到尽头自动刷新功能
		}
		// Wheel entries are one-based labels "1".."pageAll", while the selected index stays
		// zero-based like page.
		String[] items = new String[pageAll];
		for(int i=0;i<items.length;i++){
			items[i]=(i+1)+"";
		}
		wheelview.setAdapter(new ArrayWheelAdapter<String>(items));
		wheelview.setCurrentItem(page);
	}
	
	// Builds the notification for a reply and sends it through the moments manager to the given
	// JID. It reads the topic from adapter row 0, so it needs a loaded topic. The first topic
	// attachment, if any, is used as the photo.
	private void sendMomentReply(String replyContent,String to){
		AvatarItem mAvatarItem = PetApplication.getXClient().getVCardHttpManager().getAvatarItem(getAccountName());
		MomentsDetailItem entity = adapter.getItem(0);
		MomentsReplyItem item = new MomentsReplyItem();
		item.setFrom(addServiceName(getAccountName()));
		item.setLable(lable);
		item.setMomentUser(user);
		//附带话题的第一张图片
		if(entity.isAttach()&&entity.getPostattach().size()>0)
			item.setPhoto(entity.getPostattach().get(0));
		else
			item.setPhoto("");
		item.setReplyContent(replyContent);
		item.setReplyHead(PetApplication.getInstance().getHttpUserHeadPath());
		item.setReplyName(mAvatarItem.getNickName());
		// Time is taken from TimeManager rather than the device clock and stored as a string.
		item.setReplyTime(""+TimeManager.getInstance().getTime());
		item.setSubject(subject);
		item.setTid(tid);
		item.setTo(to);
		PetApplication.getXClient().getMomentsManager().sendMessage(to, item);
	}
	
	/**
	 * 点击Item
	 */
	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int position,
			long id) {
		// Three views share this listener, told apart by the parent: the menu popup, the reply
		// list and the face grid.
		if(parentView == popupViewListView){
			mPopupWindow.dismiss();
			switch(position){
			case 0:
				//回复楼主
				if (PetApplication.getInstance().isTourist()) {
					showRegisterDialog();
				}else{
					apmid_input_et.requestFocus();
					apmid_reply_tv.setVisibility(View.GONE);
					postreply = "";
					postretext = "";
					// Choosing "reply" clears any quoted floor, so the next send is addressed to
					// the topic author.
					to = user;
				}
				break;
			case 1:
				//分享帖子
				int location[] = new int[2];
				// The share popup is placed so its bottom edge sits on the top of the input bar,
				// by subtracting its height from the bar's screen y.
				apmid_rl1.getLocationOnScreen(location);
				shareWindow.showAtLocation(apmid_rl1, Gravity.NO_GRAVITY, location[0], location[1]
						- shareWindow.getHeight());
				break;
			}
		}else if(parentView == apmid_lv){
			// Position 0 is the list header and 1 is the topic itself; tapping either resets the
			// reply target to the author.
			if(position == 0 || position == 1){
				apmid_reply_tv.setVisibility(View.GONE);
				apmid_reply_tv.setText("");
				postreply = "";
				postretext = "";
				to = user;
			}else{
				// Adapter indexes are one less than list positions because of the header row.
				// Deleted rows (status 3) cannot be quoted.
				MomentsDetailItem entity = adapter.getItem(position-1);
				if(entity != null){
					if(entity.getStatus() != 3){
						apmid_reply_tv.setVisibility(View.VISIBLE);
						apmid_reply_tv.setText("回复"+entity.getNickname()+":"+entity.getPostext());
						// The floor number is counted across pages: on page 1, list position 3
						// gives "回复13楼".
						postreply = "回复"+(page*10+position)+"楼"+entity.getNickname()+":";
						postretext = entity.getPostext();
						apmid_input_et.requestFocus();
						to = entity.getUsername();
					}
				}
			}
		}else if(parentView == apmid_phiz_gv){
			// The face's text code is inserted with an ImageSpan over the whole code, so the field
			// shows the icon while its text keeps the code.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageIds[position%imageIds.length]);
			ImageSpan imageSpan = new ImageSpan(this, bitmap);
			String str = StringHelper.getFaceCode(this,position);
			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(imageSpan, 0, str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			apmid_input_et.append(spannableString);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.actionbar_btn_left:
			finish();
			break;
		case R.id.actionbar_btn_right:
			// The keyboard and face grid are hidden before the menu opens so they do not cover it.
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				ChatHideInput.hideInput(MomentsDetailActivity.this);
				apmid_phiz_gv.setVisibility(View.GONE);
				mPopupWindow.showAsDropDown(v);
			}
			break;
		case R.id.btn_paizhao:
			 photoDialog.dismiss();
			 if(!NetworkHelper.isNetworkAvailable(MomentsDetailActivity.this)){
				 showToast("手机还没有联网哦");
			 }else{
				// The returned path is needed later because the camera result is handled in
				// onActivityResult under request code 1.
				mTakePicturePath = PhotoUtils.takePicture(this);
			 }
			 break;
		case R.id.btn_xiangce:
			 photoDialog.dismiss();
			if(!NetworkHelper.isNetworkAvailable(MomentsDetailActivity.this)){
				 showToast("手机还没有联网哦");
			}else{
				Intent FalleryIntent=new Intent(MomentsDetailActivity.this,ActivityGallery.class);
				// Gallery results come back under request code 1001, handled with 1000 in
				// onActivityResult.
				startActivityForResult(FalleryIntent, 1001);
			}
			break;
		case R.id.btn_delete:
			photoDialog.dismiss();
			// Removing the attachment also restores the placeholder icon.
			photo = null;
			apmid_photo_iv.setImageResource(R.drawable.apmid_photo_btn);
			break;
		case R.id.pmidh_add_tv://加楼主宠友
			if (PetApplication.getInstance().isTourist()) {
				showRegisterDialog();
			}else{
				if(isFriend){//和楼主聊天
					// Notifications are cleared using the numeric value of the author's name part
					// before the chat opens.
					NotificationUitl.clearAllNotification(this, Integer.valueOf(StringUtils2.parseName(user)));
					Intent mIm = new Intent(this, ChatActivity.class);
					mIm.putExtra("user", user);
					startActivity(mIm);
				}else{//验证宠友
					showVerifyDiaolg();
				}
			}
			break;
		case R.id.apmid_photo_iv://照片
			if(!NetworkHelper.isNetworkAvailable(MomentsDetailActivity.this)){
				 showToast("手机还没有联网哦");
			}else{
				ChatHideInput.hideInput(MomentsDetailActivity.this);
				apmid_phiz_gv.setVisibility(View.GONE);
				showPhotoDialog();
			}
			break;
		case R.id.apmid_phiz_btn://表情
			ChatHideInput.hideInput(MomentsDetailActivity.this);
			if(apmid_phiz_gv.getVisibility()==View.VISIBLE){
				apmid_phiz_gv.setVisibility(View.GONE);
			}else{
				apmid_phiz_gv.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.apmid_page_btn://分页
			// The page picker exists only after a load with data has set pageAll. Opening it hides
			// the input bar, and onDismiss shows the bar again.
			if(pageAll!=0){
				if(bottomWindow.isShowing()) {
					bottomWindow.dismiss();
				} else {
					ChatHideInput.hideInput(MomentsDetailActivity.this);
					apmid_rl1.setVisibility(View.GONE);
					apmid_phiz_gv.setVisibility(View.GONE);
					bottomWindow.showAsDropDown(v);
				}
			}
			break;
		case R.id.apmid_send_btn:
			if (PetApplication.getInstance().isTourist()) {
				showRegisterDialog();
			}else{
				if(!NetworkHelper.isNetworkAvailable(MomentsDetailActivity.this)){
					 showToast("手机还没有联网哦");
				}else{
					// isSend stays true from submit until mHandler handles the upload result, so a
					// second tap only shows a notice.
					if(!isSend)
						submit();
					else
						showToast("回复中，请稍后回复");
				}
			}
			break;
		case R.id.apmid_input_et:
			apmid_phiz_gv.setVisibility(View.GONE);
			apmid_input_et.requestFocus();
			break;
		case R.id.wheel_cancel_btn:
			bottomWindow.dismiss();
			break;
		case R.id.wheel_ok_btn:
			bottomWindow.dismiss();
			if(!NetworkHelper.isNetworkAvailable(MomentsDetailActivity.this)){
				 showToast("手机还没有联网哦");
			}else{
				// The wheel's zero-based index becomes the page, and Refresh makes the load
				// replace the list instead of appending.
				page = wheelview.getCurrentItem();
				dialogHelper.showLoadingDialog("获取数据中......");
				Refresh = true;
				startHttpAsPetInfo(tid,page,10);
			}
			break;
		}
	}
	
	// Sends the reply as a background file upload. The URL carries the topic, user, title, floor
	// prefix, IP and file count (0 or 1), and the body carries the content, photo and quoted text.
	// The result arrives in onResultSuccess or onResultFailure.
	private void submit() {
		if (isNull(apmid_input_et)) {
			apmid_input_et.requestFocus();
			apmid_input_et.setError("内容不能少于四个字");
		} else {
			isSend = true;
			dialogHelper.showLoadingDialog("发布中.....");
			ChatHideInput.hideInput(MomentsDetailActivity.this);
			apmid_phiz_gv.setVisibility(View.GONE);
			String title = "回复:"+subject;
			String content = apmid_input_et.getText().toString().trim();
			String userid = PetApplication.getInstance().getUserId_2();
			String ip = PetApplication.getInstance().getIp();
			// Kept for sendMomentReply, which runs only after the server confirms the reply.
			replyContent = content;
			int total_files = 0;
			if(photo!=null){
				total_files = 1;
			}
			String url = HttpConfig.buildReplyMoment(tid, userid, title, postreply, ip, total_files);
			HttpFileAsClient http = new HttpFileAsClient(100, url, this,
					photo, content,postretext);
			http.setHttpFileResultLisener(this);
			PetApplication.getInstance().runInBackground(http);
		}
	}

	// True when the trimmed text has 3 or fewer characters: "abc" is rejected and "abcd" passes,
	// which matches the error shown by submit.
	protected boolean isNull(EditText editText) {
		String text = editText.getText().toString().trim();
		if (text == null || text.length() <= 3) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 弹出验证框
	 */
	private void showVerifyDiaolg(){
		if(!NetworkHelper.isNetworkAvailable(MomentsDetailActivity.this)){
			showToast("手机还没有联网哦");
			return;
		}
		final AlertDialog dialog;
		dialog = new AlertDialog.Builder(this).create();
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_verify, null);
		dialog.setView(view, 0, 0, 0, 0);
		final EditText et_content = (EditText)view.findViewById(R.id.et_content);
		Button btn_ok = (Button)view.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = et_content.getText().toString();
				// An empty note keeps the dialog open with a hint; the request is sent only with
				// text.
				if(!StringHelper.isText(content)){
					showToast("请输入验证信息");
				}else{
					showToast("宠友申请已发出");
					getXClient().getPresenceManager().sendSubscribe(user, content);
					XClient _client = PetApplication.getXClient();
					String account = _client.getAccount().getUsername();					
					NoticeTable table = NoticeTable.getInstance();
					org.jivesoftware.smack.packet.Message _msg = new org.jivesoftware.smack.packet.Message();
					_msg.setTo(user);
					_msg.setFrom(_client.getJID());
					_msg.setBody("宠友申请已发出,等待验证:"+content);
					_msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
					table.saveMessage(account,user, _msg, 1);
					dialog.dismiss();
				}
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	 // Requests count items of the topic starting at page index start. It signs in with the
	 // account's name part and an MD5 of its password, and reports to this activity's JSON
	 // callbacks.
	 private void startHttpAsPetInfo(String topic_id,int start,int count) {
		MomentDetailEntityProrocol momentDetailEntityProrocol = new MomentDetailEntityProrocol(100);
		Account _account = PetApplication.getXClient().getAccount();
	    String userName = StringUtils2.parseName(_account.getUsername());
	    String pwd = _account.getPassword();
		String _url = HttpConfig.getMomentsDetail(userName,Md5.encode(pwd),topic_id,start,count);
		momentDetailEntityProrocol.setUrl(_url);
		JSONAsClient client =new JSONAsClient(momentDetailEntityProrocol,MomentsDetailActivity.this);
		client.setRquestMethod((byte) 1);
		client.setResultListener(this);
		PetApplication.getInstance().runInBackground(client);
	 } 


	 // Created during activity construction on the main thread, so messages posted here from the
	 // network callbacks are handled on the UI thread.
	 Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUCC:
				stopRefresh(apmid_lv);
				MomentsDetailEntity momentsDetailEntity = (MomentsDetailEntity)msg.obj;
				// A success with no parsed entity is treated like a failure and the screen closes.
				if(momentsDetailEntity==null){
					showToast("发生错误请重新尝试或联系管理员");
					finish();
				}else{
					if (momentsDetailEntity.getTcount()>0) {
						if(Refresh){//刷新
							// When a later page replaces the list, the topic row already at
							// adapter index 0 is put back in front so the topic stays at the top.
							if(page!=0&&adapter.getItem(0)!=null){//如果不是1页则列表添加楼主的信息
								momentsDetailEntity.getTdetail().add(0, adapter.getItem(0));
							}
							detailItems.clear();
							adapter.clean();
						}
						// The new total drives the page count and load-more switch rebuilt in
						// InitBottomPopupWindow.
						pageCount = momentsDetailEntity.getTcount();
						InitBottomPopupWindow();
						// After a send, the adapter always gets false as its last argument;
						// otherwise it gets the current Refresh value.
						if(isSend){
							adapter.AddMoments(momentsDetailEntity.getTdetail(), page,false);
						}else{
							adapter.AddMoments(momentsDetailEntity.getTdetail(), page,Refresh);
						}
						adapter.notifyDataSetChanged();
						// Kept in the same order as the items handed to the adapter, so the delete
						// path can use deletePosition-1 as its index.
						detailItems.addAll(momentsDetailEntity.getTdetail());
					} else{
						showToast("查无数据");
					}
					dialogHelper.dismissLoadingDialog();
				 // Clears the send guard; after a reply, the reload triggered by SEND_MOMENT_SUCC
				 // ends here.
				 isSend = false;
				}
				break;
			// Any failed JSON request, topic load or delete, closes the screen.
			case FAIL:
				stopRefresh(apmid_lv);
				dialogHelper.dismissLoadingDialog();
				isSend = false;
				showToast("发生错误请重新尝试或联系管理员");
				finish();
				break;
			case SEND_MOMENT_SUCC:
				photo = null;
				apmid_input_et.setText("");
				apmid_reply_tv.setVisibility(View.GONE);
				apmid_photo_iv.setImageResource(R.drawable.apmid_photo_btn);
				// The recipient is the author when no floor was quoted, otherwise the quoted
				// floor's user; nobody is notified of their own reply.
				if (to.equals("")||to.equals(user)) {
					if(!StringUtils2.parseName(user).equals(StringUtils2.parseName(getAccountName())))
						sendMomentReply(replyContent,addServiceName(StringUtils2.parseName(user)));
				} else {
					if(!(StringUtils2.parseName(to).equals(StringUtils2.parseName(getAccountName()))))
					   sendMomentReply(replyContent,addServiceName(StringUtils2.parseName(to)));
				}
				// Reloads the page that will show the new reply. On page 0 with exactly one full
				// page (pageCount 10, pageAll 1), the reply becomes item 11, so page 1 is fetched
				// and appended. In every other page-0 case, page 0 is reloaded and replaced.
				if(page==0){
					if(pageAll==1&&pageCount==10){
						page+=1;
						Refresh = false;
					}else{
						Refresh = true;
					}
					startHttpAsPetInfo(tid, page, 10);
				}else{
					// On the last page, a full page (for example pageCount 30, page 2) means the
					// reply opens page 3, which is appended. A partial last page is reloaded in
					// place.
					if(pageAll==(page+1)){
						if(pageCount%10==0){
							page+=1;
							Refresh = false;
						}else{
							Refresh = true;
						}
						startHttpAsPetInfo(tid, page, 10);
					}else{
						// Not on the last page, so nothing is reloaded. The count and page wheel
						// are updated locally, and the send guard is cleared here because no load
						// result will clear it.
						pageCount+=1;
						InitBottomPopupWindow();
						isSend = false;
					}
				}
				break;
			case SEND_MOMENT_FAIL:
				isSend = false;
				dialogHelper.dismissLoadingDialog();
				showToast("回复失败");
				break;
			case SEND_MOMENT_FAIL1:
				isSend = false;
				dialogHelper.dismissLoadingDialog();
				showToast((String)msg.obj);
				break;
			case DELETE_SUCC:
				// Only a trimmed "ok" counts as success; any other answer, or null, is shown as
				// is.
				if(msg.obj == null || !msg.obj.toString().trim().equals("ok")){
					showToast(""+msg.obj);
				}else{
					photo = null;
					apmid_input_et.setText("");
					apmid_reply_tv.setVisibility(View.GONE);
					apmid_photo_iv.setImageResource(R.drawable.apmid_photo_btn);
					showToast("删除成功");
					// The row was already marked deleted in detailItems when the dialog was
					// confirmed; the list is rebuilt from it with the adapter's own page state. It
					// then scrolls near the deleted row.
					adapter.clean();
					adapter.AddMoments(detailItems, adapter.getPage(), adapter.IsSelectPage());
					adapter.notifyDataSetChanged();
					apmid_lv.setSelection(deletePosition-1);
				}
				break;
			}
			// Every message path ends here, so the loading dialog is closed whatever the outcome.
			dialogHelper.dismissLoadingDialog();
		}
	};
	
	// Ends both the pull-down and load-more states and stamps the header with the TimeManager time
	// formatted by DateTimeFormatter.
	private void stopRefresh(XListView lv){
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(DateTimeFormatter
				.msgHistoryTime(
						""+new Date(TimeManager.getInstance().getTime())
				.getTime()));
	}

	// Kept as a field because the camera, gallery and delete buttons are handled in onClick, and
	// each dismisses it there.
	private AlertDialog photoDialog;

	private void showPhotoDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_animal_icon, null);
		photoDialog = new AlertDialog.Builder(this).create();
		photoDialog.setView(view, 0, 0, 0, 0);
		// Outside touches do not close it; the dialog is left through one of its buttons or back.
		photoDialog.setCanceledOnTouchOutside(false);
		photoDialog.show();
		TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
		tv_text.setText("选择图片");
		Button btn_paizhao = (Button) view.findViewById(R.id.btn_paizhao);
		Button btn_xiangce = (Button) view.findViewById(R.id.btn_xiangce);
		Button btn_delete = (Button) view.findViewById(R.id.btn_delete);
		btn_paizhao.setOnClickListener(this);
		btn_xiangce.setOnClickListener(this);
		if(photo == null){
			btn_delete.setVisibility(View.GONE);
		}else{
			btn_delete.setVisibility(View.VISIBLE);
		}
		btn_delete.setOnClickListener(this);
		photoDialog.getWindow().setGravity(Gravity.CENTER);
	}

	// Umeng's SSO handler must see share-login results first; after that the request code selects
	// camera (1) or gallery (1000/1001).
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		//分享授权回调
    	UMSsoHandler ssoHandler =  UmengManager.getInstance().getShareSocialService(this).getConfig()
                .getSsoHandler(requestCode);
		if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
		switch (requestCode) {
		case 1:// 调用照相机返回图片文件
			if (resultCode == Activity.RESULT_OK) {
				// Without the stored camera path there is no file to read; the early return also
				// skips the super call.
				if (mTakePicturePath != null && !mTakePicturePath.equals("")) {
					sendData(mTakePicturePath, 0);
				} else {
					showToast("未获取到图片，请选择其他方式获取");
					return;
				}
			}
			break;
		case 1000:
		case 1001:
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) {
					// The picked image is re-saved to the SD card by sendData, so the SD card must
					// be present before reading.
					if (!FileUtils.isSdcardExist()) {
						ToastHelper.showTextToast(this, "SD卡不可用,请检查");
						return;
					}
					Uri uri = data.getData();
					if (uri != null) {
						// The file path and EXIF orientation are read from MediaStore. An
						// orientation of "90" rotates the bitmap by 90 degrees, while a null or
						// empty value means no rotation.
						String[] proj = { MediaStore.Images.Media.DATA,
								MediaStore.Images.ImageColumns.ORIENTATION };
						Cursor cursor = managedQuery(uri, proj, null, null,
								null);
						if (cursor != null) {
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							int orientation_index = cursor
									.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
							if (cursor.getCount() > 0 && cursor.moveToFirst()) {
								String path = cursor.getString(column_index);
	   							  String orientation =
	   							  cursor.getString(orientation_index);
	   							 int angle = 0; if (orientation != null &&
	   							 !"".equals(orientation)) { angle =
	   							 Integer.parseInt(orientation); }
	   							 sendData(path, angle);
							}
						} else {
							// Without a cursor the URI is treated as a file URI and its path is
							// used directly.
							String path = uri.getPath();
							sendData(path, 0);
						}
					}
				}
			} else {
				return;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 选取图片后的回调函数
	 */
	private void sendData(String path, int angle) {
		if (apmid_photo_iv == null) {
			showToast("未找到图片");
			return;
		}
		try {
			Bitmap bm = PhotoUtils.createBitmap(path, 1);
			String s = PhotoUtils.savePhotoToSDCard(bm);
			if (angle != 0) {
				Matrix m = new Matrix();
				m.setRotate(angle);
				// Rotating with the matrix swaps width and height for 90 and 270 degrees, so a
				// 400x300 image becomes 300x400.
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),bm.getHeight(), m, true);
			}

			FileOutputStream fos = new FileOutputStream(new File(s));
			try {
				bm.compress(CompressFormat.JPEG, 75, fos);
			} finally {
				fos.close();
			}
			photo = new File(s);
			apmid_photo_iv.setImageBitmap(bm);
		} catch (Exception e) {
			showToast("未找到图片");
			return;
		}

	}
	
	//表情适配器
	private SimpleAdapter faceAdapter(){
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        for (int i = 0;i<imageIds.length; i++)
        {
			try {
				if (i < 10)
				{
				    Field field = R.drawable.class.getDeclaredField("face_00" + i); 
				    int resourceId = Integer.parseInt(field.get(null).toString());
				    imageIds[i] = resourceId; 
				}
				else if(i<100)
				{
				    Field field = R.drawable.class.getDeclaredField("face_0" + i); 
				    int resourceId = Integer.parseInt(field.get(null).toString());
				    imageIds[i] = resourceId; 
				}
				else
				{
				    Field field = R.drawable.class.getDeclaredField("face_" + i); 
				    int resourceId = Integer.parseInt(field.get(null).toString());
				    imageIds[i] = resourceId; 
				}
			}catch (NumberFormatException e){
				e.printStackTrace();
			} catch (SecurityException e){
				e.printStackTrace();
			} catch (IllegalArgumentException e){
				e.printStackTrace();
			} catch (NoSuchFieldException e){
				e.printStackTrace();
			} catch (IllegalAccessException e){
				e.printStackTrace();
			}
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", imageIds[i]);
			listItems.add(listItem);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
        R.layout.add_moment_face_gridview_item, new String[]
        { "image" }, new int[]
        { R.id.add_moment_face_gridview_image });
        return simpleAdapter;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	// An empty field shows the page button in the send button's place; any text swaps them.
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String input = apmid_input_et.getText().toString();
		if(input.length()==0){
			apmid_page_btn.setVisibility(View.VISIBLE);
			apmid_send_btn.setVisibility(View.GONE);
		}else{
			apmid_page_btn.setVisibility(View.GONE);
			apmid_send_btn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	// Handles only State.SUCC and tells the two request types apart by packet class: the detail
	// protocol for loads, and UserNameProtocol for deletes. Views are never touched here; results
	// go to mHandler.
	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		if (state == State.SUCC) {
			if (jsonPacket != null&& MomentDetailEntityProrocol.class.isInstance(jsonPacket)) {//获取话题详情
				MomentDetailEntityProrocol _MomentDetailItemProrocol = (MomentDetailEntityProrocol) jsonPacket;
				MomentsDetailEntity momentEntity = _MomentDetailItemProrocol.getMomentsDetail();
				android.os.Message msg = mHandler.obtainMessage();
				msg.obj = momentEntity;
				msg.what = SUCC;
				mHandler.sendMessage(msg);
			}else if(jsonPacket != null && UserNameProtocol.class.isInstance(jsonPacket)){//删除话题
				UserNameProtocol _uNameProtocol = (UserNameProtocol) jsonPacket;
				String request = _uNameProtocol.getUserName();
				android.os.Message msg = mHandler.obtainMessage();
			    msg.obj = request;
			    msg.what = DELETE_SUCC;
			    mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onResultFail(State state, Exception ex) {
		mHandler.sendEmptyMessage(FAIL);
	}
	
	// Reads the server answer from the first string. A trimmed "ok" is success, other text is
	// shown as the error, and a null list or entry gives the generic failure.
	@Override
	public void onResultSuccess(int mHttpId, List<String> result) {
		if(result!=null){
			String success = result.get(0);
			if(success!=null){
				if(success.trim().equals("ok"))
					mHandler.sendEmptyMessage(SEND_MOMENT_SUCC);
				else{
					android.os.Message msg = mHandler.obtainMessage(SEND_MOMENT_FAIL1);
					msg.obj = success.trim();
					mHandler.sendMessage(msg);
				}
			}else{
				mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
			}
		}else
		{
			mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
		}
	}
	
	@Override
	public void onResultFailure(int mHttpId) {
		mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
	}
	
	// The local user here is the viewer's own name part, which hides the author field of the same
	// name. Positions above 1 skip the header and the topic. Viewers may delete their own
	// non-deleted replies with an empty userId, and the topic author may delete anyone's, passing
	// that reply's userid.
	@Override
	public boolean onItemLongClick(AdapterView<?> parentView, View view,
			int position, long id) {
		Account _account = PetApplication.getXClient().getAccount();//获取个人信息
	    String user = _account.getUsername();
	    user = StringUtils2.parseName(user);
	    String pwd = _account.getPassword();
		MomentsDetailItem entity = adapter.getItem(position-1);
		if(entity!=null&&position>1){
			if(user.equals(entity.getUsername())&&entity.getStatus()!=3){// 删除自己的话题或回复
				deletePosition = position;
				ShowDeleteDialog(position-1,user,pwd,entity.getTid(),entity.getPid(),"");
			}else if(user.equals(StringUtils2.parseName(this.user))&&entity.getStatus()!=3){//删除别人的回复
				deletePosition = position;
				ShowDeleteDialog(position-1,user,pwd,entity.getTid(),entity.getPid(),entity.getUserid());
			}
		}
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	/** 删除动态 */
	private void ShowDeleteDialog(final int position,final String user,final String pwd,final int tid,final int pid,final String userId) {
		BaseDialog Dialog = BaseDialog.getDialog(this, "提示", null, "删除",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
						if(!NetworkHelper.isNetworkAvailable(MomentsDetailActivity.this)){
							showToast("手机还没有联网哦");
						}else{
							//删除动态
							MomentsDetailItem item = detailItems.get(deletePosition-1);
							item.setPostext("此评论已删除");
							item.setPostattach(new ArrayList<String>());
							item.setPreply("");
							item.setPretext("");
							item.setStatus(3);
							detailItems.set(deletePosition-1, item);
							UserNameProtocol userName = new UserNameProtocol(10);
							String _url = HttpConfig.deleteMomentItem(user,Md5.encode(pwd),tid,pid,userId);
							userName.setUrl(_url);
							JSONAsClient client = new JSONAsClient(userName,MomentsDetailActivity.this);
							client.setRquestMethod((byte) 1);
							client.setResultListener(MomentsDetailActivity.this);
							PetApplication.getInstance().runInBackground(client);
						}
					}
				}, "回复", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						//回复楼层
						MomentsDetailItem entity = adapter.getItem(position);
						if(entity.getStatus()!=3){
							apmid_reply_tv.setVisibility(View.VISIBLE);
							apmid_reply_tv.setText("回复"+entity.getNickname()+":"+entity.getPostext());
							// Adding 1 turns the adapter index back into a list position, so the
							// floor number matches onItemClick: on page 0, list position 4 gives
							// index 3 and then floor 4.
							postreply = "回复"+(int)(page*10+position+1)+"楼"+entity.getNickname()+":";
							postretext = entity.getPostext();
							apmid_input_et.requestFocus();
							to = entity.getUsername();
						}
					}
				}, "取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		Dialog.show();
	}

	@Override
	public void onDismiss() {
		// Shows the input bar again when the page picker closes, undoing the hide done when it
		// opened.
		if(apmid_rl1!=null)
			apmid_rl1.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRefresh() {
		// After a 2 s delay, reloads the first page and replaces the list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 0;
				Refresh = true;
				startHttpAsPetInfo(tid, page, 10);
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After a 2 s delay, fetches the next page and appends it; InitBottomPopupWindow
				// turns load-more off once the last page is reached.
				page = page+1;
				Refresh = false;
				startHttpAsPetInfo(tid, page, 10);
			}
		}, 2000);
	}
	
}
