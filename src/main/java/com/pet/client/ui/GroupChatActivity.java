/*
 * Shows one group chat room, reading its messages through a cursor on the group message table and
 * sending new text through a MultiUserChat. Joining the room runs in the background and sets muc,
 * and sends are ignored until that has finished. When the table reports a change, the cursor is
 * requeried on the UI thread. Sent messages show up only once they come back into the table.
 */
package com.pet.client.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pet.client.PetApplication;
import com.pet.client.data.GroupMessageTable;
import com.pet.client.data.OnTableListener;
import com.quarafen.core.XClient;
import com.quarafen.core.util.StringUtils2;
import com.x.clinet.R;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A group chat room (extra "room", its address): opening it joins the room; its messages are
 * the ones the service keeps; the bar's button lists its members.
 */
public class GroupChatActivity extends BaseActivity implements View.OnClickListener, OnTableListener {

	/**
	 * The room holds the room's full address; its name part serves both as the title and as the
	 * key for the table query.
	 */
	private String room;
	private Cursor cursor;
	private CursorAdapter adapter;
	private MultiUserChat muc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_groups_chat_layout);
		room = getIntent().getStringExtra("room");
		getActivityHelper().setupActionLeftButton(R.string.back, this);
		getActivityHelper().setActionBarTitle(StringUtils2.parseName(room));
		getActivityHelper().setupActionRightButton(R.string.group_members, this);
		final String account = XClient.getInstance().getAccount().getUsername();
		// The cursor lists the rows for this account and room, and it stays open until onDestroy.
		cursor = GroupMessageTable.getInstance().list(account, StringUtils2.parseName(room));
		// The adapter is created with autoRequery set to false, so updates come only from
		// onDataChage.
		adapter = new CursorAdapter(this, cursor, false) {
			@Override
			public View newView(Context context, Cursor c, ViewGroup parent) {
				return LayoutInflater.from(context).inflate(R.layout.chatting_item_msg_text_left, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor c) {
				// Each row is turned back into a Message, which makes the sender appear in the
				// time field and the body in the content field.
				Message m = GroupMessageTable.formatMessage(c);
				// The table keeps the sender's nickname in the room.
				((TextView) view.findViewById(R.id.tv_sendtime)).setText(m.getFrom());
				((TextView) view.findViewById(R.id.tv_chatcontent)).setText(m.getBody());
			}
		};
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		findViewById(R.id.chat_send).setOnClickListener(this);
		// The listener is removed in onDestroy, before the cursor is closed.
		GroupMessageTable.getInstance().addOnTableListener(this);
		// Joining touches the network, so it runs off the main thread, and muc stays null until it
		// returns.
		PetApplication.getInstance().runInBackground(new Runnable() {
			@Override
			public void run() {
				muc = XClient.getInstance().getGroupChatManager().createMultiUserChat(account, room);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The listener is removed first so that no requery runs against the cursor after it has
		// been closed.
		GroupMessageTable.getInstance().removeOnTableListener(this);
		cursor.close();
		super.onDestroy();
	}

	@Override
	public void onDataChage() {
		// The requery and the refresh are posted to the UI thread, so the cursor and the adapter
		// are only used there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cursor.requery();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chat_send) {
			EditText input = (EditText) findViewById(R.id.chat_input);
			String text = input.getText().toString();
			// An empty text, or a room that has not been joined yet, is dropped without any
			// message.
			if (muc == null || text.length() == 0) {
				return;
			}
			try {
				// The room sends it back to everyone, this screen included.
				muc.sendMessage(text);
				// The input is cleared only after a successful send, so the text stays in place
				// when sending fails.
				input.setText("");
			} catch (SmackException.NotConnectedException e) {
				showToast("连接发生错误,请稍后重试");
			} catch (org.jivesoftware.smack.XMPPException e) {
				showToast("连接发生错误,请稍后重试");
			}
		} else if (v.getId() == R.id.actionbar_btn_right) {
			// Opens the member list of the same room.
			startActivity(new Intent(this, GroupMemberActivity.class).putExtra("room", room));
		} else {
			// Any other click, including the left back button, closes the screen.
			finish();
		}
	}
}
