/*
 * A DatePickerDialog whose onStop override is empty, so the base class's stop handling never runs.
 */
package br.com.jalbetro.onmobile.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;

public class NoStopDatePickerDialog extends DatePickerDialog {

	public NoStopDatePickerDialog(Context context, OnDateSetListener listener,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, listener, year, monthOfYear, dayOfMonth);
	}

	@Override
	protected void onStop() {
	}

}
