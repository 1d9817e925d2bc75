package br.com.jalbetro.onmobile.ui.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment {

	private TimePickerDialog.OnTimeSetListener listener;
	private Date time = new Date();
	private String tag = TimePickerFragment.class.getName();

	public TimePickerFragment() {
	}

	/**
	 * time is read as "HH:mm"; text that fails to parse falls back to the current time.
	 */
	public TimePickerFragment(String time, TimePickerDialog.OnTimeSetListener listener) {
		try {
			this.time = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(time);
		} catch (ParseException e) {
			this.time = new Date();
		}
		this.listener = listener;
	}

	@Override
	public void onPause() {
		// Same as DatePickerFragment: the picker is removed when the screen pauses.
		FragmentManager fm = getFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
		super.onPause();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		if (tag != null) {
			this.tag = tag;
		}
		super.show(manager, tag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);

		// 24-hour view, as the listeners write the time as HH:mm.
		return new TimePickerDialog(getActivity(), listener,
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
	}

}
