/*
 * Second step of date-and-time entry. Adds the picked hour and minute to the Calendar that
 * DatePickerListener already filled with the date, then writes the combined value into that
 * listener's field.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class TimePickerListener implements TimePickerDialog.OnTimeSetListener {
  final DatePickerListener dateListener;

  TimePickerListener(DatePickerListener dateListener) {
    this.dateListener = dateListener;
  }
  
  @Override
  public void onTimeSet(TimePicker timePicker, int hour, int min) {
    dateListener.calendar.set(Calendar.HOUR_OF_DAY, hour);
    dateListener.calendar.set(Calendar.MINUTE, min);
    // This is the same layout DatePickerListener splits on the space, so a later pick reopens the
    // time picker at the stored time.
    DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm",
        Locale.getDefault());
    String formatted = formatter.format(dateListener.calendar.getTime());
    dateListener.text.setText(formatted);
  }
}
