package com.pet.client.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pet.client.PetActivityManager;
import com.pet.client.PetApplication;
import com.pet.client.ui.fragment.BlogFragment;
import com.pet.client.ui.fragment.ContactsFragment;
import com.pet.client.ui.fragment.FindingFragment;
import com.pet.client.ui.fragment.MomentsFragment;
import com.pet.client.ui.fragment.PreferentialFragment;
import com.pet.client.ui.fragment.SessionFragment;
import com.quarafen.core.XClient;
import com.x.clinet.R;

/**
 * The main screen: a bar of six tabs (chats, forum, discover, offers, contacts, me) over the
 * chosen tab's page. The extra "select" picks the first tab. Tourists are asked to sign in
 * before the contacts tab; the "me" page asks them itself, row by row.
 */
public class HomeActivity extends BaseFragmentActivity implements View.OnClickListener {

	static final int[] TABS = { R.id.btn_session, R.id.btn_moment, R.id.btn_findding, R.id.btn_preferential,
			R.id.btn_contacts, R.id.btn_blog };

	private int selected = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_main);
		for (int id : TABS) {
			findViewById(id).setOnClickListener(this);
		}
		select(getIntent().getIntExtra("select", 0));
	}

	@Override
	public void onClick(View v) {
		// The contacts page's search button.
		if (v.getId() == R.id.btn_search) {
			startActivity(SearchActivity.createIntent(this));
		}
		for (int i = 0; i < TABS.length; i++) {
			if (TABS[i] == v.getId()) {
				select(i);
			}
		}
	}

	/**
	 * Shows tab i; a tourist gets the sign-in question for the contacts tab instead.
	 */
	void select(int tab) {
		if (PetApplication.getInstance().isTourist() && TABS[tab] == R.id.btn_contacts) {
			showRegisterDialog();
			return;
		}
		if (tab == selected) {
			return;
		}
		selected = tab;
		for (int i = 0; i < TABS.length; i++) {
			findViewById(TABS[i]).setSelected(i == tab);
		}
		Fragment page = page(tab);
		if (page != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).commit();
		}
	}

	/**
	 * The page of a tab.
	 */
	Fragment page(int tab) {
		if (TABS[tab] == R.id.btn_session) {
			return SessionFragment.newInstance();
		}
		if (TABS[tab] == R.id.btn_moment) {
			return MomentsFragment.newInstance();
		}
		if (TABS[tab] == R.id.btn_contacts) {
			return ContactsFragment.newInstance();
		}
		if (TABS[tab] == R.id.btn_findding) {
			return FindingFragment.newInstance();
		}
		if (TABS[tab] == R.id.btn_preferential) {
			return PreferentialFragment.newInstance();
		}
		if (TABS[tab] == R.id.btn_blog) {
			return BlogFragment.newInstance();
		}
		return null;
	}

	/**
	 * Asks a tourist to sign in; yes signs out and opens the sign-in screen.
	 */
	public void showRegisterDialog() {
		BaseDialog.getDialog(this, "提示", "登录后才可以操作哦,游客只能查看哦！", "登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				XClient.getInstance().prepareAsynlogout();
				PetActivityManager.getInstance().RemoveAll();
				startActivity(new Intent(HomeActivity.this, LoginActivity.class));
				finish();
				dialog.dismiss();
			}
		}, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}
}
