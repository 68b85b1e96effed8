/*
 * Builds the dialog from one layout, fills in its text and starts the icon turning from
 * construction onwards. setText can later replace the text in the same view.
 */
package com.pet.client.view;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pet.client.ui.BaseDialog;
import com.x.clinet.R;

/**
 * A loading dialog: a turning icon over a text. A touch outside does not close it.
 */
public class FlippingLoadingDialog extends BaseDialog {

	public FlippingLoadingDialog(Context context, String text) {
		super(context);
		setContentView(R.layout.common_flipping_loading_diloag);
		setCanceledOnTouchOutside(false);
		setText(text);
		// The pivot is half the icon's own width and height, so it turns in place. Each turn takes
		// 1000 ms and repeats without end.
		RotateAnimation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		turn.setDuration(1000);
		turn.setRepeatCount(Animation.INFINITE);
		((ImageView) findViewById(R.id.loadingdialog_fiv_icon)).startAnimation(turn);
	}

	public void setText(String text) {
		((TextView) findViewById(R.id.loadingdialog_htv_text)).setText(text);
	}
}
