/*
 * Lists the server's group chat rooms and lets the user make one. Every server call runs in load
 * on a background thread: it creates the named room first when one is given, then fetches the room
 * list and swaps it into the list the adapter reads, on the UI thread. The bar's right button asks
 * for a name in a dialog and passes it to load, and tapping a row opens that room's chat.
 */
package com.pet.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pet.client.PetApplication;
import com.pet.client.ui.adapter.MucInfoAdapter;
import com.quarafen.core.XClient;
import com.x.clinet.R;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.muc.RoomInfo;

/**
 * The group chat rooms on the server, from the contact list's groups row: a room opens its chat,
 * and the bar's button makes a new room.
 */
public class GroupsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Read by the adapter and by onItemClick, so row positions match list indexes; it changes only
	 * on the UI thread.
	 */
	private final List<RoomInfo> rooms = new ArrayList<RoomInfo>();
	private MucInfoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_groups);
		getActivityHelper().setupActionLeftButton(R.string.back, this);
		getActivityHelper().setActionBarTitle(R.string.groups);
		getActivityHelper().setupActionRightButton(R.string.create_group, this);
		adapter = new MucInfoAdapter(this, rooms);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		load(null);
	}

	/**
	 * Asks the server for the rooms, off the main thread, after making the named one if any.
	 */
	private void load(final String create) {
		PetApplication.getInstance().runInBackground(new Runnable() {
			@Override
			public void run() {
				// Creating before listing, in the same task, lets the fetched list include the new
				// room; null means list only.
				if (create != null) {
					XClient.getInstance().getGroupChatManager().createRoom(create, "");
				}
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
		// Clicks on anything but the right button, such as back, close the screen.
		if (v.getId() != R.id.actionbar_btn_right) {
			finish();
			return;
		}
		final EditText name = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.create_group).setView(name)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A blank or spaces-only name is ignored; the name is trimmed before use,
						// so "  cats " makes a room named "cats".
						if (name.getText().toString().trim().length() > 0) {
							load(name.getText().toString().trim());
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, GroupChatActivity.class).putExtra("room", rooms.get(position).getRoom()));
	}
}
