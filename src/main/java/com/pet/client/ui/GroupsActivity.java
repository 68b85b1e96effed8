package com.pet.client.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pet.client.PetApplication;
import com.pet.client.ui.adapter.MucInfoAdapter;
import com.quarafen.core.XClient;
import com.x.clinet.R;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.muc.RoomInfo;

/**
 * The group chat rooms on the server, from the contact list's groups row.
 */
public class GroupsActivity extends BaseActivity implements View.OnClickListener {

	private final List<RoomInfo> rooms = new ArrayList<RoomInfo>();
	private MucInfoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_groups);
		getActivityHelper().setupActionLeftButton(R.string.back, this);
		getActivityHelper().setActionBarTitle(R.string.groups);
		adapter = new MucInfoAdapter(this, rooms);
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		// The room list is asked of the server, off the main thread.
		PetApplication.getInstance().runInBackground(new Runnable() {
			@Override
			public void run() {
				final List<RoomInfo> found = XClient.getInstance().getGroupChatManager().getMucListSyn();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rooms.clear();
						rooms.addAll(found);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
