/*
 * Builds the app's generic dialog from a single layout. Static factory methods fill in a title, a
 * message and up to three buttons, and hide every part that is passed as null. Each button either
 * calls its listener with the dialog and its which constant or, when it has no listener, just
 * dismisses the dialog.
 */
package com.pet.client.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.x.clinet.R;

/**
 * The app's dialog: a title, a message and up to three buttons; a part given as null is hidden.
 * A button hands the dialog and its which (BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL) to its listener.
 */
public class BaseDialog extends Dialog {

	/**
	 * The style and the layout are applied in the constructor so that every findViewById call in
	 * the helpers finds its view.
	 */
	public BaseDialog(Context context) {
		super(context, R.style.BaseDialog);
		setContentView(R.layout.common_dialog_generic);
	}

	/**
	 * For example, getDialog(ctx, null, "Saved", "OK", null) hides the title and its line, shows
	 * the message, and gives one button that closes the dialog.
	 */
	public static BaseDialog getDialog(Context context, CharSequence title, CharSequence message,
			CharSequence button1, DialogInterface.OnClickListener listener1) {
		return getDialog(context, title, message, button1, listener1, null, null, null, null);
	}

	/**
	 * The unused third button and its listener are passed on as null, so the third button is
	 * hidden.
	 */
	public static BaseDialog getDialog(Context context, CharSequence title, CharSequence message,
			CharSequence button1, DialogInterface.OnClickListener listener1,
			CharSequence button2, DialogInterface.OnClickListener listener2) {
		return getDialog(context, title, message, button1, listener1, button2, listener2, null, null);
	}

	public static BaseDialog getDialog(Context context, CharSequence title, CharSequence message,
			CharSequence button1, DialogInterface.OnClickListener listener1,
			CharSequence button2, DialogInterface.OnClickListener listener2,
			CharSequence button3, DialogInterface.OnClickListener listener3) {
		BaseDialog dialog = new BaseDialog(context);
		dialog.text(R.id.dialog_generic_layout_title, R.id.dialog_generic_htv_title, title);
		// The line under the title is hidden together with the title, which keeps a stray divider
		// from appearing.
		dialog.findViewById(R.id.dialog_generic_view_titleline).setVisibility(title == null ? View.GONE : View.VISIBLE);
		dialog.text(R.id.dialog_generic_layout_content, R.id.dialog_generic_htv_message, message);
		dialog.button(R.id.dialog_generic_btn_button1, button1, listener1, BUTTON_POSITIVE);
		dialog.button(R.id.dialog_generic_btn_button2, button2, listener2, BUTTON_NEGATIVE);
		dialog.button(R.id.dialog_generic_btn_button3, button3, listener3, BUTTON_NEUTRAL);
		return dialog;
	}

	/**
	 * The whole container layout is hidden, not only the TextView, so a null text takes no space.
	 */
	private void text(int layout, int view, CharSequence text) {
		findViewById(layout).setVisibility(text == null ? View.GONE : View.VISIBLE);
		((TextView) findViewById(view)).setText(text);
	}

	/**
	 * When a listener is given, the dialog stays open after the click unless that listener
	 * dismisses it; when no listener is given, the click only dismisses it.
	 */
	private void button(int id, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
		Button button = (Button) findViewById(id);
		button.setVisibility(text == null ? View.GONE : View.VISIBLE);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(BaseDialog.this, which);
				} else {
					dismiss();
				}
			}
		});
	}
}
