/*
 * Lets the user pick a pet category in a dialog-styled screen and returns the choice to the
 * caller. On creation it uses the category list cached in PetApplication, or fetches it over the
 * network if that list is empty. The fetch callbacks post to mHandler, which caches the list and
 * builds the views. The spinner lists top-level entries, and picking one fills the grid with that
 * entry's family. Tapping a grid cell records a name and id, which the confirm button returns
 * through setResult as the extras content and id.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pet.client.PetApplication;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.bean.PetInfo;
import com.pet.client.net.protocol.PetInfoProtocol;
import com.pet.client.util.ActivityUtil;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.x.clinet.R;
import com.quarafen.core.account.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * mHandler is an anonymous inner Handler and so holds a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class SelectSortDialogActivity extends Activity implements View.OnClickListener, JsonResultListener {

	private TextView assd_sort_tv; 
	private GridView assd_sort_gv; 
	/**
	 * Top-level entries shown by the spinner; each entry's getFamily() supplies the grid items. It
	 * is replaced by the cached or fetched list before InitView runs.
	 */
	private List<PetInfo> petInfos = new ArrayList<PetInfo>();
	/**
	 * Empty means no grid item is chosen. Confirm refuses to finish while it is empty, and every
	 * spinner selection resets it.
	 */
	private String selectSortId = "";
	private String selectSortContent = "";
	/**
	 * Message codes for mHandler. The callbacks post the literals 0 and 1, so these values must
	 * stay equal to them.
	 */
	private static final int SUCC = 0;
	private static final int FAIL = 1;
	ProgressDialogHelper dialogHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(SelectSortDialogActivity.this).onAppStart();

		dialogHelper = new ProgressDialogHelper(this);

		// InitView runs only once a non-empty list exists, either here from the cache or later
		// from the SUCC message, so no layout is set while the request is in flight.
		if (PetApplication.getInstance().getPetInfos().size() == 0) {
			startHttpAsPetInfo();
		}
		else {
			petInfos = PetApplication.getInstance().getPetInfos();
			InitView();
		}
	}
	
	private void startHttpAsPetInfo() {
		// With no network the method returns after the toast, before showing the loading dialog or
		// sending any request.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			ToastHelper.showTextToast(this, "手机还没有联网哦");
			return;
		}

		dialogHelper.showLoadingDialog("获取信息中.....");

		// The URL carries the username and the MD5 of the stored password. The request goes to
		// PetApplication.runInBackground and reports back to onResultSucc or onResultFail on this
		// activity.
		PetInfoProtocol petInfo = new PetInfoProtocol(10);
		Account _account = PetApplication.getXClient().getAccount();
		String _user = _account.getUsername();
		String _enPw = _account.getPassword();
		String _url = HttpConfig.buildPetInfoListUrl(_user, Md5.encode(_enPw));

		petInfo.setUrl(_url);

		JSONAsClient client = new JSONAsClient(petInfo, this);
		client.setRquestMethod((byte) 1);
		client.setResultListener(this);
		PetApplication.getInstance().runInBackground(client);
	}
	
	private String[] mItems;
	private void InitView() {
		setContentView(R.layout.activity_select_sort_dialog);

		LinearLayout assd_ll = (LinearLayout) findViewById(R.id.assd_ll);
		// The panel is 4/5 of the window width, with height wrapping its content; a 1080 px window
		// gives 1080*4/5 = 864 px.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ActivityUtil.getWindowsWidth(this)*4/5, FrameLayout.LayoutParams.WRAP_CONTENT);
		assd_ll.setLayoutParams(params);
		
		assd_sort_tv = (TextView) findViewById(R.id.assd_sort_tv);
		assd_sort_gv = (GridView) findViewById(R.id.assd_sort_gv);
		Spinner assd_sort_spinner = (Spinner) findViewById(R.id.assd_sort_spinner);
		
		// Labels are built in the same order as petInfos, so spinner position i maps to
		// petInfos.get(i).
		mItems = new String[petInfos.size()];
		
		for (int i = 0; i < mItems.length; i++) {
			mItems[i] = petInfos.get(i).getSname();
		}
	
		ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this, R.layout.my_simple_spinner_item,
				mItems);
		assd_sort_spinner.setAdapter(_Adapter);
		assd_sort_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Changing the top-level entry rebuilds the grid and drops the earlier grid
				// choice, so an id from another family cannot be confirmed. selectSortContent and
				// the label text keep their old values.
				AddSort(petInfos.get(arg2).getFamily());
				selectSortId = "";
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		Button assd_sort_cancel_btn = (Button) findViewById(R.id.assd_sort_cancel_btn);
		assd_sort_cancel_btn.setOnClickListener(this);
		Button assd_sort_confirm_btn = (Button) findViewById(R.id.assd_sort_confirm_btn);
		assd_sort_confirm_btn.setOnClickListener(this);
	}

	private void AddSort(List<PetInfo> family) {
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        
        // Each grid cell is a map. Only ItemText is bound to the cell's text view, and id rides
        // along for ItemClickListener to read.
        for (int i = 0; i < family.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemText", family.get(i).getSname());
            map.put("id", family.get(i).getId());
            lstImageItem.add(map);
        }
        
        SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
                                                      R.layout.select_sort_dialog_gridview_item,
                                                      new String[] { "ItemText"},
                                                      new int[] { R.id.ssdgi_tv});

        assd_sort_gv.setAdapter(saImageItems);
        assd_sort_gv.setOnItemClickListener(new ItemClickListener());
	}
	
    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> arg0,
                                View arg1,int arg2,long arg3) {
            // The item is the HashMap built in AddSort, so the keys ItemText and id must match the
            // ones used there.
            HashMap<String, Object> item = (HashMap<String, Object>) arg0.getItemAtPosition(arg2);
            final String string = (String)item.get("ItemText");
            
            selectSortContent = string;
            selectSortId = (String)item.get("id"); 

            assd_sort_tv.setText("已选择:" + string);
        }
     }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.assd_sort_cancel_btn:
			this.finish();
			break;
		case R.id.assd_sort_confirm_btn:
			// The confirm button is blocked until a grid cell has set an id. Cancel finishes
			// without setting a result.
			if (selectSortId.equals("")) {
				ToastHelper.showTextToast(this, "请选择宠物种类");
				break;
			}

			Intent data = new Intent();
			data.putExtra("content", selectSortContent);
			data.putExtra("id", selectSortId);
			setResult(RESULT_OK, data);
			this.finish();
			break;
		}
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Success requires a SUCC state, a PetInfoProtocol packet and a non-empty list. Every
		// other case, including an empty list, falls through to onResultFail.
		if (state == State.SUCC) {
			if (jsonPacket != null && PetInfoProtocol.class.isInstance(jsonPacket)) {
				PetInfoProtocol _petInfo = (PetInfoProtocol)jsonPacket;
				List<PetInfo> petTypes = _petInfo.getPetInfoList();
				if (petTypes != null && petTypes.size() > 0) {
					Message msg = mHandler.obtainMessage();
					msg.obj = petTypes;
					msg.what = 0;
					mHandler.sendMessage(msg);
					return;
				}
			}
		}
		onResultFail(state, null);
	}

	@Override
	public void onResultFail(State state, Exception ex) {
		// Posts to mHandler instead of touching views here, so the toast and the dialog dismissal
		// run on the handler's thread, whatever thread delivered the result.
		Message msg = mHandler.obtainMessage();
		msg.what = 1;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Created on the thread that constructs the activity, so InitView and the toast run there.
	 * Both branches end by dismissing the loading dialog.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCC:
				petInfos = (List<PetInfo>)msg.obj;
				// Caching the list lets later openings of this screen skip the network request.
				PetApplication.getInstance().setPetInfos(petInfos);
				InitView();
				break;
			case FAIL:
				ToastHelper.showTextToast(SelectSortDialogActivity.this, "获取宠物种类信息失败");
			}

			dialogHelper.dismissLoadingDialog();
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Tourist sessions are tracked under a separate page name. onPause picks the name the same
		// way, so start and end events pair up.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristSelectSortDialogActivity"); // 统计页面
		}
		else {
			MobclickAgent.onPageStart("SelectSortDialogActivity"); // 统计页面
		}
		MobclickAgent.onResume(this); // 统计时长
	}
	
	public void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristSelectSortDialogActivity");
		}
		else {
			MobclickAgent.onPageEnd("SelectSortDialogActivity");
		}
		MobclickAgent.onPause(this);

	}
}
