/*
 * Shows the profile tab: the signed-in user's avatar, nickname and account, plus rows that open
 * profile screens, settings, feedback, an update check and a share popup, with guests sent to a
 * login prompt for the personal rows. onCreate and the vCard callbacks post SET_UP_DATA to
 * mHandler, which refills the profile from the vCard manager's cached avatar item on the handler's
 * thread. Update results from the Umeng update agent land in onUpdateReturned, which stores status
 * and response; checkUpdata later branches on that stored pair, and isOnClick marks a user-started
 * check so only that result opens the dialog. Developer feedback replies flow through the
 * SyncListener and the reply-change manager, and onReply keeps a running badge count. When the
 * vCard manager is missing or view setup throws, restartApp clears the cache and relaunches the
 * welcome screen.
 */
package com.pet.client.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.analysis.util.DeviceHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetActivityManager;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.data.OnTableListener;
import com.pet.client.ui.BaseDialog;
import com.pet.client.ui.LoginActivity;
import com.pet.client.ui.MyFriendsActivity;
import com.pet.client.ui.MyInfoActivity;
import com.pet.client.ui.MyMomentActivity;
import com.pet.client.ui.MyPetListActivity;
import com.pet.client.ui.MyPhotoActivity;
import com.pet.client.ui.SettingActivity;
import com.pet.client.umeng.UmengFeebackAgentReplyListener;
import com.pet.client.umeng.UmengFeedbackAgentManager;
import com.pet.client.umeng.UmengManager;
import com.pet.client.util.FileUtils;
import com.pet.client.util.SPHelper;
import com.pet.client.util.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.vcard.VCardCallBack;
import com.quarafen.core.vcard.VCardHttpManager;
import com.quarafen.core.vcard.VCardListener;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class BlogFragment extends BaseFragment implements View.OnClickListener, VCardListener,UmengUpdateListener,VCardCallBack,OnTableListener,UmengFeebackAgentReplyListener {

    /**
     * Layout inflated in onCreateView and read back through getView() in onActivityCreated; every
     * findViewById in setupView runs against it.
     */
    View root;
    ImageView vlog_bg_iv, blog_head_iv;
    TextView blog_name_tv, blog_id_tv,tvHelpMsgNumber, blog_version_tv, blog_friends_msg_number;
    /**
     * Username of the signed-in account, set in onActivityCreated; it is both the vCard lookup key
     * and the fallback display name.
     */
    private String account;
    XClient xClient;
    /**
     * Feedback sync callback: the number of developer replies received is forwarded to the
     * reply-change manager, with which this fragment registers itself in initFeedbackAgent. A null
     * list is ignored.
     */
    SyncListener listener = new SyncListener(){
        @Override
        public void onReceiveDevReply(List<Reply> replies) {
            if(replies!=null){
                UmengFeedbackAgentManager.getInstance().notifyReplyChangeListener(replies.size());
            }
        }

        @Override
        public void onSendUserReply(List<Reply> replies) {

        }
    };

    VCardHttpManager mVCardManager;
    public static BlogFragment newInstance() {
        BlogFragment fragment = new BlogFragment();
        return fragment;
    }

    /**
     * Recovery path used when the vCard manager is absent or setup fails: it clears internal
     * cache, starts the welcome activity by explicit component name, reports process end to
     * analytics, drops every tracked activity and finishes the host. An exception at any step is
     * only printed, and the remaining steps are skipped.
     */
    private void restartApp() {
        String activityAbsoluteName = "com.pet.client.ui.WelcomeActivity";
        ComponentName componetName = new ComponentName("com.x.clinet",activityAbsoluteName);
        try {
            FileUtils.cleanInternalCache(getActivity());
            Intent intent = new Intent();
            intent.setComponent(componetName);
            startActivity(intent);
            MobclickAgent.onKillProcess(getActivity());
            PetActivityManager.getInstance().RemoveAll();
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set when a check was started from the version row, so the next status-0 result shows the
     * update dialog.
     */
    private boolean isOnClick = false;
    /**
     * Last response and status from onUpdateReturned; setupView and checkUpdata branch on them.
     * updateStatus starts at 0 with updateInfo null, which checkUpdata treats as no result yet.
     */
    UpdateResponse updateInfo;
    int updateStatus;

    /**
     * Hard-coded label shown whenever a check reports status 1.
     */
    private String newVersion = "已是最新版本(1.1.7.043)";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the library's own update popup so that onUpdateReturned decides whether to
        // show the dialog.
        UmengUpdateAgent.setUpdateAutoPopup(false);

        xClient = PetApplication.getXClient();
        mVCardManager = xClient.getVCardHttpManager();
        // Without a vCard manager the profile cannot be loaded, so the app is restarted instead.
        if(mVCardManager == null) {
            restartApp();
        } else {
            // Queued rather than called directly, so setupData runs only after onCreate has
            // returned.
            mHandler.sendEmptyMessage(SET_UP_DATA);
            UmengUpdateAgent.setUpdateListener(this);
            // Guests get no vCard listener, which matches onDestroy removing it only for
            // non-guests.
            if(!PetApplication.getInstance().isTourist()) {
                mVCardManager.addVCardListener(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initFeedbackAgent so the manager stops calling back into
        // this fragment.
        UmengFeedbackAgentManager.getInstance().removeReplyChangeListener(this);
        if(!PetApplication.getInstance().isTourist()) {
            if(mVCardManager!=null){
                mVCardManager.removeVCardListener(this);
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
			// Views, account and image loader must all be set here before setupData reads them.
			root = getView();
			mImageLoader = PetApplication.getInstance().getImageLoader();
			account = xClient.getAccount().getUsername();
			setupView();
			setupData();
			// Starts an update check whose result arrives at onUpdateReturned; isOnClick is false
			// here, so a found update only changes the version label.
			UmengUpdateAgent.update(getActivity());
		} catch (Exception e) {
			restartApp();
			return;
		}
        initFeedbackAgent();
    }

    private FeedbackAgent agent;
    /**
     * Registers for reply counts, adds the device id to the feedback user profile under the plain
     * contact key, sets the welcome text, turns on feedback push and syncs the default
     * conversation so new developer replies reach listener.
     */
    private void initFeedbackAgent(){
        UmengFeedbackAgentManager.getInstance().addReplyChangeListener(this);
        //设置设备Id到反馈的用户资料中
        //默认的用户资料
        agent = new FeedbackAgent(getActivity());
        UserInfo info = agent.getUserInfo();
        // A fresh UserInfo is used when the agent has none stored.
        if(info==null){
            info = new UserInfo();
        }
        Map<String,String> contact = info.getContact();
        String deviceId = DeviceHelper.getInstance(getActivity()).getDeviceID();
        contact.put("plain", deviceId);
        info.setContact(contact);
        agent.setUserInfo(info);
        agent.updateUserInfo();

        //反馈页面欢迎语
        agent.setWelcomeInfo("亲爱的用户，您好。欢迎来到意见反馈中心。如果您对我们的客户端有任何优化建议或意见，请在下方留言。");
        agent.openFeedbackPush();
        agent.getDefaultConversation().sync(listener);
    }

    private void setupData() {
        // Guests see a fixed label; otherwise the cached avatar item supplies avatar and nickname,
        // and account fills the id line.
        if (PetApplication.getInstance().isTourist()) {
            blog_name_tv.setText("游客");
        } else {
        	if(mVCardManager==null){
        		restartApp();
        	} else {
              AvatarItem mAvatarItem = mVCardManager.getAvatarItem(account);
              if (mAvatarItem != null) {
                  File avatarFile = new File(mAvatarItem.getAvatorFile());
                  // Only an existing local file is shown; its file URI is also saved under
                  // LOGIN_ICON in shared preferences.
                  if (avatarFile.exists()) {
                      String imageUri = UrlFormatUtil.formatUrlFile(mAvatarItem.getAvatorFile());
                      SPHelper.saveString(getActivity(), "LOGIN_ICON", imageUri);
                      mImageLoader.displayImage(imageUri, blog_head_iv,PetApplication.getInstance().getOptions());
                  }
                  // A null or empty nickname falls back to the account name, as does a missing
                  // avatar item.
                  if (mAvatarItem.getNickName() == null || mAvatarItem.getNickName().equals("")) {
                      blog_name_tv.setText(account);
                  } else {
                      blog_name_tv.setText(mAvatarItem.getNickName());
                  }
              } else {
                  blog_name_tv.setText(account);
              }
              blog_id_tv.setText(account);
          }
        }
    }

    /**
     * Looks up each row, makes this fragment its click listener and keeps the text views that
     * later callbacks update; the help badge starts hidden.
     */
    private void setupView() {
        RelativeLayout blog_info_rl = (RelativeLayout) root.findViewById(R.id.blog_info_rl);
        blog_info_rl.setOnClickListener(this);
        vlog_bg_iv = (ImageView) root.findViewById(R.id.vlog_bg_iv);
        blog_head_iv = (ImageView) root.findViewById(R.id.blog_head_iv);
        blog_name_tv = (TextView) root.findViewById(R.id.blog_name_tv);
        blog_id_tv = (TextView) root.findViewById(R.id.blog_id_tv);
        RelativeLayout blog_friends_rl = (RelativeLayout) root.findViewById(R.id.blog_friends_rl);
        blog_friends_rl.setOnClickListener(this);
        blog_friends_msg_number = (TextView) root.findViewById(R.id.blog_friends_msg_number);
        RelativeLayout blog_pet_rl = (RelativeLayout) root.findViewById(R.id.blog_pet_rl);
        blog_pet_rl.setOnClickListener(this);
        RelativeLayout blog_photo_rl = (RelativeLayout) root.findViewById(R.id.blog_photo_rl);
        blog_photo_rl.setOnClickListener(this);
        RelativeLayout blog_moment_rl = (RelativeLayout) root.findViewById(R.id.blog_moment_rl);
        blog_moment_rl.setOnClickListener(this);
        RelativeLayout blog_setting_rl = (RelativeLayout) root.findViewById(R.id.blog_setting_rl);
        blog_setting_rl.setOnClickListener(this);

        RelativeLayout blog_help_rl = (RelativeLayout) root.findViewById(R.id.blog_help_rl);
        blog_help_rl.setOnClickListener(this);
        tvHelpMsgNumber = (TextView) root.findViewById(R.id.blog_help_msg_number);
        tvHelpMsgNumber.setVisibility(View.GONE);
        RelativeLayout blog_version_rl = (RelativeLayout) root.findViewById(R.id.blog_version_rl);
        blog_version_rl.setOnClickListener(this);
        blog_version_tv = (TextView) root.findViewById(R.id.blog_version_tv);
        // Restores the new-version label from a stored status-0 result when the view is built
        // again.
        if (updateStatus == 0 && updateInfo != null) {
            blog_version_tv.setText("有更新：" + updateInfo.version);
        }
        RelativeLayout blog_share_rl = (RelativeLayout) root.findViewById(R.id.blog_share_rl);
        blog_share_rl.setOnClickListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager itself adds the returned view to
        // container.
        View view = inflater.inflate(R.layout.root_ft_blog, container, false);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Info, friends, pets, photos and moments need a signed-in user, so guests get the login
        // prompt; settings, help, version and share work for everyone.
        switch (v.getId()) {
            case R.id.blog_info_rl:
                if(PetApplication.getInstance().isTourist()) {
                    showRegisterDialog();
                } else {
                    myInfo();
                }
                break;
            case R.id.blog_friends_rl:
                if(PetApplication.getInstance().isTourist()) {
                    showRegisterDialog();
                } else {
                    myFriends();
                }

                break;
            case R.id.blog_pet_rl:
                if(PetApplication.getInstance().isTourist()) {
                    showRegisterDialog();
                } else {
                    myPetList();
                }
                break;
            case R.id.blog_photo_rl:
                if(PetApplication.getInstance().isTourist()) {
                    showRegisterDialog();
                } else {
                    myPhoto();
                }

                break;
            case R.id.blog_moment_rl:
                if(PetApplication.getInstance().isTourist()) {
                    showRegisterDialog();
                } else {
                    myMoment();
                }

                break;
            case R.id.blog_setting_rl:
                setting();
                break;
            case R.id.blog_help_rl:
                helpAndFeedback();
                break;
            case R.id.blog_version_rl:
                checkUpdata();
                break;
            case R.id.blog_share_rl:
                // show the share window just above the clicked item
                int[] location = new int[2];
                // Subtracting the popup height from the item's screen y puts the window's bottom
                // at the item's top; an item at y=900 with a 300 px window opens at y=600.
                v.getLocationOnScreen(location);
                UmengManager.getInstance().getShareWindow(getActivity()).showAtLocation(
                        v, Gravity.NO_GRAVITY, location[0],
                        location[1]
                                - UmengManager.getInstance().getShareWindow(getActivity())
                                .getHeight());
                break;
        }
    }

    /**
     * Confirming starts an asynchronous logout and goes to the login screen; cancelling only
     * closes the dialog.
     */
    public void showRegisterDialog() {
        BaseDialog mBackDialog = BaseDialog.getDialog(getActivity(), "提示",
                "登录后才可以操作哦,游客只能查看哦！", "登录",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	XClient.getInstance().prepareAsynlogout();
                        end();
                        dialog.dismiss();
                    }
                }, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        mBackDialog.show();
    }

    /**
     * Clears the tracked activities before opening login, then finishes the host so back does not
     * return here.
     */
    private void end() {
        PetActivityManager.getInstance().RemoveAll();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }


    private void myFriends() {
        Intent intent = new Intent(getActivity(), MyFriendsActivity.class);
        startActivity(intent);
    }

    private void myInfo() {
        Intent intent = new Intent(getActivity(), MyInfoActivity.class);
        startActivity(intent);
    }

    private void myPetList() {
        Intent intent = new Intent(getActivity(), MyPetListActivity.class);
        startActivity(intent);
    }

    private void myPhoto() {
        Intent intent = new Intent(getActivity(), MyPhotoActivity.class);
        startActivity(intent);
    }

    private void myMoment() {
        Intent intent = new Intent(getActivity(), MyMomentActivity.class);
        startActivity(intent);

    }

    private void setting() {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        startActivity(intent);
    }

    ImageLoader mImageLoader;

    /**
     * Message codes for mHandler; CHECK_UPDATE is declared further down.
     */
    private final int CHANGE_NOTICE_NUMBER = 5;
    private final int SET_UP_DATA = 10;
    /**
     * Handler bound to the looper of the thread that creates the fragment; vCard callbacks post
     * here so setupData touches views on that thread.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_UP_DATA:
                    setupData();
                    break;
                // Delayed recheck scheduled by checkUpdata; flags the request as user-started so a
                // found update opens the dialog.
                case CHECK_UPDATE:
					UmengUpdateAgent.update(getActivity());
					isOnClick = true;
                    break;
            }
        }
    };

    @Override
    public void onVCardChanged(String jid, String hash) {
        if(mVCardManager!=null){
            mHandler.sendEmptyMessage(SET_UP_DATA);
        }
    }

    private final int CHECK_UPDATE = 6;
    @Override
    public void onResultVCard(VCard vcard) {
        if(mVCardManager!=null){
            mHandler.sendEmptyMessage(SET_UP_DATA);
        }
    }

    @Override
    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
        this.updateStatus = updateStatus;
        switch (updateStatus) {
            case 0: {// has update
                this.updateInfo = updateInfo;
                blog_version_tv.setText("有更新：" + updateInfo.version);
                if (isOnClick) {
                    if (FileUtils.isExitsSdcard()) {
                        UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
                    } else {
                        showToast("SDCard不存在无法更新");
                    }
                }
            }
            break;
            case 1: {
                blog_version_tv.setText(newVersion);
            }
            break;
            case 2: {
                blog_version_tv.setText("检测更新失败");
            }
            break;
            case 3: {
                blog_version_tv.setText("检测更新失败");
            }
            break;
        }
        // Cleared for every status, so a later background check never opens the dialog by itself.
        isOnClick = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guests and signed-in users are counted under different analytics page names; onPause
        // ends the same name it started.
        if(PetApplication.getInstance().isTourist()){
            cn.sharesdk.analysis.MobclickAgent.onPageStart("TouristBlogFragment");
        } else {
            cn.sharesdk.analysis.MobclickAgent.onPageStart("BlogFragment");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(PetApplication.getInstance().isTourist()){
            cn.sharesdk.analysis.MobclickAgent.onPageEnd("TouristBlogFragment");
        } else {
            cn.sharesdk.analysis.MobclickAgent.onPageEnd("BlogFragment");
        }
    }

    private void helpAndFeedback() {
        // Passes 0 to the reply-change manager before opening the feedback screen; in onReply a
        // count of 0 hides the badge.
        UmengFeedbackAgentManager.getInstance().notifyReplyChangeListener(0);
        agent.startFeedbackActivity();
    }

    private void showToast(String msg) {
        // Skips a detached fragment with no activity, and null or empty messages.
        if (getActivity() != null && msg != null && !msg.equals("")) {
            ToastHelper.showTextToast(getActivity(), msg);
        }
    }

    /**
     * Status 0 opens the dialog right away with the stored response, or starts a check when none is
     * stored yet. Statuses 1–3 show a checking
     * label and start a new check 2000 ms later. Other values do nothing.
     */
    private void checkUpdata() {
        switch (updateStatus) {
            case 0: {// has update
                if (updateInfo == null) {
                    blog_version_tv.setText("检测更新中...");
                    // The handler sets isOnClick when it runs this check, so its result may open
                    // the dialog.
                    mHandler.sendEmptyMessageDelayed(CHECK_UPDATE, 2000);
                } else if (FileUtils.isExitsSdcard()) {
                    UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
                } else {
                    showToast("SDCard不存在无法更新");
                }
            }
            break;
            case 1: {
                blog_version_tv.setText("检测更新中...");
                mHandler.sendEmptyMessageDelayed(CHECK_UPDATE, 2000);
            }
            break;
            case 2: {
                blog_version_tv.setText("检测更新中...");
                mHandler.sendEmptyMessageDelayed(CHECK_UPDATE, 2000);
            }
            break;
            case 3: {
                blog_version_tv.setText("检测更新中...");
                mHandler.sendEmptyMessageDelayed(CHECK_UPDATE, 2000);
            }
            break;
        }
    }

    @Override
    public void onDataChage() {
        mHandler.sendEmptyMessage(CHANGE_NOTICE_NUMBER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        UMSsoHandler ssoHandler = UmengManager.getInstance().getShareSocialService(getActivity()).getConfig().getSsoHandler(requestCode) ;
        if(ssoHandler!=null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onReply(int number) {
        if(tvHelpMsgNumber != null){
            if (number == 0) {
                tvHelpMsgNumber.setVisibility(View.GONE);
            } else {
                if(tvHelpMsgNumber.getVisibility() != View.VISIBLE){
                    tvHelpMsgNumber.setText(String.valueOf(number));
                }else{
                    // The count is read back from the TextView, so the label text is the only
                    // store of the running total.
                    String count = tvHelpMsgNumber.getText().toString();
                    if(count!=null&&!"".equals(count)){
                        int c = Integer.valueOf(count);
                        c = c+number;
                        tvHelpMsgNumber.setText(c+"");
                    } else {
                        tvHelpMsgNumber.setText(String.valueOf(number));
                    }
                }
                tvHelpMsgNumber.setVisibility(View.VISIBLE);
            }
        }
	}

}
