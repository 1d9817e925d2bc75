package br.com.jalbetro.onmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Empresa;
import br.com.jalbetro.onmobile.prefs.Empresas;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.provider.InvoiceItemDao;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoItem;
import br.com.jalbetro.onmobile.security.ProcedimentoActivity;
import br.com.jalbetro.onmobile.security.RestrictionChecker;
import br.com.jalbetro.onmobile.security.RestrictionManager;
import br.com.jalbetro.onmobile.ui.GrupoListActivity;
import br.com.jalbetro.onmobile.ui.HomeActivity;
import br.com.jalbetro.onmobile.ui.InputNumberActivity;
import br.com.jalbetro.onmobile.ui.LoginActivity;
import br.com.jalbetro.onmobile.ui.PositivacaoCadastroFragment;
import br.com.jalbetro.onmobile.ui.SincronizarActivity;
import br.com.jalbetro.onmobile.ui.SincronizarFragment;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;
import br.com.jalbetro.onmobile.util.onLibrary;

import ftpserver.StandInFtpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * What the job tests share: a company stored as the company form stores it, the FTP stand-in
 * in-process on the loopback address with the carga of src/test/resources/carga, login and sync
 * done through the screens as the user does them, and the small steps the tests drive the screens
 * with (fields, dialogs, pickers, tabs, list rows).
 */
public final class Fixture {

	public static final String CNPJ = "12345678000195";
	public static final String NOME = "Empresa Teste";
	public static final String SENHA = "1234";
	public static final String FTP_USER = "empresa01";
	public static final String FTP_SENHA = "ftp-senha";
	public static final Charset CP1252 = Charset.forName("windows-1252");
	/** What Home asks for before it shows its dashboard. */
	public static final String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS };

	private static StandInFtpServer server;
	private static Object seen;
	private static volatile Throwable crash;
	private static ActivityController<HomeActivity> home;

	private Fixture() {
	}

	/**
	 * Once per test: the app's singletons start empty, as in a new process, the stand-in's folders
	 * too, and a crash on a background thread is kept for idle() to report (ACRA's handler would
	 * end the JVM with exit code 10).
	 */
	private static void newProcess() {
		if (seen == RuntimeEnvironment.getApplication())
			return;
		seen = RuntimeEnvironment.getApplication();
		drain();
		crash = null;
		home = null;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
		restart();
		if (server != null) {
			for (String dir : StandInFtpServer.FOLDERS) {
				for (File f : new File(server.home, dir).listFiles())
					f.delete();
			}
		}
	}

	/**
	 * Waits until the background work (tasks, loaders) a previous test left running is done, so
	 * none of it meets the next test's fresh state.
	 */
	private static void drain() {
		try {
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			ThreadPoolExecutor loaders = (ThreadPoolExecutor) Class.forName("android.support.v4.content.ModernAsyncTask")
					.getField("THREAD_POOL_EXECUTOR").get(null);
			long end = System.currentTimeMillis() + 30000;
			for (int idle = 0; idle < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
				boolean busy = false;
				for (ThreadPoolExecutor e : new ThreadPoolExecutor[] { tasks, loaders })
					busy |= e.getActiveCount() > 0 || !e.getQueue().isEmpty();
				idle = busy ? 0 : idle + 1;
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The app's singletons dropped, as when its process ends: the next use re-reads the company
	 * store and the database from disk.
	 */
	public static void restart() {
		AppDatabase.closeDatabase();
		try {
			for (Class<?> c : new Class<?>[] { Empresas.class, AppPreferences.class, Pedido.class, RestrictionChecker.class,
					RestrictionManager.class }) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The FTP stand-in on the loopback address (user FTP_USER, password FTP_SENHA), started once.
	 */
	public static StandInFtpServer server() throws Exception {
		newProcess();
		if (server == null)
			server = StandInFtpServer.start(Files.createTempDirectory("ftp").toFile(), FTP_USER, FTP_SENHA, 0);
		return server;
	}

	public static File cargaDir() throws Exception {
		return new File(Fixture.class.getResource("/carga/README.txt").toURI()).getParentFile();
	}

	/**
	 * The vendor code of the carga, from the line "vendor=..." of its README.txt.
	 */
	public static String vendor() throws Exception {
		for (String line : Files.readAllLines(new File(cargaDir(), "README.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("vendor="))
				return line.substring(7).trim();
		}
		throw new AssertionError("no vendor= line in carga/README.txt");
	}

	/**
	 * Stores a company as EmpresaFragment saves one, its server settings pointing at the stand-in.
	 */
	public static Empresa company(String cnpj, String nome, String vendedor, String senha, String servidorSenha) throws Exception {
		StandInFtpServer s = server();
		Empresa empresa = new Empresa();
		empresa.setCnpj(cnpj);
		empresa.setDescricao(nome);
		empresa.setVendedorCodigo(vendedor);
		empresa.setVendedorSenha(senha);
		empresa.setServidorEndereco(s.host);
		empresa.setServidorPorta(s.port);
		empresa.setServidorUsuario(FTP_USER);
		empresa.setServidorSenha(servidorSenha);
		Empresas.getInstance().add(empresa);
		assertTrue(Empresas.save());
		return empresa;
	}

	/**
	 * The test company: CNPJ, NOME, the carga's vendor with password SENHA, the stand-in's account.
	 */
	public static Empresa company() throws Exception {
		return company(CNPJ, NOME, vendor(), SENHA, FTP_SENHA);
	}

	/**
	 * Leaves the carga on the server as the back office does: the files of
	 * src/test/resources/carga but README.txt, zipped as carga/(vendor padded to 14)*.ZIP, with
	 * extra text (file name to text, windows-1252) added at the end of a file of that name.
	 */
	public static File putCarga(Map<String, String> extra) throws Exception {
		Map<String, byte[]> files = new TreeMap<>();
		for (File f : cargaDir().listFiles()) {
			if (!f.getName().equals("README.txt"))
				files.put(f.getName(), Files.readAllBytes(f.toPath()));
		}
		for (Map.Entry<String, String> e : extra.entrySet()) {
			byte[] before = files.getOrDefault(e.getKey(), new byte[0]);
			byte[] added = e.getValue().getBytes(CP1252);
			byte[] both = Arrays.copyOf(before, before.length + added.length);
			System.arraycopy(added, 0, both, before.length, added.length);
			files.put(e.getKey(), both);
		}
		File zip = new File(server().home, "carga/" + onLibrary.padLeft(vendor(), 14, '0') + "20240101120000.ZIP");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				out.putNextEntry(new ZipEntry(f.getKey()));
				out.write(f.getValue());
			}
		}
		return zip;
	}

	public static File putCarga() throws Exception {
		return putCarga(Collections.<String, String>emptyMap());
	}

	/**
	 * A CONFIG.TXT line: the key in 64 characters, the value in 64.
	 */
	public static String config(String key, String value) {
		return onLibrary.padRight(key, 64, ' ') + onLibrary.padRight(value, 64, ' ') + "\r\n";
	}

	/**
	 * A field of a fixed-width record, trimmed; a short line gives what it has.
	 */
	public static String field(String line, int offset, int width) {
		return line.substring(offset, Math.min(line.length(), offset + width)).trim();
	}

	/**
	 * What the app uploaded to the server's descarga: each file of its ZIPs by name without the
	 * leading timestamp ("PED0.TXT"), as lines.
	 */
	public static Map<String, List<String>> sent() throws Exception {
		Map<String, List<String>> files = new TreeMap<>();
		File[] zips = new File(server().home, "descarga").listFiles();
		Arrays.sort(zips);
		for (File f : zips) {
			try (ZipFile zip = new ZipFile(f)) {
				for (ZipEntry e : Collections.list(zip.entries())) {
					String text = new String(zip.getInputStream(e).readAllBytes(), CP1252);
					List<String> lines = new ArrayList<>(Arrays.asList(text.split("\r\n")));
					lines.removeIf(String::isEmpty);
					files.computeIfAbsent(e.getName().replaceFirst("^\\d{14}", ""), k -> new ArrayList<>()).addAll(lines);
				}
			}
		}
		return files;
	}

	/**
	 * Starts the launcher, picks the company, types the password and confirms; returns Home, the
	 * permissions it asks for granted.
	 */
	public static HomeActivity login(Empresa empresa, String senha) {
		newProcess();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		LoginActivity login = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).get();
		((Spinner) login.findViewById(R.id.spnEmpresa)).setSelection(Empresas.getInstance().indexOf(empresa));
		idle();
		type(login, R.id.txtSenha, senha);
		login.findViewById(R.id.btnSalvar).performClick();
		home = controller(HomeActivity.class);
		// A process keeps one preferences object, which these static fields took when their
		// class was first used: point them at this run's.
		try {
			for (Field f : new Field[] { PositivacaoCadastroFragment.class.getDeclaredField("preferences"),
					InvoiceItemDao.InvoiceItemCursor.class.getDeclaredField("prefs") }) {
				f.setAccessible(true);
				f.set(null, AppPreferences.getInstance());
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return home.get();
	}

	public static HomeActivity login() {
		return login(Empresas.getInstance().get(0), SENHA);
	}

	/**
	 * Taps Sincronizar on Home, answers yes, waits for the sync to end (at most 30 s) and goes
	 * back to Home; returns the sync screen as it was left.
	 */
	public static SincronizarActivity sync(HomeActivity activity) {
		activity.findViewById(R.id.btnSincronizar).performClick();
		idle();
		answer(DialogInterface.BUTTON_POSITIVE);
		// A device keeps the last connectivity broadcast; a receiver registered later gets it.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		boolean ours = home != null && home.get() == activity;
		if (ours)
			home.pause().stop();
		ActivityController<SincronizarActivity> sync = controller(SincronizarActivity.class);
		SincronizarFragment fragment = (SincronizarFragment) sync.get().getSupportFragmentManager().findFragmentById(R.id.root_container);
		await(() -> !fragment.isSyncing());
		sync.get().onBackPressed();
		sync.pause().stop();
		if (ours)
			home.restart().start().resume();
		idle();
		return sync.get();
	}

	/**
	 * Company, server, carga with this extra text (see putCarga), login and sync: Home, with the
	 * data of the carga.
	 */
	public static HomeActivity loggedInWithData(Map<String, String> extra) throws Exception {
		company();
		putCarga(extra);
		HomeActivity activity = login();
		sync(activity);
		return activity;
	}

	public static HomeActivity loggedInWithData() throws Exception {
		return loggedInWithData(Collections.<String, String>emptyMap());
	}

	/**
	 * An unsent order of 3 of this product for this client, saved as the order screen saves it;
	 * returns its number.
	 */
	public static String saveOrder(String cliente, String produto) {
		Pedido pedido = Pedido.getCurrent();
		pedido.newOrder(cliente, false);
		PedidoItem item = new PedidoItem();
		item.loadProduto(pedido.getPriceTableCode(), produto, pedido.getConditionFactor(), pedido.getFreightFormula(), pedido.getState());
		item.setQtdeFromString("3");
		pedido.getItems().add(item);
		pedido.persist();
		return pedido.getOrderNumber();
	}

	/**
	 * The screen the app asked to open last, which must be of this class, started and shown.
	 */
	public static <T extends Activity> T open(Class<T> expected) {
		return controller(expected).get();
	}

	/**
	 * The same, with its controller to take it through its lifecycle.
	 */
	public static <T extends Activity> ActivityController<T> controller(Class<T> expected) {
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was opened", started);
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return launch(expected, started);
	}

	/**
	 * Runs an activity through its start as the system does: one that finishes in onCreate goes
	 * no further (Robolectric's setup() would resume it all the same).
	 */
	public static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(activity, intent).create();
		if (c.get().isFinishing())
			c.destroy();
		else
			c.start().postCreate(null).resume().visible();
		idle();
		return c;
	}

	/**
	 * Hands the result of a finished screen back to the one that opened it for a result.
	 */
	public static void returnResult(Activity opener, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(opener).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/**
	 * Home's Clientes, then a tap (client card) or a long press (new order) on this client's row,
	 * its status note answered OK if one shows.
	 */
	public static void pressCliente(HomeActivity home, String cliente, boolean longPress) {
		home.findViewById(R.id.btnClientes).performClick();
		View row = row(open(ClienteActivity.class).findViewById(android.R.id.list), " | " + cliente + " - ");
		if (longPress)
			row.performLongClick();
		else
			row.performClick();
		idle();
		if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null)
			answer(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Taps the field, types the value on the number screen it opens and presses OK; when the
	 * number screen takes it, its result goes back to the field's screen. Returns the number
	 * screen.
	 */
	public static ActivityController<InputNumberActivity> typeNumber(ActivityController<? extends Activity> screen, int field,
			String value) {
		screen.get().findViewById(field).performClick();
		screen.pause();
		ActivityController<InputNumberActivity> input = controller(InputNumberActivity.class);
		type(input.get(), R.id.edtValor, value);
		input.get().findViewById(R.id.btnSalvar).performClick();
		idle();
		if (input.get().isFinishing()) {
			returnResult(screen.get(), input.get());
			input.pause().stop().destroy();
			screen.resume();
			idle();
		}
		return input;
	}

	/**
	 * Taps a field that opens the picker list, the row with this label in it, and hands the
	 * answer back.
	 */
	public static void pick(Activity screen, int field, String label) {
		screen.findViewById(field).performClick();
		GrupoListActivity picker = open(GrupoListActivity.class);
		ListView list = picker.getListView();
		int i = rows(list).indexOf(label);
		assertTrue("no " + label + " in " + rows(list), i >= 0);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		returnResult(screen, picker);
	}

	/**
	 * Taps the field, sets this date in the date picker it opens and presses OK.
	 */
	public static void pickDate(Activity screen, int field, int year, int month, int day) {
		screen.findViewById(field).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Selects the item of the spinner (or other adapter view) that shows this label.
	 */
	public static void select(AdapterView<?> spinner, String label) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (texts(spinner.getAdapter().getView(i, null, spinner)).contains(label)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	/**
	 * Shows the tab of this tag on the screen's tab host; returns the texts of its content.
	 */
	public static List<String> tab(Activity screen, String tag) {
		TabHost tabs = screen.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag(tag);
		idle();
		return texts(tabs.getTabContentView());
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
		idle();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The message of the dialog shown last.
	 */
	public static String message() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	/**
	 * Presses this button of the dialog shown last.
	 */
	public static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Types this wrong code on the release-code screen and confirms: the app refuses it with its
	 * message, clears the field and keeps the screen open.
	 */
	public static void wrongReleaseCode(ProcedimentoActivity procedimento, String codigo) {
		type(procedimento, R.id.edtCodigoLiberacao, codigo);
		procedimento.findViewById(R.id.btnSalvar).performClick();
		idle();
		assertEquals(procedimento.getString(R.string.codigo_liberacao_nao_aceito), message());
		assertEquals("", text(procedimento, R.id.edtCodigoLiberacao));
		assertFalse(procedimento.isFinishing());
	}

	/**
	 * Taps the item with this label in the list of the dialog shown last.
	 */
	public static void choose(String label) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (label.equals(String.valueOf(items.getItemAtPosition(i)))) {
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + label + " in the dialog");
	}

	/**
	 * Each row of a list as the app draws it (all rows, not only those on screen), its texts
	 * joined by " | "; header and footer rows left out.
	 */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
			rows.add(String.join(" | ", texts(adapter.getView(i, null, list))));
		return rows;
	}

	/**
	 * The first row of a list whose texts contain this, once the list has it.
	 */
	public static View row(ListView list, String contains) {
		View[] found = new View[1];
		await(() -> {
			Adapter adapter = list.getAdapter();
			for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
				View row = adapter.getView(i, null, list);
				if (String.join(" | ", texts(row)).contains(contains))
					found[0] = row;
				if (found[0] != null)
					return true;
			}
			return false;
		});
		return found[0];
	}

	/**
	 * The cursor adapter of a list screen, under its header and footer rows.
	 */
	public static CursorAdapter adapter(ListView list) {
		return (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Waits until the list's cursor is in and no loader of its screen is still loading.
	 */
	public static ListView loaded(ListView list) {
		CursorAdapter adapter = adapter(list);
		FragmentManager fm = ((FragmentActivity) list.getContext()).getSupportFragmentManager();
		await(() -> adapter.getCursor() != null
				&& fm.getFragments().stream().noneMatch(f -> f.getLoaderManager().hasRunningLoaders()));
		return list;
	}

	/**
	 * The texts of the visible views under a view, depth first.
	 */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	/**
	 * Idles the main thread until the condition holds, at most 30 s: loaders and tasks run on real
	 * background threads.
	 */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("still not so after 30 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs what is due on the main thread; fails with a crash of a background thread.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		if (crash != null)
			throw new AssertionError("crash on a background thread", crash);
	}
}
