/*
 * Checks that DecimalKeyListener keeps integer and fraction digit limits and refuses, whole, any
 * append that breaks them.
 */
package br.com.jalbetro.onmobile.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecimalKeyListenerTest {

	@Test
	public void keepsDigitLimitsAndOneSeparator() {
		// Taken from the default locale so the test holds wherever it runs.
		char sep = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		field.setKeyListener(DecimalKeyListener.getInstance(3, 2));

		field.setText("123");
		field.append("4");
		assertEquals("123", field.getText().toString());

		// Three fraction digits against a limit of two: the whole append is refused, not cut to
		// two.
		field.append(sep + "456");
		assertEquals("123", field.getText().toString());
		field.append(sep + "45");
		assertEquals("123" + sep + "45", field.getText().toString());

		field.setText("");
		field.setKeyListener(DecimalKeyListener.getInstance(4));
		field.append("12" + sep);
		// With one argument the separator is refused, and the digits appended with it too.
		assertEquals("", field.getText().toString());
	}
}
