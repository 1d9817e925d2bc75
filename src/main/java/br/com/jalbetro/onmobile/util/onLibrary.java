package br.com.jalbetro.onmobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;

/**
 * Static helpers shared by the whole app. Dates are stored in SQLite as "yyyy-MM-dd HH:mm:ss" and
 * shown in the default locale's short date format; numbers are shown and read in the default
 * locale, without grouping, so what a screen shows parses back to the same value.
 */
public final class onLibrary {

	/** Display formats: the short date of the default locale, alone or followed by HH:mm:ss. */
	public enum DateFormatTo {
		Date, DateTime
	}

	public enum DateConversion {
		SQLiteToDate, SQLiteToDateTime, DateToSQLite, DateTimeToSQLite
	}

	private static final String SQLITE_DATETIME = "yyyy-MM-dd HH:mm:ss";
	private static final String SQLITE_DATE = "yyyy-MM-dd";

	private static Context context;

	private onLibrary() {
	}

	public static void initContext(Context c) {
		context = c.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	public static String getStringRes(int resId) {
		return context.getString(resId);
	}

	// Dates

	private static String displayPattern(DateFormatTo format) {
		// The locale's short date, with a four-digit year so that any date parses back to itself.
		String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())).toPattern()
				.replaceAll("y+", "yyyy");
		return format == DateFormatTo.DateTime ? pattern + " HH:mm:ss" : pattern;
	}

	private static String format(Date d, String pattern) {
		return d == null ? null : new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
	}

	/** Storage and code text, always with ASCII digits. */
	private static String formatStorage(Date d, String pattern) {
		return d == null ? null : new SimpleDateFormat(pattern, Locale.US).format(d);
	}

	/** Returns null for null, empty or unparseable text. */
	private static Date parse(String s, String pattern) {
		return TextUtils.isEmpty(s) ? null : new SimpleDateFormat(pattern, Locale.getDefault()).parse(s.trim(), new ParsePosition(0));
	}

	public static String formatDate(Date d, DateFormatTo format) {
		return d == null ? "" : format(d, displayPattern(format));
	}

	public static Date parseDate(String s, DateFormatTo format) {
		return parse(s, displayPattern(format));
	}

	public static Date toDate(String s, DateFormatTo format) {
		return parseDate(s, format);
	}

	/** Null, empty or unparseable text gives null. Date-only values are stored at midnight. */
	public static String convertDate(String s, DateConversion conversion) {
		switch (conversion) {
			case SQLiteToDate:
				return format(parseDateTime(s), displayPattern(DateFormatTo.Date));
			case SQLiteToDateTime:
				return format(parseDateTime(s), displayPattern(DateFormatTo.DateTime));
			case DateToSQLite:
				return formatDateTime(parseDate(s, DateFormatTo.Date));
			default:
				return formatDateTime(parseDate(s, DateFormatTo.DateTime));
		}
	}

	/** SQLite storage text, "yyyy-MM-dd HH:mm:ss". */
	public static String formatDateTime(Date d) {
		return formatStorage(d, SQLITE_DATETIME);
	}

	/** Reads SQLite storage text; a date without time is also accepted. */
	public static Date parseDateTime(String s) {
		Date d = parse(s, SQLITE_DATETIME);
		return d != null ? d : parse(s, SQLITE_DATE);
	}

	/** "yyyy-MM-dd", the text SQLite's DATE() yields. */
	public static String formatIsoDate(Date d) {
		return formatStorage(d, SQLITE_DATE);
	}

	public static String formatTodayOffset(int days) {
		return formatIsoDate(addDays(new Date(), days));
	}

	public static String getDateOffset(int days) {
		return formatTodayOffset(days);
	}

	public static String formatNowOffset(int days) {
		return formatDateTime(addDays(new Date(), days));
	}

	public static String getCurrentDateTime() {
		return formatDate(new Date(), DateFormatTo.DateTime);
	}

	public static String getDataAtual() {
		return getCurrentDateTime();
	}

	/** First moment of the current month in storage format. */
	public static String getFirstDayOfMonth() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		return formatStorage(startOfDay(c.getTime()), SQLITE_DATETIME);
	}

	/** Last second of the current month in storage format, so the whole last day is included. */
	public static String getLastDayOfMonth() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return formatStorage(c.getTime(), SQLITE_DATE + " 23:59:59");
	}

	/** "yyyyMMddHHmmss": 14 characters, used in log lines and as a new client code. */
	public static String getTimestamp() {
		return formatStorage(new Date(), "yyyyMMddHHmmss");
	}

	public static Date addDays(Date d, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	public static Date startOfDay(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	// Numbers

	private static DecimalFormat numberFormat(int decimals, boolean grouping) {
		DecimalFormat f = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
		f.setGroupingUsed(grouping);
		f.setMinimumFractionDigits(decimals);
		f.setMaximumFractionDigits(decimals);
		f.setRoundingMode(RoundingMode.HALF_UP);
		return f;
	}

	/** Default-locale text with exactly this many decimals, rounded half up, without grouping. */
	public static String formatFloat(float v, int decimals) {
		if (Float.isNaN(v) || Float.isInfinite(v))
			return numberFormat(decimals, false).format(v);
		return numberFormat(decimals, false).format(new BigDecimal(Float.toString(v)));
	}

	/** Two decimals. */
	public static String formatFloat(float v) {
		return formatFloat(v, 2);
	}

	public static String formatDecimal(float v) {
		return formatFloat(v);
	}

	public static String formatDecimal(float v, int decimals) {
		return formatFloat(v, decimals);
	}

	/** Despite its name this reads formatted text back, like parseLocalizedFloat. */
	public static float formatDecimal(String s, int decimals) {
		return parseLocalizedFloat(s, decimals);
	}

	public static String formatarDecimal(float v, int decimals) {
		return formatFloat(v, decimals);
	}

	public static String formatNumber(float v) {
		return formatFloat(v);
	}

	public static String formatNumber(float v, int decimals) {
		return formatFloat(v, decimals);
	}

	public static String formatarNumero(float v, int decimals) {
		return formatFloat(v, decimals);
	}

	public static String formatCurrency(float v) {
		return NumberFormat.getCurrencyInstance(Locale.getDefault()).format(new BigDecimal(Float.toString(v)));
	}

	/** Reads default-locale text, grouping separators allowed. Empty or invalid text gives 0. */
	public static float parseFloat(String s) {
		if (TextUtils.isEmpty(s))
			return 0;
		Number n = numberFormat(0, true).parse(s.trim(), new ParsePosition(0));
		return n == null ? 0 : n.floatValue();
	}

	public static float strToFloat(String s) {
		return parseFloat(s);
	}

	/** Like parseFloat, rounded to the given decimals. */
	public static float parseLocalizedFloat(String s, int decimals) {
		return roundFloat(parseFloat(s), decimals);
	}

	public static float parseDecimal(String s, int decimals) {
		return parseLocalizedFloat(s, decimals);
	}

	public static float parseNumber(String s, int decimals) {
		return parseLocalizedFloat(s, decimals);
	}

	/** Half up, on the decimal value the float prints as. */
	public static float roundFloat(float v, int decimals) {
		if (Float.isNaN(v) || Float.isInfinite(v))
			return v;
		return new BigDecimal(Float.toString(v)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
	}

	public static float roundFloat(float v) {
		return roundFloat(v, 2);
	}

	// Strings

	/** Keeps only the digits: "1.234,56" gives "123456". */
	public static String digitsOnly(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	/** Pads on the left up to width; longer text is kept whole. Null counts as "". */
	public static String padLeft(String s, int width, char c) {
		StringBuilder sb = new StringBuilder();
		String text = s == null ? "" : s;
		for (int i = text.length(); i < width; i++)
			sb.append(c);
		return sb.append(text).toString();
	}

	/** Pads on the right up to width; longer text is kept whole. Null counts as "". */
	public static String padRight(String s, int width, char c) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < width)
			sb.append(c);
		return sb.toString();
	}

	public static String pad(String s, int width, char c) {
		return padRight(s, width, c);
	}

	public static String join(String[] parts, String separator) {
		return TextUtils.join(separator, parts);
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String md5Hex(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Colours every case-insensitive occurrence of term; null or empty term leaves text plain. */
	public static CharSequence highlight(String text, String term, int color) {
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(term))
			return text;
		SpannableString result = new SpannableString(text);
		String lower = text.toLowerCase(Locale.getDefault());
		String find = term.toLowerCase(Locale.getDefault());
		for (int i = lower.indexOf(find); i >= 0; i = lower.indexOf(find, i + find.length()))
			result.setSpan(new ForegroundColorSpan(color), i, i + find.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return result;
	}

	public static CharSequence destacarTexto(String text, String term, int color) {
		return highlight(text, term, color);
	}

	private static boolean isCheckDigitValid(String s, int length, int[] weights1, int[] weights2) {
		if (s == null || !s.matches("[0-9]{" + length + "}") || s.matches("(.)\\1*"))
			return false;
		return checkDigit(s, weights1) == s.charAt(length - 2) - '0'
				&& checkDigit(s, weights2) == s.charAt(length - 1) - '0';
	}

	private static int checkDigit(String s, int[] weights) {
		int sum = 0;
		for (int i = 0; i < weights.length; i++)
			sum += (s.charAt(i) - '0') * weights[i];
		int r = sum % 11;
		return r < 2 ? 0 : 11 - r;
	}

	/** 14 digits, no punctuation, with both check digits right. */
	public static boolean isCnpjValido(String s) {
		return isCheckDigitValid(s, 14, new int[] { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 },
				new int[] { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 });
	}

	public static boolean isValidCnpj(String s) {
		return isCnpjValido(s);
	}

	/** 11 digits, no punctuation, with both check digits right. */
	public static boolean isCpfValido(String s) {
		return isCheckDigitValid(s, 11, new int[] { 10, 9, 8, 7, 6, 5, 4, 3, 2 },
				new int[] { 11, 10, 9, 8, 7, 6, 5, 4, 3, 2 });
	}

	// Input filters

	/** Drops what the Windows-1252 export files cannot hold, and upper-cases when asked. */
	private static final class TextFilter implements InputFilter {
		private final CharsetEncoder encoder = Charset.forName("windows-1252").newEncoder();
		private final boolean upperCase;

		TextFilter(boolean upperCase) {
			this.upperCase = upperCase;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder sb = new StringBuilder();
			boolean changed = false;
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				char u = upperCase ? Character.toUpperCase(c) : c;
				boolean keep = encoder.canEncode(u);
				if (keep)
					sb.append(u);
				changed |= u != c || !keep;
			}
			return changed ? sb.toString() : null;
		}
	}

	public static InputFilter createLatin1Filter() {
		return new TextFilter(false);
	}

	public static InputFilter getFiltroCaracteres() {
		return createLatin1Filter();
	}

	public static InputFilter getFiltroTexto() {
		return createLatin1Filter();
	}

	/** Upper-cases as well. */
	public static InputFilter createInputFilter() {
		return new TextFilter(true);
	}

	/** Appends filter to the ones the field already has. */
	public static void addFilter(EditText edit, InputFilter filter) {
		InputFilter[] current = edit.getFilters();
		InputFilter[] filters = new InputFilter[current.length + 1];
		System.arraycopy(current, 0, filters, 0, current.length);
		filters[current.length] = filter;
		edit.setFilters(filters);
	}

	public static void addInputFilter(EditText edit, InputFilter filter) {
		addFilter(edit, filter);
	}

	public static void adicionarFiltro(EditText edit, InputFilter filter) {
		addFilter(edit, filter);
	}

	// UI

	public static int toPixels(int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	private static InputMethodManager inputMethodManager() {
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static void showKeyboard() {
		inputMethodManager().toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void showKeyboard(TextView view) {
		view.requestFocus();
		inputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(TextView view) {
		inputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** True while the view is the keyboard's input target. */
	public static boolean isKeyboardOpen(TextView view) {
		return inputMethodManager().isActive(view);
	}

	/** True when some part of the view is on screen. */
	public static boolean isViewVisible(TextView view) {
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	private static void vibrate(long millis) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(millis);
	}

	public static void vibrateShort() {
		vibrate(50);
	}

	/** The logo.png the sync downloads into <files>/<cnpj>/dados/, or null when there is none. */
	public static Drawable getLogo(String cnpj) {
		String path = getFilesDirPath() + File.separator + cnpj + File.separator + "dados" + File.separator + "logo.png";
		Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	public static Drawable loadLogoDrawable(String cnpj) {
		return getLogo(cnpj);
	}

	/** Fits the logo in the screen width and a quarter of its height, keeping its proportions. */
	public static void adjustImageView(ImageView view) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		view.setAdjustViewBounds(true);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setMaxWidth(metrics.widthPixels);
		view.setMaxHeight(metrics.heightPixels / 4);
	}

	public static void scaleImageToScreen(ImageView view) {
		adjustImageView(view);
	}

	public static void notifyNoConnection(Activity activity) {
		Toast.makeText(activity, R.string.nenhuma_conexao_disponivel, Toast.LENGTH_LONG).show();
	}

	public static void openNetworkSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	/** Tells the user, who may have left the screen, that the sync has ended. */
	public static void syncFinished() {
		vibrate(400);
	}

	/**
	 * Opens the package installer for the APK the sync downloaded, while the version file beside it
	 * still names a newer version than the one running.
	 */
	public static void installPendingUpdate(Activity activity) {
		AppPreferences prefs = AppPreferences.getInstance();
		File apk = new File(prefs.atualizacaoDir + prefs.apkName);
		if (!apk.isFile() || !isNewerVersionFile(prefs.atualizacaoDir + prefs.versaoKey))
			return;
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk)
				: Uri.fromFile(apk);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}

	// App, device, files, network

	public static String getAppVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getVersion() {
		return getAppVersionName();
	}

	public static String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The app files directory, without a trailing separator. */
	public static String getFilesDirPath() {
		return context.getFilesDir().getAbsolutePath();
	}

	/** A folder named after the package on the external storage, without a trailing separator. */
	public static String getStoragePath() {
		return new File(Environment.getExternalStorageDirectory(), context.getPackageName()).getAbsolutePath();
	}

	/** dir ends with a separator. */
	public static void createNoMediaFile(String dir) {
		try {
			new File(dir + ".nomedia").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Closes a writer, reader or cursor that may be null, printing a failure instead of throwing. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The version file holds a version name such as "1.4.2" on its first line. True when it is
	 * greater than the running version, comparing the numbers part by part.
	 */
	public static boolean isNewerVersionFile(String path) {
		String available;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				available = reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return false;
		}
		if (available == null)
			return false;
		String[] a = available.trim().split("[^0-9]+");
		String[] b = getAppVersionName().split("[^0-9]+");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length && a[i].length() > 0 ? Long.parseLong(a[i]) : 0;
			long y = i < b.length && b[i].length() > 0 ? Long.parseLong(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}
}
