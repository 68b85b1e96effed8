/*
 * Shows the signed-in user's pets, or a read-only list of pets passed in by the caller, in a list
 * view. For the user's own pets it loads the list from the server in the background. This activity
 * receives the result as its JsonResultListener and copies it into the adapter's list, then posts
 * a message to mHandler to redraw. Tapping a pet opens its details, the action bar adds a pet, and
 * a long press asks before deleting. A result code of OK from either screen reloads the list.
 * Tourist accounts get a register prompt instead of these actions.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pet.client.PetApplication;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.bean.PetInfolist;
import com.pet.client.net.protocol.PetInfoListProtocol;
import com.pet.client.net.protocol.UserNameProtocol;
import com.pet.client.ui.adapter.MyPetAdapter;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.account.Account;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MyPetListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, JsonResultListener,
		AdapterView.OnItemLongClickListener {
	ProgressDialogHelper dialogHelper;

	/**
	 * Message codes for mHandler, each selecting a failure toast; the literal 10 used elsewhere
	 * means the pet list changed.
	 */
	private static final int ERROR1 = 110;
	private static final int ERROR2 = 111;
	private static final int ERROR3 = 112;
	private static final int ERROR4 = 113;
	/**
	 * Backing list of the adapter. setupView replaces this initial list before building the
	 * adapter, so later code must change the list in place (clear, addAll, remove) rather than
	 * assign a new one.
	 */
	List<PetInfolist> infos = new ArrayList<PetInfolist>();
	/**
	 * True when showing the user's own pets. Read from the "isMe" extra, defaulting to true. False
	 * skips the server load, the add button and the click listeners.
	 */
	private boolean isMe = true;
	MyPetAdapter adapter;

	/**
	 * Created on the thread that constructs the activity, so the list and button updates below run
	 * there, whichever thread posted the message.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 10:
				// Keeps the add button only while there are fewer than five pets. With 4 pets it
				// gets its label; with 5 it is given a null label.
				if (infos.size()<5) {
					getActivityHelper().setupActionRightButton("添加", MyPetListActivity.this);
				} else {
					getActivityHelper().setupActionRightButton(null, MyPetListActivity.this);
				}
				adapter.notifyDataSetChanged();
				break;

			case ERROR1:
				showToast("宠物很顽强删除失败");

				break;

			case ERROR2:
				showToast("请求异常");
				break;
			case ERROR3:
				showToast("请求发送失败,没有返回数据");
				break;

			case ERROR4:
				showToast("没有网络");
				break;

			default:
				break;
			}

		}
	};

	public static final Intent createIntent(Context ctx) {
		Intent mIm = new Intent(ctx, MyPetListActivity.class);
		return mIm;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tourist and member page names must match the pair ended in onPause.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristMyPetListActivity"); // 统计页面
		} else {
			MobclickAgent.onPageStart("MyPetListActivity"); // 统计页面
		}
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristMyPetListActivity");
		} else {
			MobclickAgent.onPageEnd("MyPetListActivity");
		}
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_mypet_list);
		dialogHelper = new ProgressDialogHelper(MyPetListActivity.this);
		// Must be read before setupRootLayout, because setupActionBar and setupView both branch on
		// it.
		isMe = getIntent().getBooleanExtra("isMe", true);
		setupRootLayout();
		if (isMe) {
			startPetJSONAsClient();

		} else {
			// In read-only mode the pets come serialized under "petInfoLists". The extra must be
			// present, because ArrayList.addAll throws on null.
			infos.addAll((List<PetInfolist>) getIntent().getSerializableExtra(
					"petInfoLists"));
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the list request from the stored username and the MD5 of the stored password, then
	 * runs it off the UI thread. The reply reaches onResultSucc or onResultFail on this activity.
	 */
	private void startPetJSONAsClient() {
		if (!NetworkHelper.isNetworkAvailable(this)) {
			ToastHelper.showTextToast(this, "手机还没有联网哦");
			// Dismisses the loading dialog, which onActivityResult may already have shown before
			// calling here.
			dialogHelper.dismissDialog();

			return;
		}
		dialogHelper.showLoading("获取宠物信息中......");

		Account _account = PetApplication.getXClient().getAccount();
		String _user = _account.getUsername();
		String _enPw = _account.getPassword();
		PetInfoListProtocol petInfoProtocol = new PetInfoListProtocol(10);
		petInfoProtocol.setUrl(HttpConfig.buildGetPetList(_user,
				Md5.encode(_enPw)));
		JSONAsClient client = new JSONAsClient(petInfoProtocol,
				MyPetListActivity.this);
		client.setRquestMethod((byte) 1);
		client.setResultListener(MyPetListActivity.this);
		PetApplication.getInstance().runInBackground(client);

	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();
	}

	private void setupView() {

		ListView lv_mypet = (ListView) findViewById(R.id.lv_mypet);
		// The adapter is bound to this new list, which onResultSucc and the delete callback later
		// refill.
		infos = new ArrayList<PetInfolist>();
		adapter = new MyPetAdapter(this, infos);
		lv_mypet.setAdapter(adapter);
		if (isMe) {
			lv_mypet.setOnItemClickListener(this);
			// Own pets only: read-only lists react to neither taps nor long presses.
			lv_mypet.setOnItemLongClickListener(this);
		}

	}

	private void setupActionBar() {
		getActivityHelper().setupActionLeftButton("返回", null, this);
		getActivityHelper().setActionBarTitle("宠物列表");
		if (isMe) {
			getActivityHelper().setupActionRightButton("添加", this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		case R.id.actionbar_btn_right: {
			if (PetApplication.getInstance().isTourist()) {
				showRegisterDialog();
			} else {
				Intent intent = new Intent(MyPetListActivity.this,
						AddPetActivity.class);
				// Shares request code 1 with the detail screen, so an OK result from either one
				// reloads the whole list in onActivityResult.
				startActivityForResult(intent, 1);
			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (PetApplication.getInstance().isTourist()) {
			showRegisterDialog();
		} else {
			Intent intent = new Intent(MyPetListActivity.this,
					MyPetInfoActivity.class);
			// The position indexes infos directly, because the adapter draws from that same list.
			intent.putExtra("info", infos.get(position));
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			dialogHelper.showLoading("更新宠物信息中");
			startPetJSONAsClient();
		}

	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// The dialog is dismissed for every state. The list is replaced only for SUCC with a
		// pet-list packet, and a null list leaves the old content shown.
		dialogHelper.dismissDialog();
		if (state == State.SUCC && PetInfoListProtocol.class.isInstance(jsonPacket)) {
			PetInfoListProtocol _protocol = (PetInfoListProtocol) jsonPacket;
			List<PetInfolist> _pInfolists = _protocol.getPetInfolist();
			if (_pInfolists != null) {
				infos.clear();
				infos.addAll(_pInfolists);
				mHandler.sendEmptyMessage(10);
			}
		}
	}

	@Override
	public void onResultFail(State state, Exception ex) {
		// Only ERROR, FAIL and NONET dismiss the dialog and post a toast; any other state changes
		// nothing.
		if (state == State.ERROR) {
			dialogHelper.dismissDialog();
			mHandler.sendEmptyMessage(ERROR2);
		} else if (state == State.FAIL) {
			dialogHelper.dismissDialog();
			mHandler.sendEmptyMessage(ERROR3);
		} else if (state == State.NONET) {
			dialogHelper.dismissDialog();
			mHandler.sendEmptyMessage(ERROR4);
		}
	}

	/**
	 * The confirm button sends a delete request for pid and, on success, removes the entry at
	 * position. Both values are captured when the dialog opens.
	 */
	private void showDeleteDialog(final int position, final String pid) {
		BaseDialog mDeleteDialog = BaseDialog.getDialog(MyPetListActivity.this,
				"提示", "确认要删除这个宠物吗?", "确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialogHelper.showLoading("删除宠物信息中......");
						// The delete reply is parsed as a user-name packet, and a non-empty name
						// counts as success.
						UserNameProtocol userNameProtocol = new UserNameProtocol(
								10);
						Account _account = PetApplication.getXClient()
								.getAccount();
						String _user = _account.getUsername();
						String _enPw = _account.getPassword();
						userNameProtocol.setUrl(HttpConfig.buildDeletePetInfo(
								_user, Md5.encode(_enPw), pid));
						JSONAsClient client = new JSONAsClient(
								userNameProtocol, MyPetListActivity.this);
						client.setRquestMethod((byte) 1);
						client.setResultListener(new JsonResultListener() {

							@Override
							public void onResultFail(State state, Exception ex) {
								if (state == State.ERROR) {
									dialogHelper.dismissDialog();
									mHandler.sendEmptyMessage(ERROR2);
								} else if (state == State.FAIL) {
									dialogHelper.dismissDialog();
									mHandler.sendEmptyMessage(ERROR3);
								} else if (state == State.NONET) {
									dialogHelper.dismissDialog();
									mHandler.sendEmptyMessage(ERROR4);
								}
							}

							@Override
							public void onResultSucc(State state,
									JSONPacket jsonPacket) {
								dialogHelper.dismissDialog();
								if (state == State.SUCC
										&& UserNameProtocol.class
												.isInstance(jsonPacket)) {
									UserNameProtocol _protocol = (UserNameProtocol) jsonPacket;
									String userName = _protocol.getUserName();
									if (userName != null && userName.length() > 0) {
										// For example, deleting the second of five pets removes
										// index 1, leaving four. Message 10 then redraws the list
										// and restores the add button.
										infos.remove(position);
										mHandler.sendEmptyMessage(10);
									} else {
										// A null or empty name means the server kept the pet, so
										// only the delete-failed toast is shown.
										mHandler.sendEmptyMessage(ERROR1);
									}
								}
							}
						});
						PetApplication.getInstance().runInBackground(client);

					}
				}, "取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		mDeleteDialog.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (PetApplication.getInstance().isTourist()) {
			showRegisterDialog();
		} else {
			showDeleteDialog(position, infos.get(position).getId());
		}
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
}
