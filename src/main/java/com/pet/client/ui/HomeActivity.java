package com.pet.client.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.pet.client.PetActivityManager;
import com.pet.client.PetApplication;
import com.pet.client.data.MomentReplyTable;
import com.pet.client.moment.OnPagerSelectListener;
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
 * chosen tab's page, under a title bar that names the tab. The extra "select" picks the first
 * tab. Tourists are asked to sign in before the contacts tab; the "me" page asks them itself, row
 * by row. On the forum tab the title is its 全部/精华 pages and the bar's button posts a topic.
 */
public class HomeActivity extends BaseFragmentActivity implements View.OnClickListener, OnPagerSelectListener {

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
		MomentReplyTable.getInstance().addOnPagerSelectListener(this);
		select(getIntent().getIntExtra("select", 0));
	}

	@Override
	protected void onDestroy() {
		MomentReplyTable.getInstance().removeOnPagerSelectListener(this);
		super.onDestroy();
	}

	/**
	 * The forum page shown, announced by the forum tab or by the title: the title follows it.
	 */
	@Override
	public void onPagerSelect(int position) {
		getActivityHelper().setMomentSelect(position);
	}

	@Override
	public void onClick(View v) {
		// The contacts page's search button.
		if (v.getId() == R.id.btn_search) {
			startActivity(SearchActivity.createIntent(this));
		}
		// The forum tab's title turns its pages; its bar button posts into the chosen forum.
		if (v.getId() == R.id.tv_apmi_title_hot || v.getId() == R.id.tv_apmi_title_new) {
			MomentReplyTable.getInstance().notifyOnPagerSelectListener(v.getId() == R.id.tv_apmi_title_hot ? 0 : 1);
		}
		if (v.getId() == R.id.actionbar_btn_right) {
			if (PetApplication.getInstance().isTourist()) {
				showRegisterDialog();
			} else {
				startActivity(AddMomentActivity.createIntent(this).putExtra("forumIndex",
						MomentReplyTable.getInstance().getForumSelect()));
			}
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
		if (TABS[tab] == R.id.btn_moment) {
			getActivityHelper().setMomentTitle(this);
			getActivityHelper().setMomentSelect(0);
			getActivityHelper().setupActionRightButton(R.string.moment_add, this);
		} else {
			getActivityHelper().setActionBarTitle(((Button) findViewById(TABS[tab])).getText());
			getActivityHelper().uninstallRightButton();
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
