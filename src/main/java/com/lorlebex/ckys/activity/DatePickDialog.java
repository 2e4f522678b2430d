package com.lorlebex.ckys.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * A date picker in an AlertDialog with 确定 and 取消. 确定 passes the picked date to the listener
 * (month zero-based, as DatePicker gives it); 取消 only closes.
 */
public class DatePickDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private DatePicker mDatePicker;
	private OnDateSetListener mCallBack;

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	/**
	 * @param theme an AlertDialog theme, e.g. AlertDialog.THEME_HOLO_LIGHT (3)
	 * @param isDayVisible unused: the day is always shown, as the one caller asks
	 */
	public DatePickDialog(Context context, int theme, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth, boolean isDayVisible) {
		super(context, theme);
		mCallBack = callBack;
		setTitle("选择日期");
		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "取消", this);

		mDatePicker = new DatePicker(getContext());
		mDatePicker.setCalendarViewShown(false);
		mDatePicker.init(year, monthOfYear, dayOfMonth, null);
		setView(mDatePicker);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mCallBack != null) {
			mDatePicker.clearFocus();
			mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
					mDatePicker.getDayOfMonth());
		}
	}
}
