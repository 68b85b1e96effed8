/*
 * Shows an incoming contact subscription request and lets the user accept or refuse it. onCreate
 * reads the requester from the "user" extra and optional request text from "_authText". It then
 * shows the cached avatar, or queues a vCard fetch whose arrival reaches onVCardChanged. Accepting
 * answers with subscribed and subscribe presences, while refusing sends unsubscribed, deletes the
 * stored notice and toasts the send result, and both close the screen.
 */
package com.pet.client.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.data.NoticeTable;
import com.pet.client.util.StringHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.presence.PresenceManager;
import com.quarafen.core.util.StringUtils2;
import com.quarafen.core.vcard.VCardHttpManager;
import com.quarafen.core.vcard.VCardListener;

import org.jivesoftware.smack.packet.Presence;

/**
 * 好友订阅页面
 */
public final class SubscribeActivity extends BaseActivity implements View.OnClickListener,VCardListener {
    /**
     * Requester's full address from the "user" extra. Presence packets and the vCard queue use it
     * as is, while the avatar cache lookup and the body text use its StringUtils2.parseName form.
     */
    String user;
    
    private String mAuthText;
    VCardHttpManager mVCardManager;
    PresenceManager mPresenceManager;
    XClient xClient;
    ImageLoader mImageLoader;
    
    ImageView imageView;
    TextView tv_body,tv_auth;
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Tourist sessions report under a separate analytics page name, and onPause picks the name
    	// by the same check so start and end pair up.
    	if(PetApplication.getInstance().isTourist())
    		MobclickAgent.onPageStart("TouristSubscribeActivity");
    	else
    		MobclickAgent.onPageStart("SubscribeActivity");
    	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if(PetApplication.getInstance().isTourist())
    		MobclickAgent.onPageEnd("TouristSubscribeActivity");
    	else
    		MobclickAgent.onPageEnd("SubscribeActivity");
    	MobclickAgent.onPause(this);
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	xClient = PetApplication.getXClient();
    	mPresenceManager = xClient.getPresenceManager();
    	mImageLoader = PetApplication.getInstance().getImageLoader();
		super.onCreate(savedInstanceState);
		user = getIntent().getStringExtra("user");
		setContentView(R.layout.root_subscribe);
		mVCardManager = getXClient().getVCardHttpManager();
		// The listener is added before the queue request below, so a vCard fetched because of it
		// can reach onVCardChanged, and onDestroy removes it.
		mVCardManager.addVCardListener(this);
		
		tv_body = (TextView)findViewById(R.id.tv_body);
		tv_auth = (TextView)findViewById(R.id.tv_auth);
		imageView =  (ImageView)findViewById(R.id.icon_contact);
		
		mAuthText = getIntent().getStringExtra("_authText");
		// The auth line keeps its layout visibility unless StringHelper.isText accepts the extra.
		if(StringHelper.isText(mAuthText)){
			tv_auth.setText(getString(R.string.subscribe_auth_text,mAuthText));
			tv_auth.setVisibility(View.VISIBLE);
		}
	
		String unName = StringUtils2.parseName(user);
		tv_body.setText(getString(R.string.subscribe_body, unName));
		
		// A cached avatar is shown at once; otherwise the full address is queued and the image
		// arrives later through onVCardChanged.
		if(mVCardManager.getAvatarItem(unName)==null){
			mVCardManager.addToQueue(user);
		}else{
			AvatarItem avator = mVCardManager.getAvatarItem(unName);
			String _imguri = UrlFormatUtil.formatUrlFile(avator.getAvatorFile());
			mImageLoader.displayImage(_imguri, imageView, PetApplication.getInstance().getOptions());
		}
		
	}

	@Override
	public void onVCardChanged(String jid, String hash) {
		// Uses the jid the manager reports as the cache key and draws into the same image view
		// that onCreate fills.
		if(mVCardManager.getAvatarItem(jid)!=null)
		{
			AvatarItem avator = mVCardManager.getAvatarItem(jid);
			String _imguri = UrlFormatUtil.formatUrlFile(avator.getAvatorFile());
			mImageLoader.displayImage(_imguri, imageView, PetApplication.getInstance().getOptions());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mVCardManager !=null){
			mVCardManager.removeVCardListener(this);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Agree finishes inside onAgree, while reject finishes here after its packet is sent and
		// its notice deleted.
		switch (v.getId()) {
		case R.id.btn_agree:
			onAgree();
			break;
		case R.id.btn_rejected:	
			onRejected();
			finish();
			break;
		default:
			break;
		}
	}

	
	/**
	 * 同意订阅
	 * */
	void onAgree(){
		// Approving their request first and then asking for theirs gives a presence subscription
		// in both directions.
		mPresenceManager.sendSubscribed(user);
		mPresenceManager.sendSubscribe(user);
		finish();
	}
	

	/**
	 * 拒绝订阅
	 * */
	void onRejected() { 
		// A rejection is sent as a hand-built unsubscribed presence (RFC 6121 3.2) from this
		// connection's own user. The send result picks the toast text.
		Presence send = new Presence(Presence.Type.unsubscribed);
		send.setTo(user);
		send.setFrom(xClient.getXMPPConnection().getUser());
		boolean issend = xClient.sendPacket(send);
		// The refused request's notice goes, so a new request from the same person asks again.
		NoticeTable.getInstance().deleteNoticeItem(xClient.getAccount().getUsername(), user);
		sendText(issend);
	}
	
	void sendText(boolean issend){
		// Toasts "sent" on success and "send failed" otherwise.
		if(issend){
			showToast("已发出");
		}else{
			showToast("发送失败");
		}
	}
}
