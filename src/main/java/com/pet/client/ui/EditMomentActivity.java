/*
 * Edits an existing post, passed in as the "moment" Serializable extra. It prefills the title, the
 * content (with face images), the attached photos and the selected tag, and lets the user switch
 * between a photo grid, a face grid and a tag row. Photos are added from the gallery and removed
 * by long press. Submitting builds a URL and runs an HttpFileAsClient in the background. Its
 * success or failure callbacks post SEND_MOMENT_SUCC or SEND_MOMENT_FAIL to mHandler, which closes
 * the loading dialog on the main thread and, on success, finishes the page.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.pet.client.net.bean.MomentItem;
import com.pet.client.ui.adapter.AddMomentPhotoGridAdapter;
import com.pet.client.util.ChatFaceExpressionUtil;
import com.pet.client.util.ChatHideInput;
import com.pet.client.util.FileUtils;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.StringHelper;
import com.pet.client.util.ToastHelper;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The annotation silences lint's warning about the anonymous Handler subclass assigned to
 * mHandler.
 */
@SuppressLint("HandlerLeak")
public class EditMomentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, HttpFileResultLisener, AdapterView.OnItemLongClickListener{
	/**
	 * Message codes that the HTTP callbacks send to mHandler; success closes the page, failure
	 * keeps it open.
	 */
	private static final int SEND_MOMENT_SUCC = 10;
	private static final int SEND_MOMENT_FAIL = 11;
	private GridView aspmi_photo_gv;
	private GridView aspmi_phiz_gv;
	private LinearLayout aspmi_tag_ll;
	private EditText aspmi_content_et;
	private TextView aspmi_content_num_tv;
	private EditText aspmi_title_et;
	private ProgressDialogHelper dialogHelper;
	private BaseDialog mBackDialog;
	/**
	 * Paths of the post's existing attachments plus newly picked photos; its size goes into the
	 * upload URL, and the photo grid treats index photos.size() as the "add" cell.
	 */
	private List<File> photos = new ArrayList<File>();
	private AddMomentPhotoGridAdapter photoGridAdapter;
	/**
	 * Drawable ids filled by faceAdapter, indexed by face-grid position; a slot whose reflective
	 * lookup fails stays 0.
	 */
	private int imageIds[] = new int[32];
	/**
	 * Selected tag index from 0 to 3, or -1 for none; sent as-is when submitting.
	 */
	private int tag = -1;

	/**
	 * Read from the "moment" extra in onCreate; setupView dereferences it immediately, so the
	 * extra must be present.
	 */
	MomentItem momentItem;
	/**
	 * Adds no "moment" extra; the caller must put one on the returned Intent before starting it.
	 */
	public static final Intent createIntent(Context ctx) {
		Intent mIm = new Intent(ctx, EditMomentActivity.class);
		return mIm;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tourists are tracked under a separate page name; onPause ends whichever name was started
		// here.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristEditMomentActivity");
		}else {
			MobclickAgent.onPageStart("EditMomentActivity");
		}
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristEditMomentActivity");
		}else {
			MobclickAgent.onPageEnd("EditMomentActivity");
		}
		MobclickAgent.onPause(this);	
	}
	private void initBackDialog() {
		// Shared by the back key and the left action-bar button: confirm dismisses and finishes
		// the activity, cancel just closes the dialog and keeps the edits.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard stays hidden on entry so the prefilled fields are visible first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.root_add_moment);
		// Null if the extra is missing.
		momentItem = (MomentItem) getIntent().getSerializableExtra("moment");

		// Must follow setContentView, because setupView looks up views in that layout.
		setupRootLayout();
	}

	private void setupRootLayout(){
		setupActionBar();
		setupView();
		initBackDialog();
	}

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle("编辑帖子");
		// Passing this routes the button's click to onClick under actionbar_btn_left.
		getActivityHelper().setupActionLeftButton("返回", null, this);
	}
	private void setupView(){
		dialogHelper = new ProgressDialogHelper(this);
		aspmi_photo_gv = (GridView) findViewById(R.id.aspmi_photo_gv);
		aspmi_phiz_gv = (GridView) findViewById(R.id.aspmi_phiz_gv);
		aspmi_tag_ll = (LinearLayout) findViewById(R.id.aspmi_tag_ll);
		aspmi_title_et = (EditText)findViewById(R.id.aspmi_title_et);
		aspmi_title_et.setText(momentItem.getSubject());
		aspmi_content_et = (EditText) findViewById(R.id.aspmi_content_et);

		
		// Pattern for face names from face_000 to face_099 and face_100 to face_107, used to find
		// face names in the converted text and turn them into images.
		String faceImg = "face_0[0-9]{2}|face_10[0-7]";
		// On any of the caught exceptions the trace is logged and the content field keeps its
		// layout default.
		try {
			// Server text is first turned into face names, then into a SpannableString whose
			// matching names are replaced by images.
			String content = StringHelper.httpStringToFaceName(EditMomentActivity.this,
					momentItem.getText());
			SpannableString spannableString = ChatFaceExpressionUtil.getExpressionString(
					EditMomentActivity.this,content,faceImg,false);
			aspmi_content_et.setText(spannableString);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		
		aspmi_content_num_tv = (TextView) findViewById(R.id.aspmi_content_num_tv);
		// Registered after the content is set, so the prefilled text does not update the counter;
		// only later edits do.
		aspmi_content_et.addTextChangedListener(this);

		momentItem.getPostattach();
		// Attachments are read only when getAttach() is nonzero; each getPostattach() entry is
		// cast to a String path and wrapped in a File.
		if (momentItem.getAttach() != 0) {
			for (int i = 0; i < momentItem.getPostattach().size(); i++) {
				photos.add(new File((String) momentItem.getPostattach().get(i)));
			} 
		}

		photoGridAdapter = new AddMomentPhotoGridAdapter(this);
		photoGridAdapter.putPhotos(photos);
		aspmi_photo_gv.setAdapter(photoGridAdapter);
		aspmi_photo_gv.setOnItemClickListener(this);
		// Long-press deletes a photo (see onItemLongClick); the face grid gets only click
		// handling.
		aspmi_photo_gv.setOnItemLongClickListener(this);
		aspmi_phiz_gv.setOnItemClickListener(this);
		aspmi_phiz_gv.setAdapter(faceAdapter());
		

		// Maps the label to a tag index: "1" to 0 and "4" to 3, so "3" gives 2 (交易). Null or any
		// other value gives -1, meaning nothing is highlighted.
		String  lable = momentItem.getLable();

		if (lable == null) {
			tag = -1;
		} else {
			if (lable.equals("1")) {
				tag = 0;
			}else if(lable.equals("2")){
				tag = 1;
			}else if(lable.equals("3")){
				tag = 2;
			}else if(lable.equals("4")) {
				tag = 3;
			}else {
				tag = -1;
			}
		}
		addAllTagButton(tag);

	}
	/**
	 * Builds the row only while it is empty, so a repeated call does not add a second set of
	 * buttons.
	 */
	private void addAllTagButton(int select) {
		if (aspmi_tag_ll.getChildCount() <=0) {

			if (select == 0) {
				addTagButton("求助", 0, true);
			}else {
				addTagButton("求助", 0, false);
			}
			addTagButton("萌照", 1, select == 1);
			addTagButton("交易", 2, select == 2);
			addTagButton("领养", 3, select == 3);
		}
	}

	/**
	 * Inserts the button at child position index. addView throws if index exceeds the current
	 * child count, so callers add the buttons in order 0 to 3.
	 */
	private void addTagButton(String text, final int index,boolean check) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(4, 0, 4, 0);
		Button button = new Button(this);
		button.setText(text);
		button.setBackgroundResource(R.drawable.tag_bg);
		button.setPadding(10, 10, 10, 10);
		// The selected tag gets the accent text colour, and every other tag gets grey.
		if (check) {
			button.setTextColor(Color.parseColor("#05C0AB"));
		} else {
			button.setTextColor(Color.parseColor("#7e7d7d"));
		}
		button.setTextSize(14);
		button.setLayoutParams(lp);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the selected tag clears the selection; tapping another selects it.
				// Either way the row is rebuilt with all four buttons, so at most one is
				// highlighted.
				if (tag == index) {
					//全部设为非选中
					tag = -1;
					// Clears the children without requesting layout; the addView calls that follow
					// trigger the relayout.
					aspmi_tag_ll.removeAllViewsInLayout();
					addTagButton("求助", 0, false);
					addTagButton("萌照", 1, false);
					addTagButton("交易", 2, false);
					addTagButton("领养", 3, false);
				}else {
					tag = index;
					switch (index) {
					case 0:
						//0设为选中，其余非选中
						aspmi_tag_ll.removeAllViewsInLayout();
						addTagButton("求助", 0, true);
						addTagButton("萌照", 1, false);
						addTagButton("交易", 2, false);
						addTagButton("领养", 3, false);
						break;
					case 1:
						//1设为选中，其余非选中
						aspmi_tag_ll.removeAllViewsInLayout();
						addTagButton("求助", 0, false);
						addTagButton("萌照", 1, true);
						addTagButton("交易", 2, false);
						addTagButton("领养", 3, false);
						break;
					case 2:
						//2设为选中，其余非选中
						aspmi_tag_ll.removeAllViewsInLayout();
						addTagButton("求助", 0, false);
						addTagButton("萌照", 1, false);
						addTagButton("交易", 2, true);
						addTagButton("领养", 3, false);
						break;
					case 3:
						//3设为选中，其余非选中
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
		aspmi_tag_ll.addView(button, index);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The confirm dialog decides whether the page closes.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Consuming the key prevents the default finish.
			mBackDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left://返回
			mBackDialog.show();
			break;
		case R.id.aspmi_photo_btn:
			// Each panel button hides the keyboard and toggles its panel; opening one first hides
			// all three through setHideOther, so only one panel is shown at a time.
			ChatHideInput.hideInput(this);
			if (aspmi_photo_gv.getVisibility() == View.GONE) {
				setHideOther();
				aspmi_photo_gv.setVisibility(View.VISIBLE);
			} else {
				aspmi_photo_gv.setVisibility(View.GONE);
			}
			break;
		case R.id.aspmi_phiz_btn:
			ChatHideInput.hideInput(this);
			if (aspmi_phiz_gv.getVisibility() == View.GONE) {
				setHideOther();
				aspmi_phiz_gv.setVisibility(View.VISIBLE);
			} else {
				aspmi_phiz_gv.setVisibility(View.GONE);
			}
			break;
		case R.id.aspmi_tag_btn:
			ChatHideInput.hideInput(this);
			if (aspmi_tag_ll.getVisibility() == View.GONE) {
				setHideOther();
				aspmi_tag_ll.setVisibility(View.VISIBLE);
			} else {
				aspmi_tag_ll.setVisibility(View.GONE);
			}
			break;
			//发送
		case R.id.send_aspmi_btn:
			submit();
			break;
		default:
			break;
		}
	}

	private void submit() {
		// The title is checked first, so only the first empty field gets focus and an error.
		if (isNull(aspmi_title_et)) {
			aspmi_title_et.requestFocus();
			aspmi_title_et.setError("标题不能为空");
		} else if (isNull(aspmi_content_et)) {
			aspmi_content_et.requestFocus();
			aspmi_content_et.setError("内容不能为空");
		} else {
			// mHandler dismisses this dialog on either outcome.
			dialogHelper.showLoading("修改中.....");
			String title = aspmi_title_et.getText().toString().trim();
			String content = aspmi_content_et.getText().toString().trim();
			String userid = PetApplication.getInstance().getUserId_2();
			// The URL carries the user id, title, tag, IP, photo count and an empty last argument;
			// the content text travels with the files in the request built with id 100.
			String url = HttpConfig.buildAddMoment(userid, title,  tag, PetApplication.getInstance().getIp(), photos.size(),"");
			HttpFileAsClient http = new HttpFileAsClient(100, url, this, photos, content);
			http.setHttpFileResultLisener(this);
			// Runs off the UI thread; the result callbacks only post messages, leaving view work
			// to mHandler.
			PetApplication.getInstance().runInBackground(http);
		}
	}

	/**
	 * Text that is empty after trimming counts as empty, so a field of only spaces fails
	 * validation.
	 */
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

	/**
	 * Looks up the 32 face drawables by field name, zero-padded to three digits: 7 becomes face_007
	 * and 23 becomes face_023. If a lookup fails, that slot keeps 0.
	 */
	private SimpleAdapter faceAdapter() {
		// Each drawable field's value is read through reflection as the resource id, converted
		// with toString and parseInt, and stored in imageIds.
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 32; i++) {
			try {
				int resourceId;
				// 0~9
				if (i < 10) {
					resourceId = Integer.parseInt(R.drawable.class
							.getDeclaredField("face_00" + i).get(null).toString());
					imageIds[i] = resourceId;
					// 10~99
				} else if (i < 100) {
					resourceId = Integer.parseInt(R.drawable.class
							.getDeclaredField("face_0" + i).get(null).toString());
					imageIds[i] = resourceId;
				} else {
					resourceId = Integer.parseInt(R.drawable.class
							.getDeclaredField("face_" + i).get(null).toString());
					imageIds[i] = resourceId;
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
			// A map is added even when the lookup failed, so grid position i always matches
			// imageIds[i].
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", imageIds[i]);
			listItems.add(listItem);
		}
		// SimpleAdapter binds each int under "image" to the item's image view as a drawable
		// resource.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.add_moment_face_gridview_item, new String[] { "image" },
				new int[] { R.id.add_moment_face_gridview_image });
		return simpleAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// A face tap decodes that face's drawable and puts it in an ImageSpan over the face code
		// text, then appends it. The field therefore stores the code while showing the picture,
		// and the modulo keeps position within 0 to 31.
		if (parent == aspmi_phiz_gv) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					imageIds[position % imageIds.length]);
			ImageSpan imageSpan = new ImageSpan(this, bitmap);
			String str = StringHelper.getFaceCode(this, position);
			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(imageSpan, 0, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			aspmi_content_et.append(spannableString);
		} else if (parent == aspmi_photo_gv) {
			// The cell just after the last photo is the add cell; it opens ActivityGallery with
			// request 1001, and onActivityResult handles the result.
			if (position == photos.size()) {//通过相册添加
				Intent FalleryIntent = new Intent(this,ActivityGallery.class);
				startActivityForResult(FalleryIntent, 1001);
			} else {
				// Any other cell opens the viewer on every photo's path, each as a type-1
				// PhotoItem, starting at the tapped position.
				List<PhotoItem> list = new ArrayList<PhotoItem>();
				for (int i = 0; i < photos.size(); i++) {
					PhotoItem item = new PhotoItem();
					item.setType(1);
					item.imagePath = photos.get(i).getPath();
					list.add(item);
				}
				Intent mIm = new Intent(this, PhotoActivity.class);
				mIm.putExtra("isFriends", false);
				mIm.putExtra("ID", position);
				mIm.putExtra("photos", (Serializable) list);
				startActivity(mIm);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Long-pressing a photo other than the add cell asks for confirmation, then removes it
		// from both photos and the adapter at the same position. Returning true consumes the long
		// press, so no click follows.
		if(parent == aspmi_photo_gv){
			if (position != photos.size()) {
				BaseDialog.getDialog(this, "提示", "确认要删除照片么?", "确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						photos.remove(position);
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
		return true;
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2 returns a file path in the "path" extra; requests 1000 and 1001 return a
		// content Uri in the data.
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				String path = data.getStringExtra("path");
				if (path != null) {
					photos.add(new File(path));
					photoGridAdapter.putPhotos(photos);
					photoGridAdapter.notifyDataSetChanged();
				}
			}
			break;
			
		case 1000:
		case 1001:
			// These early returns skip super.onActivityResult.
			if (data == null) {
				return;
			}
			if (resultCode == RESULT_OK) {
				if (!FileUtils.isSdcardExist()) {
					ToastHelper.showTextToast(this, "SD卡不可用,请检查");
					return;
				} else {
					Uri uri = data.getData();
					String path;
					if (uri != null) {
						String[] proj = {MediaStore.Images.Media.DATA,
								MediaStore.Images.ImageColumns.ORIENTATION};
						// Queries the file path and the stored orientation for the picked image.
						Cursor cursor = managedQuery(uri, proj, null, null,null);
						if (cursor!=null) {
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							int orientation_ColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
							// Only the first row is used.
							if(cursor.getCount()>0 && cursor.moveToFirst()){
								path = cursor.getString(column_index);
								String orientation = cursor.getString(orientation_ColumnIndex);
								int angle = 0;
								// The orientation is in degrees; for example "90" rotates the
								// bitmap by 90 through the Matrix below, and an empty or null
								// value means no rotation.
								if (orientation != null && !"".equals(orientation)) {
									angle = Integer.parseInt(orientation);
								}
									Bitmap bm;
									try {
										bm = PhotoUtils.createBitmap(path,1);
										if (angle != 0) {
											// 下面的方法主要作用是把图片转一个角度，也可以放大缩小等
											Matrix m = new Matrix();
											m.setRotate(angle);
											bm = Bitmap.createBitmap(bm, 0, 0,bm.getWidth(), bm.getHeight(), m, true);
										}
										// Gets a new path from PhotoUtils, then writes the
										// possibly rotated bitmap to that path as JPEG at quality
										// 75 before adding it to the grid.
										path = PhotoUtils.savePhotoToSDCard(bm);
										FileOutputStream fos = new FileOutputStream(new File(path));
										bm.compress(Bitmap.CompressFormat.JPEG, 75, fos);
										fos.close();
										photos.add(new File(path));
										photoGridAdapter.putPhotos(photos);
										photoGridAdapter.notifyDataSetChanged();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
						}else{
							// When the query returns no cursor, the Uri's own path is used as a
							// file path, and the bitmap is recycled once saved.
							path = uri.getPath();
							Bitmap bm = PhotoUtils.createBitmap(path,1);
							path = PhotoUtils.savePhotoToSDCard(bm);
							bm.recycle();
							photos.add(new File(path));
							photoGridAdapter.putPhotos(photos);
							photoGridAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
	@Override
	public void afterTextChanged(Editable s) {
		// Counts every character, including face codes, so 12 characters show as "12/1000字".
		int length = aspmi_content_et.getText().toString().length();
		aspmi_content_num_tv.setText(new StringBuilder(length + "").append("/1000字").toString());
	}
	@Override
	public void onResultSuccess(int mHttpId, List<String> result) {
		// Only the first entry of the result is checked; success needs it to equal "ok" after
		// trimming.
		if(result != null){
			String success = result.get(0);
			if(success != null && success.trim().equals("ok")){
				mHandler.sendEmptyMessage(SEND_MOMENT_SUCC);
			}else{
				mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
			}
		}else{
			mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
		}
	}
	@Override
	public void onResultFailure(int mHttpId) {
		mHandler.sendEmptyMessage(SEND_MOMENT_FAIL);
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and can touch views even though the upload callbacks come from a background task.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_MOMENT_SUCC:
				// Success closes the loading dialog and the page; failure only closes the dialog,
				// leaving the edits in place for another try.
				dialogHelper.dismissDialog();
				showToast("修改成功");
				finish();
				break;
			case SEND_MOMENT_FAIL:
				dialogHelper.dismissDialog();
				showToast("修改失败");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
}
