/*
 * Shows the moment replies stored for the signed-in account and lets the user answer one,
 * optionally with a single photo and inline face images. The reply table pushes change notices
 * through the shared handler, which reloads the list on the main thread. Tapping a row offers to
 * reply or open the moment. Replying stores the chosen item and reveals the input panel. Sending
 * uploads text and photo in the background, and the HTTP callbacks post result codes to the same
 * handler. On success it resets the panel and pushes a reply notice to the moment's author or to
 * the replier.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pet.client.PetApplication;
import com.pet.client.data.MomentReplyTable;
import com.pet.client.data.OnTableListener;
import com.pet.client.net.HttpFileAsClient;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.HttpFileResultLisener;
import com.pet.client.ui.adapter.MomentsReplyAdapter;
import com.pet.client.util.ChatHideInput;
import com.pet.client.util.FileUtils;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.StringHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.moments.MomentsReplyItem;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.StringUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for views, the photo dialog, the reply table and the upload client, so one
 * object routes every event into the handler or the click switch.
 */
@SuppressLint("HandlerLeak")
public class MomentReplyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnTableListener, HttpFileResultLisener {

    private RelativeLayout apmid_rl;
    private Button apmid_send_btn;
    private EditText apmid_input_et;
    private ImageView apmid_photo_iv;

    private GridView apmid_phiz_gv;

    private TextView apmid_reply_tv;
    private ListView reply_lv;

    private MomentReplyTable replyTable;
    private MomentsReplyAdapter adapter;

    /**
     * Handler codes: 3 reloads the list, 10 is an accepted upload, 11 is a failure without server
     * text and 12 is a failure whose server text travels in msg.obj.
     */
    private final int MESSAGE_TABLE_CHANGE = 3;
    private static final int SEND_MOMENT_SUCC = 10;
    private static final int SEND_MOMENT_FAIL = 11;
    private static final int SEND_MOMENT_FAIL1 = 12;

    /**
     * Resource ids for the 65 face images, filled by faceAdapter and indexed by grid position. An
     * entry stays 0 when its drawable lookup fails.
     */
    private int[] imageIds = new int[65];

    /**
     * Compressed image attached to the pending reply, or null when none is attached. submit sends
     * one file when this is set.
     */
    private File photo;

    private AlertDialog photoDialog;

    ProgressDialogHelper dialogHelper;

    /**
     * Camera output path returned by PhotoUtils.takePicture, read back when request code 1
     * returns.
     */
    private String mTakePicturePath;

    /**
     * Item being answered, set only by the reply choice in showSelectDialog. submit and the
     * success branch read it, and a successful send clears it.
     */
    private MomentsReplyItem replyItem;
    /**
     * Prefix naming the person answered, passed to the reply URL.
     */
    private String postreply = "";
    /**
     * Text of the last submitted reply, kept so the success branch can forward it in the notice.
     */
    private String replyContent = "";
    /**
     * True from submit until any of the three result messages arrives, which blocks a second send
     * in between.
     */
    private boolean isSend = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Tourist sessions are tracked under their own page name. onPause must pick the same name
        // so each start has a matching end.
        if (PetApplication.getInstance().isTourist()) {
            MobclickAgent.onPageStart("TouristMomentReplyActivity");
        } else {
            MobclickAgent.onPageStart("MomentReplyActivity");
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (PetApplication.getInstance().isTourist()) {
            MobclickAgent.onPageEnd("TouristMomentReplyActivity");
        } else {
            MobclickAgent.onPageEnd("MomentReplyActivity");
        }
        MobclickAgent.onPause(this);
    }

    /**
     * Created on the activity's thread, so table and HTTP callbacks from other threads touch views
     * only through this handler.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_TABLE_CHANGE:
                    // Rebuilds the list from the table for the current account instead of merging,
                    // so removed rows disappear too.
                    adapter.clear();
                    adapter.addData(replyTable.requery(getAccountName()));
                    adapter.notifyDataSetChanged();
                    break;
                case SEND_MOMENT_SUCC:
                    dialogHelper.dismissLoadingDialog();
                    isSend = false;
                    photo = null;
                    apmid_input_et.setText("");
                    apmid_reply_tv.setVisibility(View.GONE);
                    apmid_photo_iv.setImageResource(R.drawable.apmid_photo_btn);
                    // Chooses who gets the notice. With no sender, or a sender equal to the
                    // moment's owner, the owner is notified. Otherwise the replier is. Either way
                    // nothing is sent when the target's bare name equals the signed-in user's.
                    if (replyItem.getFrom().equals("") || replyItem.getFrom().equals(replyItem.getMomentUser())) {
                        if (!StringUtils2.parseName(replyItem.getMomentUser()).equals(
                                StringUtils2.parseName(getAccountName()))) {
                            sendMomentReply(replyItem, replyContent,
                                    addServiceName(StringUtils2.parseName(replyItem.getMomentUser())));
                        }
                    } else {
                        if (!StringUtils2.parseName(replyItem.getFrom()).equals(
                                StringUtils2.parseName(getAccountName()))) {
                            sendMomentReply(replyItem, replyContent,
                                    addServiceName(StringUtils2.parseName(replyItem.getFrom())));
                        }
                    }
                    // Clearing the item and hiding the panel means the next send needs a fresh
                    // reply choice from the list.
                    replyItem = null;
                    apmid_rl.setVisibility(View.GONE);
                    break;
                case SEND_MOMENT_FAIL:
                    isSend = false;
                    dialogHelper.dismissLoadingDialog();
                    showToast("回复失败");
                    break;
                case SEND_MOMENT_FAIL1:
                    isSend = false;
                    dialogHelper.dismissLoadingDialog();
                    showToast(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard hidden on entry. The input panel stays gone until a reply is chosen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 设置界面布局
        setContentView(R.layout.root_moments_reply);

        dialogHelper = new ProgressDialogHelper(this);

        // Builds the adapter before the listener and the first reload, because the reload message
        // dereferences adapter.
        setupRootView();

        replyTable = MomentReplyTable.getInstance();
        replyTable.addOnTableListener(this);

        // Initial load goes through the same handler path as later table changes.
        mHandler.sendEmptyMessage(MESSAGE_TABLE_CHANGE);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before teardown so the shared table stops calling back into a destroyed
        // activity.
        replyTable.removeOnTableListener(this);
        super.onDestroy();
    }

    private void setupRootView() {

        setupActionBar();
        setupLayoutView();
    }

    private void setupActionBar() {
        getActivityHelper().setActionBarTitle("消息");

        getActivityHelper().setupActionLeftButton("返回", null, this);
        // The right action button clears every stored reply for this account.
        getActivityHelper().setupActionRightButton("清空", this);
    }

    private void setupLayoutView() {

        reply_lv = (ListView) findViewById(R.id.reply_lv);
        adapter = new MomentsReplyAdapter(this);
        reply_lv.setAdapter(adapter);
        reply_lv.setOnItemClickListener(this);

        apmid_rl = (RelativeLayout) findViewById(R.id.apmid_rl);
        apmid_rl.setVisibility(View.GONE);

        apmid_photo_iv = (ImageView) findViewById(R.id.apmid_photo_iv);
        apmid_photo_iv.setOnClickListener(this);

        Button apmid_phiz_btn = (Button) findViewById(R.id.apmid_phiz_btn);
        apmid_phiz_btn.setOnClickListener(this);

        apmid_send_btn = (Button) findViewById(R.id.apmid_send_btn);
        apmid_send_btn.setOnClickListener(this);

        apmid_input_et = (EditText) findViewById(R.id.apmid_input_et);
        apmid_input_et.setOnClickListener(this);

        apmid_reply_tv = (TextView) findViewById(R.id.apmid_reply_tv);

        apmid_phiz_gv = (GridView) findViewById(R.id.apmid_phiz_gv);
        apmid_phiz_gv.setOnItemClickListener(this);
        // Face grid is built once. Its positions map to imageIds and to StringHelper face codes.
        apmid_phiz_gv.setAdapter(faceAdapter());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_btn_left:
                // Leaving through the left button also empties the account's stored replies.
                clearAllData();
                finish();
                break;
            case R.id.actionbar_btn_right:
                apmid_rl.setVisibility(View.GONE);
                clearAllData();
                break;
            // Camera, gallery and delete ids come from the photo dialog built in showPhotoDialog,
            // so photoDialog is non-null when they arrive.
            case R.id.btn_paizhao:
                photoDialog.dismiss();
                if (!NetworkHelper.isNetworkAvailable(this)) { // 当前没有网络时
                    showToast("手机还没有联网哦");
                } else {
                    // Stores the camera output path for onActivityResult request code 1.
                    mTakePicturePath = PhotoUtils.takePicture(this);
                }
                break;
            case R.id.btn_xiangce:
                photoDialog.dismiss();
                if (!NetworkHelper.isNetworkAvailable(this)) { // 当前没有网络时
                    showToast("手机还没有联网哦");
                } else {
                    Intent FalleryIntent = new Intent(this, ActivityGallery.class);
                    // Request code 1001 is matched by the gallery branch of onActivityResult.
                    startActivityForResult(FalleryIntent, 1001);
                }
                break;
            case R.id.btn_delete:
                photoDialog.dismiss();
                // Drops the attachment so the next submit reports zero files.
                photo = null;
                apmid_photo_iv.setImageResource(R.drawable.apmid_photo_btn);
                break;
            case R.id.apmid_photo_iv:
                if (!NetworkHelper.isNetworkAvailable(this)) { // 当前没有网络时
                    showToast("手机还没有联网哦");
                } else {
                    ChatHideInput.hideInput(this);
                    apmid_phiz_gv.setVisibility(View.GONE);

                    showPhotoDialog();
                }
                break;
            case R.id.apmid_phiz_btn:
                ChatHideInput.hideInput(this);
                // Toggles the face grid. The keyboard is hidden first so the two don't overlap.
                if (apmid_phiz_gv.getVisibility() == View.VISIBLE) {
                    apmid_phiz_gv.setVisibility(View.GONE);
                } else {
                    apmid_phiz_gv.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.apmid_send_btn:
                if (!NetworkHelper.isNetworkAvailable(this)) { // 当前没有网络时
                    showToast("手机还没有联网哦");
                } else if (!isSend) {
                    submit();
                } else {
                    showToast("回复中，请稍后回复");
                }
                break;
            case R.id.apmid_input_et:
                apmid_phiz_gv.setVisibility(View.GONE);
                apmid_input_et.requestFocus();
                break;
        }
    }

    /**
     * Builds a new dialog each time. The buttons route back into onClick, which dismisses it.
     */
    private void showPhotoDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_animal_icon, null);

        photoDialog = new AlertDialog.Builder(this).create();
        photoDialog.setView(view, 0, 0, 0, 0);
        photoDialog.setCanceledOnTouchOutside(false);

        photoDialog.show();

        TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
        tv_text.setText("选择图片");

        Button btn_paizhao = (Button) view.findViewById(R.id.btn_paizhao);
        Button btn_xiangce = (Button) view.findViewById(R.id.btn_xiangce);
        Button btn_delete = (Button) view.findViewById(R.id.btn_delete);

        btn_paizhao.setOnClickListener(this);
        btn_xiangce.setOnClickListener(this);

        // Delete is offered only when a photo is already attached.
        if (photo == null) {
            btn_delete.setVisibility(View.GONE);
        } else {
            btn_delete.setVisibility(View.VISIBLE);
        }

        btn_delete.setOnClickListener(this);

        photoDialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Sends the reply as a background upload. onResultSuccess or onResultFailure then posts the
     * outcome to the handler.
     */
    private void submit() {
        // isNull rejects text of three characters or fewer after trimming, matching the
        // four-character minimum in the error.
        if (isNull(apmid_input_et)) {
            apmid_input_et.requestFocus();
            apmid_input_et.setError("内容不能少于四个字");
        } else {
            isSend = true;
            dialogHelper.showLoadingDialog("发布中.....");
            ChatHideInput.hideInput(this);
            apmid_phiz_gv.setVisibility(View.GONE);
            // Reads the chosen item, so this path requires a prior reply choice from the list.
            String title = "回复:" + replyItem.getSubject();
            String content = apmid_input_et.getText().toString().trim();
            String userid = PetApplication.getInstance().getUserId_2();
            String ip = PetApplication.getInstance().getIp();
            replyContent = content;
            int total_files = 0;
            if (photo != null) {
                total_files = 1;
            }

            // File count is 0 or 1 depending on whether photo is set.
            String url = HttpConfig.buildReplyMoment(replyItem.getTid(), userid, title, postreply, ip,
                    total_files);

            // Upload id 100 is passed on to the result callbacks. The photo may be null when
            // nothing is attached.
            HttpFileAsClient http = new HttpFileAsClient(100, url, this, photo, content,
                    replyItem.getReplyContent());
            http.setHttpFileResultLisener(this);
            PetApplication.getInstance().runInBackground(http);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // A camera result with no stored path cannot be loaded, so the user is asked
                    // to choose another way.
                    if (mTakePicturePath != null && !mTakePicturePath.equals("")) {
                        sendData(mTakePicturePath, 0);
                    } else {
                        showToast("未获取到图片，请选择其他方式获取");
                        // The early returns here and below skip super.onActivityResult.
                        return;
                    }
                }
                break;
            case 1000:
            case 1001:
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        if (!FileUtils.isSdcardExist()) {
                            showToast("SD卡不可用,请检查");
                            return;
                        }
                        Uri uri = data.getData();
                        if (uri != null) {
                            String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
                            // Asks the media store for the file path and its recorded rotation.
                            Cursor cursor = managedQuery(uri, proj, null, null, null);
                            if (cursor != null) {// 从系统表中查询指定Uri对应的照片
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                int orientation_index = cursor
                                        .getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                                    String path = cursor.getString(column_index);// 获取照片路径
                                    int degree = 0;
                                    String orientation = cursor.getString(orientation_index);
                                    // Orientation is optional. For example, a stored value of 90
                                    // rotates the bitmap 90 degrees in sendData, and a missing
                                    // value leaves it at 0.
                                    if (orientation != null && !"".equals(orientation)) {
                                        degree = Integer.parseInt(orientation);
                                    }
                                    sendData(path, degree);
                                }
                            } else {
                                // Without a media-store row, the URI path itself is used as the
                                // file path, with no rotation.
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
     * Loads the picked image, saves a copy, rotates it when degree is non-zero and rewrites the
     * copy as JPEG at quality 75. The copy becomes photo and the thumbnail.
     */
    private void sendData(String path, int degree) {
        if (apmid_photo_iv == null) {
            showToast("未找到图片");
        } else {
            try {
                Bitmap bitmap = PhotoUtils.createBitmap(path, 1);
                // The copy is saved before rotation, so it is overwritten below with the rotated
                // JPEG.
                String photopath = PhotoUtils.savePhotoToSDCard(bitmap);

                if (degree != 0) { // 旋转照片角度
                    Matrix m = new Matrix();
                    m.setRotate(degree); // 旋转degree度
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);// 从新生成图片
                }
                FileOutputStream b = new FileOutputStream(new File(photopath));
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, b);
                } finally {
                    // Closed in finally so a failed compress still releases the stream.
                    b.close();
                }
                photo = new File(photopath);
                apmid_photo_iv.setImageBitmap(bitmap);
            } catch (Exception e) {
                // On any failure photo keeps its previous value and only a message is shown.
                showToast("未找到图片");
            }
        }
    }

    private SimpleAdapter faceAdapter() {

        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

        // Builds drawable names zero-padded to three digits, for example 7 becomes face_007 and 42
        // becomes face_042. Each id is read by reflection from the generated resource class.
        for (int i = 0; i < imageIds.length; i++) {
            if (i < 10) {
                try {
                    imageIds[i] = Integer.parseInt(R.drawable.class.getDeclaredField("face_00" + i).get(null)
                            .toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (i < 100) {
                try {
                    imageIds[i] = Integer.parseInt(R.drawable.class.getDeclaredField("face_0" + i).get(null)
                            .toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {

                try {
                    imageIds[i] = Integer
                            .parseInt(R.drawable.class.getDeclaredField("face_" + i).get(null).toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            // Every position gets a row even when its lookup failed, so grid positions stay
            // aligned with face codes.
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("image", imageIds[i]);
            listItems.add(listItem);
        }

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems, R.layout.add_moment_face_gridview_item,
                new String[]{"image"}, new int[]{R.id.add_moment_face_gridview_image});

        return simpleAdapter;

    }

    /**
     * Treats trimmed text of length 0 to 3 as empty. For example, "abc" is rejected and "abcd"
     * passes.
     */
    protected boolean isNull(EditText editText) {
        String str = editText.getText().toString().trim();
        return (str == null || str.length() <= 3);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears every stored reply for the account before normal handling closes the screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            clearAllData();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes all stored replies for the signed-in username. The table is fetched here if onCreate
     * has not set it yet.
     */
    private void clearAllData() {
        if (replyTable == null) {
            replyTable = MomentReplyTable.getInstance();
        }
        replyTable.removeAllMessage(PetApplication.getXClient().getAccount().getUsername());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == reply_lv) {
            // Guards against a click arriving while the list is empty.
            if (adapter.getCount() > 0) {
                MomentsReplyItem replyItem = adapter.getItem(position);
                showSelectDialog(replyItem);
            }
        } else if (parent == apmid_phiz_gv) {
            Bitmap bitmap = BitmapFactory
                    .decodeResource(this.getResources(), imageIds[position % imageIds.length]);
            ImageSpan imageSpan = new ImageSpan(this, bitmap);
            String phiz = StringHelper.getFaceCode(this, position);
            SpannableString spannableString = new SpannableString(phiz);
            spannableString.setSpan(imageSpan, 0, phiz.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            apmid_input_et.append(spannableString);
        }
    }

    /**
     * Reuses a two-option dialog layout to offer reply or view details for the tapped item.
     */
    private void showSelectDialog(final MomentsReplyItem replyItem) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sex, null);
        dialog.setView(view, 0, 0, 0, 0);
        LinearLayout ll_male = (LinearLayout) view.findViewById(R.id.layout_male);
        LinearLayout ll_female = (LinearLayout) view.findViewById(R.id.layout_female);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText("提示");
        TextView male = (TextView) view.findViewById(R.id.tv_male);
        male.setText("回复");
        TextView female = (TextView) view.findViewById(R.id.tv_female);
        female.setText("查看详情");
        ll_male.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                apmid_rl.setVisibility(View.VISIBLE);
                apmid_input_et.requestFocus();
                // Stores the tapped item for submit and the success branch, and shows whom the
                // reply answers.
                MomentReplyActivity.this.replyItem = replyItem;
                postreply = "回复" + replyItem.getReplyName() + ":";
                apmid_reply_tv.setVisibility(View.VISIBLE);
                apmid_reply_tv.setText("回复" + replyItem.getReplyName() + ":" + replyItem.getReplyContent());
            }
        });

        ll_female.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(MomentReplyActivity.this, MomentsDetailActivity.class);
                // The details screen is opened with the moment's owner, tid, label and subject
                // from the tapped item.
                intent.putExtra("user", replyItem.getMomentUser());
                intent.putExtra("tid", replyItem.getTid());
                intent.putExtra("lable", replyItem.getLable());
                intent.putExtra("subject", replyItem.getSubject());
                startActivity(intent);
            }
        });

        dialog.show();
    }

    /**
     * Appends "@" and the service name when the name is non-empty text without "@", so "alice"
     * becomes "alice@" plus the service. Names that already hold "@" are returned unchanged.
     */
    private String addServiceName(String mUserName) {
        if (StringHelper.isText(mUserName) && mUserName.indexOf("@") <= -1) {
            return mUserName + "@" + getXClient().getServiceName();
        } else {
            return mUserName;
        }
    }

    /**
     * Builds a fresh reply item from the original moment fields, the new text, the sender's own
     * full address, avatar nickname, head path and current time. It then hands the item to the
     * moments manager for the recipient.
     */
    private void sendMomentReply(MomentsReplyItem replyItem, String replyContent, String to) {
        AvatarItem mAvatarItem = PetApplication.getXClient().getVCardHttpManager().getAvatarItem(getAccountName());
        MomentsReplyItem item = new MomentsReplyItem();
        item.setFrom(addServiceName(getAccountName()));
        item.setLable(replyItem.getLable());
        item.setMomentUser(replyItem.getMomentUser());
        if (replyItem.getPhoto() != null) {
            item.setPhoto(replyItem.getPhoto());
        } else {
            item.setPhoto("");
        }
        item.setReplyContent(replyContent);
        item.setReplyHead(PetApplication.getInstance().getHttpUserHeadPath());
        item.setReplyName(mAvatarItem.getNickName());
        item.setReplyTime(TimeManager.getInstance().getTime() + "");
        item.setSubject(replyItem.getSubject());
        item.setTid(replyItem.getTid());
        item.setTo(to);
        PetApplication.getXClient().getMomentsManager().sendMessage(to, item);

    }

    @Override
    public void onDataChage() {
        // Called by the reply table whenever its data changes. Posting keeps the reload on the
        // handler's thread.
        mHandler.sendEmptyMessage(MESSAGE_TABLE_CHANGE);

    }

    /**
     * Only a first line equal to "ok" after trimming counts as success. Other non-null text is
     * shown to the user, and a null list or null first line is a plain failure.
     */
    @Override
    public void onResultSuccess(int mHttpId, List<String> result) {
        if (result != null) {
            String success = result.get(0);
            if (success != null) {
                if (success.trim().equals("ok")) {
                    mHandler.sendEmptyMessage(SEND_MOMENT_SUCC);
                } else {
                    Message message = mHandler.obtainMessage(SEND_MOMENT_FAIL1);
                    message.obj = success.trim();
                    mHandler.sendMessage(message);
                }

            } else {
                mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
            }
        } else {
            mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
        }

    }

    @Override
    public void onResultFailure(int mHttpId) {
        // Transport failures share the generic failure path, which also clears isSend.
        mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
    }

}
