/*
 * Filters edits in a numeric field so that it holds at most integerDigits digits, optionally
 * followed by the locale's decimal separator and at most decimalDigits digits. getInstance keeps
 * one shared instance and rebuilds it only when the limits differ. filter first turns the other
 * separator key into the locale one, then checks the full resulting text against a regex built in
 * the constructor. getAcceptedChars chooses which keys NumberKeyListener lets through.
 */
package br.com.jalbetro.onmobile.ui.widget;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public class DecimalKeyListener extends NumberKeyListener {

	/**
	 * Rows are picked by charSetIndex: 0 allows digits only, 1 adds '.', and 2 adds both '.' and
	 * ','.
	 */
	private static final char[][] acceptedChars = new char[][] {

	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' },

	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.' },

	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',' }

	};

	private boolean decimalAllowed = false;
	private int charSetIndex = 0;
	private char decimalSeparator;
	private Pattern pattern;
	/**
	 * Shared by all callers; a request with different limits replaces it, while references already
	 * handed out keep the old object.
	 */
	private static DecimalKeyListener instance;

	private int integerDigits;
	private int decimalDigits;
	
	private DecimalKeyListener(int integerDigits, int decimalDigits) {
		this.decimalSeparator = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
		this.decimalAllowed = (decimalDigits > 0);

		this.integerDigits = integerDigits;
		this.decimalDigits = decimalDigits;
		
		if (decimalAllowed) {
			this.charSetIndex = (decimalSeparator == '.' ? 1 : 2);
			// Example with 5 integer digits, 2 decimal digits and ',': "12345,67", "12,", "," and
			// "" match, while "123456" and "1,234" do not. The backslash makes a '.' separator
			// literal.
			this.pattern = Pattern.compile("[0-9]{0," + integerDigits + "}+((\\" + decimalSeparator + "[0-9]{0," + decimalDigits + "})?)||(\\" + decimalSeparator + ")?");
		} else {
			this.charSetIndex = 0;
			this.pattern = Pattern.compile("[0-9]{0," + integerDigits + "}");
		}
	}

	public static DecimalKeyListener getInstance(int integerDigits) {
		return getInstance(integerDigits, 0);
	}

	public static DecimalKeyListener getInstance(int integerDigits, int decimalDigits) {
		if (instance == null) {
			instance = new DecimalKeyListener(integerDigits, decimalDigits);
		} else if (instance.integerDigits != integerDigits || instance.decimalDigits != decimalDigits) {
			instance = new DecimalKeyListener(integerDigits, decimalDigits);
		}
		return instance;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		boolean newnumber = false;
		int decimalPointCount = 0;
		
		// Typing the other separator (for example '.' when the locale uses ',') sets newnumber.
		if (decimalAllowed) {
			switch (decimalSeparator) {
				case '.':
					for (int i = start; i < end; i++) {
						if (source.charAt(i) == ',') {
							newnumber = true;
							break;
						}
					}
					break;
				case ',':
					for (int i = start; i < end; i++) {
						if (source.charAt(i) == '.') {
							newnumber = true;
							break;
						}
					}
					break;
			}
			
			// Separators are counted across the whole field, including any text this edit would
			// replace.
			for (int i = 0; i < dest.length(); i++) {
				if (dest.charAt(i) == decimalSeparator) {
					decimalPointCount++;
				}
			}
		}

		// With no separator yet, the whole insertion becomes the locale separator; with one
		// already present, it is dropped.
		if (newnumber && decimalPointCount == 0) {
			return String.valueOf(decimalSeparator);
		} else if (newnumber && decimalPointCount == 1) {
			return "";
		}
		
		// This is the text the field would hold after the edit; for example, typing "4" at the end
		// of "12,3" gives "12,34".
		String formato = dest.subSequence(0, dstart).toString()
				+ source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length()).toString();
		
		// Per InputFilter, returning "" rejects the edit, and returning null accepts the source
		// unchanged.
		if (!pattern.matcher(formato).matches()) {
			return "";
		}

		return null;
	}

	@Override
	protected char[] getAcceptedChars() {
		return acceptedChars[charSetIndex];
	}

	@Override
	public int getInputType() {
		return decimalAllowed ? InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER;
	}

}
