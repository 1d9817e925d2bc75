/*
 * Takes the date picked for a date-and-time field and writes it into a Calendar it shares with
 * TimePickerListener. It then opens a time picker seeded with the time part of the field's current
 * text, and TimePickerListener writes the combined value back to the field.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

import br.com.jalbetro.onmobile.ui.widget.TimePickerFragment;

import java.util.Calendar;

class DatePickerListener implements DatePickerDialog.OnDateSetListener {
	/**
	 * This instance is created once per setupDataHora call and reused on every pick for that
	 * field, so TimePickerListener adds the hour and minute to the date stored here.
	 */
	final Calendar calendar;
	final EditText text;
	final ObsEstendidasFragment fragment;
	
	DatePickerListener(final ObsEstendidasFragment fragment, final Calendar calendar, final EditText text) {
		this.fragment = fragment;
		this.calendar = calendar;
		this.text = text;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, monthOfYear);
    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

    // After the date, ask for the time, starting from the current one if present
    TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerListener(this);
    String edtText = text.getText().toString();
		// Field text in dd/MM/yyyy HH:mm form splits on the space into two parts, and the second
		// part seeds the picker; an empty or date-only text gives one part, so hora stays empty.
		String[] split = edtText.split("\\s");
		
    String hora = "";
    if (split.length == 2) {
    	hora = split[1];
    }
    
    TimePickerFragment newFragment = new TimePickerFragment(hora,
        onTimeSetListener);

    newFragment.show(fragment.getFragmentManager(), "TimePickerDialogFragment");
  }
}
