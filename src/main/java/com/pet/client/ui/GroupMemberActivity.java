/*
 * Shows a room's members in a grid. The room's name goes in the header, and the avatars known so
 * far are handed to the adapter once. The member list is fetched on a background thread and then
 * swapped into the list the adapter reads, on the UI thread.
 */
package com.pet.client.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pet.client.PetApplication;
import com.pet.client.ui.adapter.GroupMemberAdapter;
import com.quarafen.core.XClient;
import com.quarafen.core.util.StringUtils2;
import com.x.clinet.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smackx.muc.Affiliate;

/**
 * The members of a group chat room (extra "room").
 */
public class GroupMemberActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Shared by the adapter and the fetch's result; it is changed only on the UI thread, followed
	 * by notifyDataSetChanged.
	 */
	private final List<Affiliate> members = new ArrayList<Affiliate>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_group_member);
		final String room = getIntent().getStringExtra("room");
		getActivityHelper().setupActionLeftButton(R.string.back, this);
		getActivityHelper().setActionBarTitle(R.string.group_members);
		((TextView) findViewById(R.id.tv_group_name)).setText(StringUtils2.parseName(room));
		final GroupMemberAdapter adapter = new GroupMemberAdapter(this, members);
		adapter.putAllAvator(XClient.getInstance().getVCardHttpManager().getAvators());
		((GridView) findViewById(R.id.gv_group)).setAdapter(adapter);
		// The member list is asked of the room, off the main thread.
		PetApplication.getInstance().runInBackground(new Runnable() {
			@Override
			public void run() {
				final Collection<Affiliate> found = XClient.getInstance().getGroupChatManager().getGroupChatMembers(room);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cleared before filling, so the grid holds exactly the fetched members.
						members.clear();
						members.addAll(found);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Every click closes the screen; the only listener set here is the bar's left button.
		finish();
	}
}
