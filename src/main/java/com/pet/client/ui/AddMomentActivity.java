/*
 * Screen for composing a forum post with a title, body text, face images, attached photos and
 * GIFs, an optional personal tag and a required forum category. Pictures come back through
 * onActivityResult from a camera screen, a gallery screen or a file chooser. They are kept in
 * photos, with a parallel isGif list, and the photo grid adapter is refilled from photos after
 * each change. Sending checks the form, builds a request URL from the user and form state, and
 * hands the photos and content to HttpFileAsClient on a background runner. Its result callbacks
 * post messages to mHandler, which closes the progress dialog, clears isSend and then either
 * finishes or shows the server's reply.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pet.client.PetApplication;
import com.pet.client.net.HttpFileAsClient;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.HttpFileResultLisener;
import com.pet.client.ui.adapter.AddMomentPhotoGridAdapter;
import com.pet.client.util.ChatHideInput;
import com.pet.client.util.FileUtils;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.StringHelper;
import com.pet.client.util.UriHelper;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "InflateParams", "DefaultLocale" })
public class AddMomentActivity extends BaseActivity implements OnClickListener, OnItemClickListener, TextWatcher, HttpFileResultLisener, OnItemLongClickListener {
	private GridView aspmi_photo_gv;// 图片
	private GridView aspmi_phiz_gv;// 表情
	private LinearLayout aspmi_tag_ll;// 个人标签
	private LinearLayout aspmi_categories_ll;// 分类标签
	private BaseDialog mBackDialog;
	private EditText aspmi_title_et;// 发帖标题
	private EditText aspmi_content_et;// 发帖内容
	private TextView aspmi_content_num_tv;// 当前字数信息
	private AddMomentPhotoGridAdapter photoGridAdapter;// 图片适配器
	private AlertDialog photoDialog;
	// Kept index-aligned with isGif: every add and every remove touches both lists at the same
	// position.
	private List<File> photos = new ArrayList<File>();// 拍摄、选择的图片，用于处理发送
	// Counted by the GIF button handler, and three true entries block choosing another GIF.
	private List<Boolean> isGif = new ArrayList<Boolean>();// 是否是Gif图片，用来控制GIF最多添加三个
	// Filled by faceAdapter with drawable ids found by reflection; a slot whose lookup fails stays
	// 0. It is indexed by face grid position.
	private int[] imageIds = new int[65];// 0-64
	// Selected personal tag, 0 to 3, or -1 when none is chosen; it is sent as is in the request
	// URL.
	private int tag = -1;
	// Any other value is a 0-based index into forumlist, whose "id" entry becomes the forum id
	// that is sent.
	private int categories = -1;// -1、-2 表示未选择分类
	private ProgressDialogHelper dialogHelper;// 发布帖子进度条
	// Copy of the application's forum list taken in onCreate; each map's "name" labels a category
	// button.
	List<HashMap<String, String>> forumlist = new ArrayList<HashMap<String, String>>();
	// Set just before the upload starts and cleared only in mHandler, so tapping send again during
	// an upload only shows a toast.
	private boolean isSend = false;// 是否在发送帖子

	// Created in a field initializer, so it is bound to the thread that builds the activity, the
	// UI thread; the HTTP callbacks post here so dialogs and toasts are touched on that thread.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_MOMENT_SUCC:
				dialogHelper.dismissDialog();
				isSend = false;
				// The reply was trimmed in onResultSuccess. Only the exact text "ok" counts as
				// published; any other text is shown to the user and the screen stays open for
				// another try.
				if (msg.obj.equals("ok")) {
					showToast("发布成功");
					finish();
				} else {
					showToast(msg.obj.toString());
				}
				break;
			case SEND_MOMENT_FAIL:
				dialogHelper.dismissDialog();
				showToast("发布失败");
				isSend = false;
				break;
			}
			super.handleMessage(msg);
		}
	};

	private static final int SEND_MOMENT_SUCC = 10;
	private static final int SEND_MOMENT_FAIL = 11;

	// Builds the explicit intent; callers may add a "forumIndex" extra to preselect a category.
	public static final Intent createIntent(Context ctx) {
		Intent mIm = new Intent(ctx, AddMomentActivity.class);
		return mIm;
	}

	// Built once and used by both the back key and the action bar back button; confirming finishes
	// without sending, cancelling keeps the draft.
	private void initBackDialog() {
		mBackDialog = BaseDialog.getDialog(this, "提示", "确认要放弃发布帖子么?", "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tourist and logged-in visits are counted under separate page names, and onPause ends the
		// same name chosen here.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristAddMomentActivity"); // 统计页面
		} else {
			MobclickAgent.onPageStart("AddMomentActivity"); // 统计页面
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristAddMomentActivity");
		} else {
			MobclickAgent.onPageEnd("AddMomentActivity");
		}

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.root_add_moment);
		// Copied before setupView, which creates one category button per entry.
		forumlist.addAll(PetApplication.getInstance().getForumlist());
		// The extra is 1-based: forumIndex 3 becomes categories 2, the third forum. A missing
		// extra keeps -1 and a 0 is mapped to -1, and both then end at -2, which submit treats as
		// no category.
		categories = getIntent().getIntExtra("forumIndex", categories);
		if (categories == 0) {
			categories = -1;
		}
		categories = categories - 1;
		setupRootLayout();
		// Tourists can still fill in the form, but the send button opens the register dialog
		// instead of submitting.
		if (PetApplication.getInstance().isTourist()) {
			showToast("当前为游客模式，不能发帖哦！");
		}
	}

	// Views and the back dialog are set up here, before the back key or the left action button can
	// be used.
	private void setupRootLayout() {
		setupActionBar();
		setupView();
		initBackDialog();
	}

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle("发布帖子");
		getActivityHelper().setupActionLeftButton("返回", null, this);
	}

	private void setupView() {
		dialogHelper = new ProgressDialogHelper(this);
		aspmi_photo_gv = (GridView) findViewById(R.id.aspmi_photo_gv);
		aspmi_phiz_gv = (GridView) findViewById(R.id.aspmi_phiz_gv);
		aspmi_tag_ll = (LinearLayout) findViewById(R.id.aspmi_tag_ll);
		aspmi_categories_ll = (LinearLayout) findViewById(R.id.aspmi_categories_ll);
		aspmi_title_et = (EditText) findViewById(R.id.aspmi_title_et);
		aspmi_content_et = (EditText) findViewById(R.id.aspmi_content_et);
		aspmi_content_num_tv = (TextView) findViewById(R.id.aspmi_content_num_tv);

		// Each edit updates the character counter in afterTextChanged.
		aspmi_content_et.addTextChangedListener(this);

		// The photo grid handles both taps (view or add) and long taps (delete); the face grid
		// handles only taps.
		photoGridAdapter = new AddMomentPhotoGridAdapter(this);
		aspmi_photo_gv.setAdapter(photoGridAdapter);
		aspmi_photo_gv.setOnItemClickListener(this);
		aspmi_photo_gv.setOnItemLongClickListener(this);
		aspmi_phiz_gv.setOnItemClickListener(this);
		aspmi_phiz_gv.setAdapter(faceAdapter());
		// Skips building buttons if the layout already holds children, so a second set is never
		// added.
		if (aspmi_tag_ll.getChildCount() <= 0) {
			addTagButton("求助", 0, false);
			addTagButton("萌照", 1, false);
			addTagButton("交易", 2, false);
			addTagButton("领养", 3, false);
		}

		if (aspmi_categories_ll.getChildCount() <= 0) {
			// The button whose index equals the preselected category starts highlighted; with
			// categories at -2, none does.
			for (int i = 0; i < forumlist.size(); i++) {
				if (categories == i) {
					addCategoriesButton(forumlist.get(i), i, true);
				} else {
					addCategoriesButton(forumlist.get(i), i, false);
				}
			}

		}

	}

	// 添加分类标签按钮
	private void addCategoriesButton(HashMap<String, String> text, final int index, boolean check) {
		// Adds one category button at position index, so calls must come with indexes ascending
		// from an empty layout, because addView rejects an index past the current child count.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(4, 0, 4, 0);
		Button button = new Button(this);
		button.setText(text.get("name"));
		button.setBackgroundResource(R.drawable.tag_bg);
		button.setPadding(10, 10, 10, 10);
		// Teal marks the selected button and grey marks the others.
		if (check) {
			button.setTextColor(Color.parseColor("#05C0AB"));
		} else {
			button.setTextColor(Color.parseColor("#7e7d7d"));
		}
		button.setTextSize(14);
		button.setLayoutParams(lp);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the selected category does nothing, so once picked a category can't be
				// cleared. Tapping another one rebuilds the whole row so that exactly one button
				// is highlighted.
				if (categories != index) {
					categories = index;
					aspmi_categories_ll.removeAllViewsInLayout();
					for (int i = 0; i < forumlist.size(); i++) {
						if (categories == i) {
							addCategoriesButton(forumlist.get(i), i, true);
						} else {
							addCategoriesButton(forumlist.get(i), i, false);
						}
					}
				}
			}
		});
		aspmi_categories_ll.addView(button, index);
	}

	// 添加个人标签按钮
	private void addTagButton(String text, final int index, boolean check) {
		// Uses the same layout and colours as the category buttons, for the four fixed tags.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(4, 0, 4, 0);
		Button button = new Button(this);
		button.setText(text);
		button.setBackgroundResource(R.drawable.tag_bg);
		button.setPadding(10, 10, 10, 10);
		if (check) {
			button.setTextColor(Color.parseColor("#05C0AB"));
		} else {
			button.setTextColor(Color.parseColor("#7e7d7d"));
		}
		button.setTextSize(14);
		button.setLayoutParams(lp);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the selected tag clears it to -1 and redraws all four in grey, which
				// keeps the tag optional.
				if (tag == index) {
					tag = -1;
					aspmi_tag_ll.removeAllViewsInLayout();
					addTagButton("求助", 0, false);
					addTagButton("萌照", 1, false);
					addTagButton("交易", 2, false);
					addTagButton("领养", 3, false);
				} else {
					// Each case redraws the row in the fixed order 0 to 3 with only the tapped
					// index highlighted; for example, tapping 交易 sets tag to 2.
					tag = index;
					switch (index) {
					case 0:
						aspmi_tag_ll.removeAllViewsInLayout();
						addTagButton("求助", 0, true);
						addTagButton("萌照", 1, false);
						addTagButton("交易", 2, false);
						addTagButton("领养", 3, false);
						break;
					case 1:
						aspmi_tag_ll.removeAllViewsInLayout();
						addTagButton("求助", 0, false);
						addTagButton("萌照", 1, true);
						addTagButton("交易", 2, false);
						addTagButton("领养", 3, false);
						break;
					case 2:
						aspmi_tag_ll.removeAllViewsInLayout();
						addTagButton("求助", 0, false);
						addTagButton("萌照", 1, false);
						addTagButton("交易", 2, true);
						addTagButton("领养", 3, false);
						break;
					case 3:
						aspmi_tag_ll.removeAllViewsInLayout();
						addTagButton("求助", 0, false);
						addTagButton("萌照", 1, false);
						addTagButton("交易", 2, false);
						addTagButton("领养", 3, true);
						break;
					}
				}
			}
		});
		// The index equals the current child count, because the calls above run in ascending order
		// on an emptied layout.
		aspmi_tag_ll.addView(button, index);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so that leaving always goes through the confirm dialog.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			mBackDialog.show();
			// 由确认对话框决定是否关闭页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			mBackDialog.show();
			break;
		// Request codes 1002 and 1001 must match the cases in onActivityResult.
		case R.id.btn_paizhao:// 拍摄
			// photoDialog is only assigned in showPhotoDialog, and these three ids are only wired
			// up to its buttons there.
			photoDialog.dismiss();
			Intent cameraIntent = new Intent(AddMomentActivity.this, UseCameraActivity.class);
			startActivityForResult(cameraIntent, 1002);
			break;
		case R.id.btn_xiangce:// 选择相册
			photoDialog.dismiss();
			intent = new Intent(this, ActivityGallery.class);
			startActivityForResult(intent, 1001);
			break;
		// This id serves as the GIF button in the photo dialog.
		case R.id.btn_delete:// gif
			photoDialog.dismiss();
			// Counts the GIFs attached now; a long-tap delete also removes the isGif entry, so the
			// count stays current.
			int count = 0;
			for (int i = 0; i < isGif.size(); i++) {
				if (isGif.get(i)) {
					count++;
				}
			}
			if (count < 3) {
				PhotoUtils.showFileChooser(AddMomentActivity.this);
			} else {
				showToast("Gif动画不能超过三张哦!");
			}
			break;
		// Each of these three buttons toggles its panel; opening one first hides the other two
		// with setHideOther, so at most one panel shows.
		case R.id.aspmi_photo_btn:// 照片
			ChatHideInput.hideInput(this);
			if (aspmi_photo_gv.getVisibility() == View.GONE) {
				setHideOther();
				aspmi_photo_gv.setVisibility(View.VISIBLE);
			} else {
				aspmi_photo_gv.setVisibility(View.GONE);
			}
			break;
		case R.id.aspmi_phiz_btn:// 表情
			ChatHideInput.hideInput(this);
			if (aspmi_phiz_gv.getVisibility() == View.GONE) {
				setHideOther();
				aspmi_phiz_gv.setVisibility(View.VISIBLE);
			} else {
				aspmi_phiz_gv.setVisibility(View.GONE);
			}
			break;
		case R.id.aspmi_tag_btn:// 标签
			ChatHideInput.hideInput(this);
			if (aspmi_tag_ll.getVisibility() == View.GONE) {
				setHideOther();
				aspmi_tag_ll.setVisibility(View.VISIBLE);
			} else {
				aspmi_tag_ll.setVisibility(View.GONE);
			}
			break;
		case R.id.send_aspmi_btn:// 发送帖子
			if (PetApplication.getInstance().isTourist()) {// 游客
				showRegisterDialog();
			} else {
				// isSend blocks a second upload until mHandler reports the result of the first.
				if (!isSend) {
					submit();
				} else {
					showToast("发布帖子中，请稍后再发");
				}
			}
			break;
		}
	}

	// Checks run in the order title, content, category and stop at the first failure.
	private void submit() {
		// 非空判断
		if (isNull(aspmi_title_et)) {
			aspmi_title_et.requestFocus();
			aspmi_title_et.setError("标题不能为空");
			return;
		} else if (isNull(aspmi_content_et)) {
			aspmi_content_et.requestFocus();
			aspmi_content_et.setError("内容不能为空");
			return;
		}

		// -1 and -2 are the unselected values set in onCreate; any other value indexes forumlist.
		if (categories  == -1||categories  == -2) {
			showToast("请选择分类");
			return;
		}

		// The flag and the loading dialog are set before the request starts and are cleared only
		// by mHandler.
		isSend = true;
		dialogHelper.showLoading("发布中.....");
		// The trimmed texts are sent, matching the trimmed check in isNull.
		String title = aspmi_title_et.getText().toString().trim();
		String content = aspmi_content_et.getText().toString().trim();
		String userid = PetApplication.getInstance().getUserId_2();
		String forumid = forumlist.get(categories).get("id");
		// The URL carries the photo count and the tag (-1 when none is picked), while the files
		// and the body travel in the upload itself.
		String url = HttpConfig.buildAddMoment(userid, title, tag, PetApplication.getInstance().getIp(), photos.size(), forumid);
		// Id 100 is the value onResultSuccess and onResultFailure check to recognise this request.
		HttpFileAsClient http = new HttpFileAsClient(100, url, this, photos, content);
		http.setHttpFileResultLisener(this);
		PetApplication.getInstance().runInBackground(http);
	}

	// Whitespace-only input counts as empty because the text is trimmed first.
	protected boolean isNull(EditText editText) {
		String text = editText.getText().toString().trim();
		if (text == null || text.length() <= 0) {
			return true;
		}
		return false;
	}

	private void setHideOther() {
		aspmi_photo_gv.setVisibility(View.GONE);
		aspmi_phiz_gv.setVisibility(View.GONE);
		aspmi_tag_ll.setVisibility(View.GONE);
	}

	// Resolves each face drawable by a name padded to three digits: index 7 gives face_007 and
	// index 42 gives face_042. When a lookup throws, the stack trace is printed and the slot keeps
	// 0, but it still produces a grid cell.
	private SimpleAdapter faceAdapter() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < imageIds.length; i++) {
			try {
				if (i < 10) {
					// Reads the static field with a null receiver and turns its value into an int
					// through its text.
					int imageId = Integer.parseInt(R.drawable.class.getDeclaredField("face_00" + i).get(null).toString());
					imageIds[i] = imageId;
				} else {
					if (i < 100) {
						int imageId = Integer.parseInt(R.drawable.class.getDeclaredField("face_0" + i).get(null).toString());
						imageIds[i] = imageId;
					} else {
						int imageId = Integer.parseInt(R.drawable.class.getDeclaredField("face_" + i).get(null).toString());
						imageIds[i] = imageId;
					}
				}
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
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", imageIds[i]);
			listItems.add(listItem);
		}
		// Each cell binds its "image" resource id to the image view of the item layout.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems, R.layout.add_moment_face_gridview_item, new String[] { "image" }, new int[] { R.id.add_moment_face_gridview_image });
		return simpleAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The image span covers the whole face code, so the field shows the picture while its text
		// keeps the code StringHelper returns for this position.
		if (parent == aspmi_phiz_gv) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageIds[position % imageIds.length]);
			ImageSpan imageSpan = new ImageSpan(this, bitmap);
			String str = StringHelper.getFaceCode(this, position);
			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(imageSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			aspmi_content_et.append(spannableString);
		} else if (parent == aspmi_photo_gv) {
			// Positions below photos.size() are existing photos and open the viewer at that index;
			// the position right after the last photo opens the picker dialog instead.
			if (position != photos.size()) {

				List<PhotoItem> list = new ArrayList<PhotoItem>();
				for (int i = 0; i < photos.size(); i++) {
					PhotoItem item = new PhotoItem();
					// Each entry carries type 1 and a local path, and the viewer gets the full
					// list plus the tapped index as its start.
					item.setType(1);
					item.imagePath = photos.get(i).getPath();
					list.add(item);
				}

				Intent mIm = new Intent(this, PhotoActivity.class);
				mIm.putExtra("isFriends", false);
				mIm.putExtra("ID", position);
				mIm.putExtra("photos", (Serializable) list);
				startActivity(mIm);
			} else {
				showPhotoDialog();
			}
		}
	}

	// Builds a new dialog on each call and stores it in photoDialog, which onClick dismisses
	// before acting on a button.
	private void showPhotoDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_animal_icon, null);
		photoDialog = new AlertDialog.Builder(this).create();
		photoDialog.setView(view, 0, 0, 0, 0);
		photoDialog.setCanceledOnTouchOutside(false);
		photoDialog.show();
		Button btn_paizhao = (Button) view.findViewById(R.id.btn_paizhao);// 拍照
		Button btn_xiangce = (Button) view.findViewById(R.id.btn_xiangce);// 本地相册
		Button btn_delete = (Button) view.findViewById(R.id.btn_delete);// gif
		// The third button is shown and relabelled for picking a GIF.
		btn_delete.setVisibility(View.VISIBLE);
		btn_delete.setText("Gif动画(最多三张)");
		btn_paizhao.setOnClickListener(this);
		btn_xiangce.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		photoDialog.getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		if (parent == aspmi_photo_gv) {
			// The cell after the last photo can't be deleted. Confirming removes the same index
			// from photos, isGif and the adapter, which keeps all three aligned.
			if (position != photos.size()) {
				BaseDialog.getDialog(this, "提示", "确认要删除照片么?", "确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						photos.remove(position);
						isGif.remove(position);
						photoGridAdapter.removePhoto(position);
						photoGridAdapter.notifyDataSetChanged();
					}
				}, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
			}
		}
		// Always consumes the long press, so no tap follows it.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String[] proj;
		Cursor cursor;
		switch (requestCode) {
		// Handled as the GIF file chooser result: the last path segment must be non-empty, and the
		// text after the last dot must be ".gif" in any letter case.
		case 4:// 文件选择器
			if (data != null) {
				Uri gifUri = data.getData();
				if (null == gifUri || gifUri.equals("")) {
					showToast("未获取到文件，请重新获取");
				} else {
					// Gif图片
					String url = UriHelper.getPath(AddMomentActivity.this, gifUri);

					if (null == url || url.equals("")) {
						showToast("未获取到文件，请重新获取");
					} else {
						String fileName = url.substring(url.lastIndexOf("/") + 1);
						if (fileName.equals("")) {
							showToast("未获取到文件，请重新获取");
						} else {
							int idx = url.lastIndexOf(".");
							// A result of idx <= 0 also covers a path whose only dot is at its
							// start.
							if (idx <= 0) {
								showToast("文件类型不正确，请选择Gif动画");
							} else {
								String suffix = url.substring(idx);
								if (suffix.toLowerCase().equals(".gif")) {// GIF文件
									if (photoGridAdapter != null && photos != null) {
										File file = new File(url);
										long size = FileUtils.getFileSize(file);// 获取文件大小
										if (size == 0) {
											showToast("未找到图片");
										} else {
											// A file is refused only above 5 MiB: 6291456 bytes
											// gives 6.0 > 5 and is refused, while a 3 MiB file
											// passes.
											if (size > 2014 && size / (1024.0 * 1024) > 5) {
												showToast("图片过大,请选择小于5M的图片");
											} else {
												// The adapter is cleared and then refilled from
												// photos so that it shows the updated list.
												photoGridAdapter.clearPhots();
												photoGridAdapter.notifyDataSetChanged();
												photos.add(file);
												isGif.add(true);
												photoGridAdapter.putPhotos(photos);
												photoGridAdapter.notifyDataSetChanged();
											}
										}
									} else {
										showToast("未找到图片");
									}

								} else {
									showToast("文件类型不正确，请选择Gif动画");
								}
							}
						}

					}

				}

			}
			break;
		case 1001:// 相册
			// Only a successful pick that returns data is handled, and the SD card must be present
			// because setPhotoGridView saves a copy there.
			if (data != null && resultCode == RESULT_OK) {
				if (!FileUtils.isSdcardExist()) {
					showToast("SD卡不可用,请检查");
					break;
				}

				Uri uri = data.getData();
				if (uri != null) {
					// Asks the media provider for the file path and the stored rotation in
					// degrees.
					proj = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
					cursor = managedQuery(uri, proj, // Which columns to
														// return
							null, // WHERE clause; which rows to return (all
									// rows)
							null, // WHERE clause selection arguments (none)
							null); // Order-by clause
					if (cursor != null) {
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						int orientation_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

						if (cursor.getCount() > 0 && cursor.moveToFirst()) {
							String path = cursor.getString(column_index);
							String orientation = cursor.getString(orientation_index);
							int angle = 0;
							// A missing or empty orientation means no rotation; for example, "90"
							// makes setPhotoGridView rotate the bitmap by 90 degrees.
							if (orientation != null && !"".equals(orientation)) {
								angle = Integer.parseInt(orientation);
							}
							setPhotoGridView(path, angle);
						}
					} else {
						// Without a cursor, the path of the URI itself is used, with no rotation.
						String path = uri.getPath();
						setPhotoGridView(path, 0);
					}
				}
			}
			break;
		case 1002:// 拍照
			if (resultCode == RESULT_OK) {
				// The camera screen returns the path of its saved image in "ImgUrl".
				String path = data.getStringExtra("ImgUrl");
				if (path == null || path.equals("")) {
					showToast("未获取到图片，请选择其他方式获取");
				} else {
					setPhotoGridView(path, 0);
				}
			}
			break;
		}
	}

	// Each picture is decoded, rotated when angle is non-zero, and written as a JPEG at quality 75
	// to the path PhotoUtils.savePhotoToSDCard returns. That copy, not the source file, is what
	// gets attached and uploaded.
	private void setPhotoGridView(String path, int angle) {
		if (photoGridAdapter != null && photos != null) {
			try {
				photoGridAdapter.clearPhots();
				photoGridAdapter.notifyDataSetChanged();
				Bitmap bm = PhotoUtils.createBitmap(path, 1);
				if (angle != 0) {
					Matrix m = new Matrix();
					m.setRotate(angle);
					// Rotates the whole bitmap with filtering; the width and height swap for 90 or
					// 270 degrees.
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
				}
				String s = PhotoUtils.savePhotoToSDCard(bm);
				FileOutputStream fos = new FileOutputStream(new File(s));
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 75, fos);
					fos.flush();
				} finally {
					// The stream is closed even if compress or flush throws.
					fos.close();
				}
				photos.add(new File(s));
				isGif.add(false);
				photoGridAdapter.putPhotos(photos);
				photoGridAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
				// The adapter was cleared at the start, so on failure it is refilled from the
				// unchanged photos list to keep the grid from showing empty.
				photoGridAdapter.putPhotos(photos);
				photoGridAdapter.notifyDataSetChanged();
				showToast("未找到图片");
			}
		} else {
			showToast("未找到图片");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Counts the characters of the raw text, so each face adds the full length of its code
		// rather than one.
		int length = aspmi_content_et.getText().toString().length();
		aspmi_content_num_tv.setText(length + "/1000字");
	}

	@Override
	public void onResultSuccess(int mHttpId, List<String> result) {
		if (mHttpId == 100) {
			if (result != null) {
				String success = result.get(0);
				if (success == null) {
					mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
				} else {
					Message message = mHandler.obtainMessage(SEND_MOMENT_SUCC);
					message.obj = success.trim();
					mHandler.sendMessage(message);
				}
			} else {
				mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
			}
		}
	}

	@Override
	public void onResultFailure(int mHttpId) {
		// Any failure for request 100 shows the generic failure toast and re-enables sending
		// through mHandler.
		if (mHttpId == 100) {
			mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
		}
	}
}
