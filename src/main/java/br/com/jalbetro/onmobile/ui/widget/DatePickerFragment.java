/*
 * Shows a date picker opened at a date parsed from a short-format string in the default locale,
 * and reports the picked date to the given listener. The instance is retained, and onPause removes
 * the fragment found under the tag it was shown with, so the picker closes whenever the host
 * pauses. The dialog is a NoStopDatePickerDialog with a cancel button that only closes it.
 */
package br.com.jalbetro.onmobile.ui.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener listener;
	private Date date;
	/**
	 * Defaults to the class name; show replaces it with any non-null tag, and onPause looks the
	 * fragment up by it.
	 */
	private String tag = DatePickerFragment.class.getName();
	
	public DatePickerFragment() {
	}
	
	/**
	 * A string that does not parse in the default locale's short format, such as "abc", falls back
	 * to the current moment.
	 */
	public DatePickerFragment(String date, DatePickerDialog.OnDateSetListener listener) {
		try {
			this.date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).parse(date);
		} catch (ParseException e) {
			this.date = new Date();
		}
		this.listener = listener;
	}
	
	@Override
	public void onPause() {
	    FragmentManager fm = getFragmentManager();
	    // This finds whatever fragment holds the tag, so it is removed and committed on each
	    // pause.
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
		// Calendar.MONTH is zero-based, which is what DatePickerDialog expects; Calendar.DATE is
		// the day of the month.
		cal.setTime(date);

		DatePickerDialog datePickerDialog = new NoStopDatePickerDialog(getActivity(), listener,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		datePickerDialog.setCancelable(true);
		datePickerDialog.setCanceledOnTouchOutside(true);
		// The empty handler replaces the dialog's own click handling for this button, so
		// cancelling closes the dialog without calling the date listener.
		datePickerDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return datePickerDialog;

	}

}
