package br.com.jalbetro.onmobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.jalbetro.onmobile.util.onLibrary.DateConversion;
import br.com.jalbetro.onmobile.util.onLibrary.DateFormatTo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * What the screens, the database and the export take from onLibrary: dates and numbers shown
 * read back as they were, in the default locale and in pt-BR.
 */
@RunWith(RobolectricTestRunner.class)
public class OnLibraryTest {

	private static final Locale[] LOCALES = { Locale.getDefault(), new Locale("pt", "BR") };
	private final Locale saved = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	/**
	 * A stored date shown with its time reads back to the same text in the database; shown alone
	 * it reads back to its day, also where the date picker reads it (the locale's short format),
	 * and a day far in the future keeps its century.
	 */
	@Test
	public void storedDatesShownReadBack() throws Exception {
		for (Locale locale : LOCALES) {
			Locale.setDefault(locale);
			for (String stored : new String[] { "2024-02-29 13:45:07", "2099-12-31 23:59:59" }) {
				String shown = onLibrary.convertDate(stored, DateConversion.SQLiteToDateTime);
				assertEquals(stored, onLibrary.convertDate(shown, DateConversion.DateTimeToSQLite));
				assertEquals(onLibrary.parseDateTime(stored), onLibrary.parseDate(shown, DateFormatTo.DateTime));

				Date day = onLibrary.startOfDay(onLibrary.parseDateTime(stored));
				String shownDay = onLibrary.convertDate(stored, DateConversion.SQLiteToDate);
				assertEquals(day, onLibrary.parseDate(shownDay, DateFormatTo.Date));
				assertEquals(day, DateFormat.getDateInstance(DateFormat.SHORT).parse(shownDay));
				assertEquals(stored.substring(0, 10) + " 00:00:00", onLibrary.convertDate(shownDay, DateConversion.DateToSQLite));
			}
		}
	}

	/**
	 * A NULL or empty column (unsent order, unread status, unpaid bill) gives no date, never an
	 * error; a date-only column reads as midnight.
	 */
	@Test
	public void emptyColumnsGiveNoDate() {
		for (DateConversion conversion : DateConversion.values()) {
			assertNull(onLibrary.convertDate(null, conversion));
			assertNull(onLibrary.convertDate("", conversion));
		}
		assertEquals("", onLibrary.formatDate(null, DateFormatTo.Date));
		assertEquals(onLibrary.convertDate("2024-01-31 00:00:00", DateConversion.SQLiteToDate),
				onLibrary.convertDate("2024-01-31", DateConversion.SQLiteToDate));
	}

	@Test
	public void numbersShownReadBack() {
		for (Locale locale : LOCALES) {
			Locale.setDefault(locale);
			for (float value : new float[] { 0.05f, 1234.56f, 99999.99f, -12.5f })
				assertEquals(value, onLibrary.parseLocalizedFloat(onLibrary.formatFloat(value, 2), 2), 0f);
			assertEquals(12.345f, onLibrary.parseLocalizedFloat(onLibrary.formatFloat(12.345f, 3), 3), 0f);
		}
		Locale.setDefault(LOCALES[1]);
		assertEquals("1234,56", onLibrary.formatFloat(1234.56f));
		assertEquals(0f, onLibrary.parseFloat(""), 0f);
	}

	/**
	 * The fixed-width export pads every field to its width, an empty or missing value too.
	 */
	@Test
	public void exportFieldsArePaddedToTheirWidth() {
		assertEquals("00000000000042", onLibrary.padLeft("42", 14, '0'));
		assertEquals("Preço     ", onLibrary.padRight("Preço", 10, ' '));
		assertEquals("               ", onLibrary.padRight("", 15, ' '));
		assertEquals("              ", onLibrary.padRight(null, 14, ' '));
	}
}
