/*
 * Builds dialogs for a screen: two static date pickers that read and write a dash-separated date
 * in a text view, and per-instance loading and progress dialogs. An instance keeps one
 * FlippingLoadingDialog and one AlertDialog; each show method dismisses the previous dialog of its
 * kind before showing, and each dismiss method nulls the field so the next show builds a new one.
 */
package com.pet.client.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.pet.client.view.FlippingLoadingDialog;
import com.x.clinet.R;

import java.util.Calendar;

public final class ProgressDialogHelper {
	private Context mContext = null;
	private LayoutInflater inflater = null;
	private FlippingLoadingDialog mLoadingDialog;
	private AlertDialog mProgressDialog;

	public static Dialog onCreateDateSelectorDialogForBtn(Context context,
			final TextView btn) {
		Calendar mCm = Calendar.getInstance();
		// Text with exactly three dash-separated parts presets the picker; any other shape leaves
		// the current date, and a non-numeric part makes Integer.parseInt throw
		// NumberFormatException.
		String[] dates = btn.getText().toString().split("-");
		if (dates != null && dates.length == 3) {
			mCm.set(Calendar.YEAR, Integer.parseInt(dates[0]));
			// Calendar months count from zero, so a text month of 3 becomes 2.
			mCm.set(Calendar.MONTH, Integer.parseInt(dates[1]) - 1);
			mCm.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates[2]));
		}
		Dialog dialog = new DatePickerDialog(context,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker dp, int year, int month,
							int dayOfMonth) {
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						// The picked date is formatted by DateTimeFormatter.formatMsgTimeNoHour
						// and written back into the view that supplied the initial text.
						String time = DateTimeFormatter.formatMsgTimeNoHour(c.getTimeInMillis());
						btn.setText(time);
					}
				}, mCm.get(Calendar.YEAR), mCm.get(Calendar.MONTH),
				mCm.get(Calendar.DAY_OF_MONTH));
		return dialog;
	}

	/**
	 * Same behaviour as the TextView version, for an EditText.
	 */
	public static Dialog onCreateDateSelectorDialog(Context context,
			final EditText btn) {
		Calendar mCm = Calendar.getInstance();
		String[] dates = btn.getText().toString().split("-");
		if (dates != null && dates.length == 3) {
			mCm.set(Calendar.YEAR, Integer.parseInt(dates[0]));
			mCm.set(Calendar.MONTH, Integer.parseInt(dates[1]) - 1);
			mCm.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates[2]));
		}
		Dialog dialog = new DatePickerDialog(context,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker dp, int year, int month,
							int dayOfMonth) {
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						String time = DateTimeFormatter.formatMsgTimeNoHour(c.getTimeInMillis());
						btn.setText(time);
					}
				}, mCm.get(Calendar.YEAR), mCm.get(Calendar.MONTH),
				mCm.get(Calendar.DAY_OF_MONTH));
		return dialog;
	}

	public ProgressDialogHelper(Context ctx) {
		this.mContext = ctx;
		this.inflater = LayoutInflater.from(ctx);
		// Created up front with the default text, so the first showLoadingDialog reuses it instead
		// of building a new one.
		mLoadingDialog = new FlippingLoadingDialog(ctx, "请求提交中");
	}

	/**
	 * Reuses the existing dialog after dismissing it if visible; only a dialog rebuilt after
	 * dismissLoadingDialog takes the default text when text is not usable, while a reused one
	 * keeps its previous text.
	 */
	public void showLoadingDialog(String text) {
		if (mLoadingDialog == null) {
			if (StringHelper.isText(text)) {
				mLoadingDialog = new FlippingLoadingDialog(mContext, text);
			} else {
				mLoadingDialog = new FlippingLoadingDialog(mContext, "请求提交中");
			}
		} else {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}

			if (StringHelper.isText(text)) {
				mLoadingDialog.setText(text);
			}
		}
		mLoadingDialog.show();
	}

	public void dismissLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
			// Nulling only happens when the dialog was showing, so a hidden dialog is kept and
			// reused.
			mLoadingDialog=null;
		}
	}

	/**
	 * 显示Loading
	 * 
	 * @param messageBody
	 *            展示的正文内容
	 */
	public final void showLoading(String messageBody) {
		// A fresh AlertDialog is built on every call, closable neither by back nor by touch
		// outside, so only dismissDialog closes it.
		View view = getDialogView(R.layout.progress_dialog_view, messageBody);
		if (mProgressDialog == null) {
			mProgressDialog = new AlertDialog.Builder(mContext).create();
			mProgressDialog.setView(view);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		} else {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = new AlertDialog.Builder(mContext).create();
			mProgressDialog.setView(view);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		}
	}

	/**
	 * The layout must contain a TextView with id message, which receives the text.
	 */
	private View getDialogView(int layoutId, String message) {
		View view = inflater.inflate(layoutId, null);
		TextView messageView = (TextView) view.findViewById(R.id.message);
		messageView.setText(message);
		return view;
	}

	/**
	 * 获取ProgressDialog
	 * 
	 * @return 当前的ProgressDialog
	 */
	public final AlertDialog getProgressDialog() {
		return mProgressDialog;
	}

	/**
	 * 关闭alert
	 */
	public final void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
