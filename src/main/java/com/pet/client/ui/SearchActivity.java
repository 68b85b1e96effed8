/*
 * Searches users by text through the client's SearchManager and lists the results, refreshing
 * avatars as vCards arrive. onCreate wires the views and starts a search at once when the intent
 * carries search text. startSeartch disables input and shows a progress dialog until the result
 * comes back. Both listener callbacks update the adapter's contacts and avatars and post message
 * 10, and tapping a result opens that user's detail screen.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pet.client.PetApplication;
import com.pet.client.ui.adapter.SearchAdapter;
import com.pet.client.util.StringHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.roster.ContactItem;
import com.quarafen.core.roster.ContactsManager;
import com.quarafen.core.search.SearchItem;
import com.quarafen.core.search.SearchManager;
import com.quarafen.core.search.onSearchResultListener;
import com.quarafen.core.vcard.VCardHttpManager;
import com.quarafen.core.vcard.VCardListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 搜索的主界面
 * 
 */
@SuppressLint("HandlerLeak")
public final class SearchActivity extends BaseActivity implements
		View.OnClickListener, onSearchResultListener, AdapterView.OnItemClickListener,VCardListener {

	ListView lv;
	/**
	 * Set only when isLogin() holds in onCreate; startSeartch calls it, so searching relies on a
	 * logged-in session.
	 */
	SearchManager mSearchManager;
	Button btn_search;
	EditText et_search;

	SearchAdapter mSearchAdapter;
	/**
	 * Fetched only for logged-in non-tourists; its contacts are copied once into contacts in
	 * onCreate.
	 */
	ContactsManager mContactsManager;
	
	VCardHttpManager mVCardManager;

	View inputView;

	/**
	 * 跳转到我的搜索首页
	 */
	public static final Intent createIntent(Context ctx) {
		Intent mIm = new Intent(ctx, SearchActivity.class);
		return mIm;
	}

	public static final String KEY_SEARCH_TEXT = "key_seartch";

	/**
	 * Also stores the text under KEY_SEARCH_TEXT, which onCreate reads to start a search straight
	 * away.
	 */
	public static final Intent createIntent(Context ctx, String searchText) {
		Intent mIm = new Intent(ctx, SearchActivity.class);

		mIm.putExtra(KEY_SEARCH_TEXT, searchText);

		return mIm;
	}
	
	/**
	 * 获取传过来的搜索文本
	 */
	protected String getSeartchText() {
		return getIntent().getStringExtra(KEY_SEARCH_TEXT);
	}
	
	/**
	 * onSearchResult and onVCardChanged both post message 10 instead of touching the list. The
	 * list change (a search result comes as the message's object), the adapter refresh and the
	 * re-enabling of input then run on the thread that created this handler.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				if (msg.obj != null) {
					datalist.clear();
					datalist.addAll((List<SearchItem>) msg.obj);
				}
				mSearchAdapter.notifyDataSetChanged();
				// Only a search result (message 10 with an object) ends the search; vCard
				// refreshes also send message 10, without one, and leave input and dialog alone.
				if (msg.obj != null) {
					btn_search.setEnabled(true);
					et_search.setEnabled(true);
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
				}
				break;
			}
		}

	};
	
	@Override
    protected void onResume() {
        super.onResume();
        
        if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristSearchActivity");
		}else {
			MobclickAgent.onPageStart("SearchActivity");
		}
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        
        if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristSearchActivity");
		}else {
			MobclickAgent.onPageEnd("SearchActivity");
		}
        MobclickAgent.onPause(this);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_search);

		String searchText = getSeartchText();

		// Search and vCard managers come from the logged-in client; tourists get these but not the
		// roster, so contacts stays empty for them.
		if (isLogin()) {
			mSearchManager = getXClient().getSearchManager();
			
			mVCardManager = getXClient().getVCardHttpManager();
				
			mVCardManager.addVCardListener(this);
			
			if (!PetApplication.getInstance().isTourist()) {				 
				mContactsManager = getXClient().getRosterManager();
				contacts.putAll(mContactsManager.getContactsAsMap());
			}	
		}

		getActivityHelper().setActionBarTitle(R.string.title_search);
		getActivityHelper().setupActionLeftButton(R.string.btn_back, this);

		lv = (ListView) findViewById(R.id.lv_search);
		btn_search = (Button) findViewById(R.id.btn_search);
		et_search = (EditText) findViewById(R.id.et_search);

		inputView = findViewById(R.id.search_view);

		btn_search.setOnClickListener(this);

		// Search text from the intent starts a search before the adapter is created below; results
		// reach the list only through mHandler.
		if (StringHelper.isText(searchText)) {
			startSeartch(searchText);
		}
		
		// The adapter is given datalist itself, so when mHandler clears and refills datalist, the
		// list shows the new items after notifyDataSetChanged.
		mSearchAdapter = new SearchAdapter(this, datalist);
		mSearchAdapter.putAllContact(contacts);
		lv.setAdapter(mSearchAdapter);
		
		lv.setOnItemClickListener(this);

	}

	/**
	 * Kept so mHandler and onDestroy can dismiss it; set back to null after dismissal.
	 */
	ProgressDialog dialog = null;

	/**
	 * 开始查询
	 */
	protected void startSeartch(String seartch) {

		// Input stays disabled until message 10 arrives with a search result.
		dialog = new ProgressDialog(this);
		dialog.setTitle("正在搜索");
		dialog.setMessage("正在搜索中....");
		dialog.show();
		btn_search.setEnabled(false);
		et_search.setEnabled(false);
		mSearchManager.onSearchAsyn(seartch, this);
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity's window, and removing the
		// listener stops vCard callbacks into a destroyed activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		if (mVCardManager != null) {
			mVCardManager.removeVCardListener(this);
		}
	};

	/**
	 * Backing list shared with the adapter; only mHandler changes it.
	 */
	List<SearchItem> datalist = new ArrayList<SearchItem>();

	/**
	 * Roster contacts as returned by getContactsAsMap, passed to the adapter again on every result
	 * and vCard change.
	 */
	Map<String, ContactItem> contacts = new HashMap<String, ContactItem>();

	/**
	 * Hands the new result to the handler, which replaces the whole list with it. Users with no
	 * cached avatar are queued for a vCard fetch, and each fetched vCard comes back through
	 * onVCardChanged.
	 */
	@Override
	public void onSearchResult(List<SearchItem> result) {

		mSearchAdapter.putAllContact(contacts);
		mSearchAdapter.putAllAvator(mVCardManager.getAvators());

		for (SearchItem _item : result) {
			// Only users with no avatar item in the vCard manager are queued, so users already
			// cached trigger no fetch.
			if(mVCardManager.getAvatarItem(_item.getUser())==null){
				mVCardManager.addToQueue(_item.getUser());
			}
		}

		mHandler.obtainMessage(10, result).sendToTarget();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		case R.id.btn_search:
			// Tourists get the register dialog instead of a search; input that StringHelper.isText
			// rejects gets an error on the field and takes focus.
			if (!PetApplication.getInstance().isTourist()) {
				String input = et_search.getText().toString();

				if (StringHelper.isText(input)) {
					startSeartch(input);
				} else {
					et_search.setError("请输入搜索内容");
					et_search.requestFocus();
				}
			}else {
				showRegisterDialog();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the detail screen for the tapped result, with its user under the "user" extra.
		SearchItem _item = mSearchAdapter.getItem(position);
		
		Intent mIm = new Intent(this,StrangerUserDetailActivity.class);
		mIm.putExtra("user", _item.getUser());
		startActivity(mIm);
	}

	@Override
	public void onVCardChanged(String jid, String hash) {
		// Does nothing if the manager was never set; otherwise it pushes contacts and avatars to
		// the adapter and sends an empty message 10, which redraws the list without ending a
		// search.
		if (mVCardManager!=null) {
			mSearchAdapter.putAllContact(contacts);
			mSearchAdapter.putAllAvator(mVCardManager.getAvators());
			mHandler.sendEmptyMessage(10);
		}
	}

}
