package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Part of the Umeng feedback stand-in (see FeedbackAgent): the feedback screen. It shows the
 * welcome text and what the user has written, and sends what the user writes.
 */
public class ConversationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView welcome = new TextView(this);
		welcome.setText(FeedbackAgent.welcome);
		final TextView written = new TextView(this);
		written.setText(FeedbackAgent.conversation.written());
		final EditText input = new EditText(this);
		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (input.getText().toString().trim().length() > 0) {
					FeedbackAgent.conversation.addUserReply(input.getText().toString());
					input.setText("");
					written.setText(FeedbackAgent.conversation.written());
				}
			}
		});
		root.addView(welcome);
		root.addView(written);
		root.addView(input);
		root.addView(send);
		setContentView(root);
	}
}
