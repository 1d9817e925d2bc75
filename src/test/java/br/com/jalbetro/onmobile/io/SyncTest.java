package br.com.jalbetro.onmobile.io;

import static br.com.jalbetro.onmobile.Fixture.config;
import static br.com.jalbetro.onmobile.Fixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.ui.HomeActivity;
import br.com.jalbetro.onmobile.ui.SincronizarActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Sincronizar on Home, against the FTP stand-in holding the carga of src/test/resources/carga.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Its records keep their widths: a maximum price above 99999 is written as nine 9s, so the item
	 * record keeps its 390 characters; the header has all its dates, 598.
	 */
	@Test
	public void anOrderSavedBeforeTheSyncIsSentInPed0AndPed1() throws Exception {
		HomeActivity home = Fixture.loggedInWithData(
				Collections.singletonMap("UPDATE.TXT", "UPDATE TABPRECO_PRODUTO SET TABPRECO_VRMAX = 150000;\r\n"));
		String numero = Fixture.saveOrder("000001", "1001");

		Fixture.sync(home);

		Map<String, List<String>> sent = Fixture.sent();
		String header = sent.get("PED0.TXT").get(0);
		assertEquals(1, sent.get("PED0.TXT").size());
		assertEquals(Fixture.vendor(), field(header, 0, 14));
		assertEquals(numero, field(header, 14, 10));
		assertEquals("000001", field(header, 45, 14));
		assertEquals(598, header.length());
		String item = sent.get("PED1.TXT").get(0);
		assertEquals(1, sent.get("PED1.TXT").size());
		assertEquals(numero, field(item, 14, 10));
		assertEquals("1001", field(item, 24, 15));
		assertEquals("00003000", field(item, 65, 8));
		assertEquals(390, item.length());
		assertEquals("999999999", field(item, 82, 9));
	}

	@Test
	public void aWrongServerPasswordFailsTheSyncAndImportsNothing() throws Exception {
		Fixture.company(Fixture.CNPJ, Fixture.NOME, Fixture.vendor(), Fixture.SENHA, "senha-errada");
		File carga = Fixture.putCarga();
		HomeActivity home = Fixture.login();

		SincronizarActivity sync = Fixture.sync(home);

		assertEquals("A Sincronização falhou!\nInicie o processo de Sincronização novamente!",
				((TextView) sync.findViewById(R.id.sync_message)).getText().toString());
		assertTrue(carga.exists());
		home.findViewById(R.id.btnClientes).performClick();
		assertEquals(Collections.emptyList(), rows(Fixture.open(ClienteActivity.class)));
	}

	/**
	 * A line that fails to import fails the sync, which keeps the carga for the next one.
	 */
	@Test
	public void aFileThatFailsToImportFailsTheSync() throws Exception {
		Fixture.company();
		Fixture.putCarga(Collections.singletonMap("PRODUTO.TXT", "9999\r\n"));
		HomeActivity home = Fixture.login();

		SincronizarActivity sync = Fixture.sync(home);

		assertEquals("A Sincronização falhou!\nInicie o processo de Sincronização novamente!",
				((TextView) sync.findViewById(R.id.sync_message)).getText().toString());
	}

	/**
	 * A unique index that the server's script made and that a later carga's rows break fails that
	 * sync; the restore file keeps the index for the next one.
	 */
	@Test
	public void anIndexThatCannotBeRebuiltFailsTheSync() throws Exception {
		HomeActivity home = Fixture.loggedInWithData(Collections.singletonMap("UPDATE.TXT",
				"CREATE UNIQUE INDEX GRUPOPRODUTO_NOME ON GRUPOPRODUTO (GRUPOPRODUTO_DESCRICAO);\r\n"));
		Fixture.putCarga(Collections.singletonMap("GRUPOPRODUTO.TXT", "99" + records("GRUPOPRODUTO.TXT").get(0).substring(2) + "\r\n"));

		SincronizarActivity sync = Fixture.sync(home);

		assertEquals("A Sincronização falhou!\nInicie o processo de Sincronização novamente!",
				((TextView) sync.findViewById(R.id.sync_message)).getText().toString());
		assertTrue(new File(AppPreferences.getInstance().restoreDbPath).exists());
	}

	/**
	 * A title of 1,234,567.89 keeps its cents.
	 */
	@Test
	public void largeAmountsAreImportedExactly() throws Exception {
		String titulo = records("CR.TXT").get(0);
		titulo = titulo.substring(0, 28) + "99999-1        " + titulo.substring(43, 97) + "123456789" + titulo.substring(106);
		Fixture.loggedInWithData(Collections.singletonMap("CR.TXT", titulo + "\r\n"));

		try (Cursor c = AppDatabase.getReadableDatabase().rawQuery("SELECT CR_VR FROM CR WHERE CR_NUM = '99999-1'", null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1234567.89, c.getDouble(0), 0.001);
		}
	}

	@Test
	public void configTxtReplacesParameters() throws Exception {
		Fixture.company();
		// The reports button shows while either flag is on.
		Fixture.putCarga(Collections.singletonMap("CONFIG.TXT", config("RELATORIOS", "0") + config("POSITIVACAO", "0")));
		HomeActivity home = Fixture.login();
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnRelatorios).getVisibility());

		Fixture.sync(home);

		assertEquals(View.GONE, home.findViewById(R.id.btnRelatorios).getVisibility());

		// A short line rolls the whole file back, and the sync says it failed.
		Fixture.putCarga(Collections.singletonMap("CONFIG.TXT", "RELATORIOS\r\n"));
		SincronizarActivity sync = Fixture.sync(home);

		assertEquals("A Sincronização falhou!\nInicie o processo de Sincronização novamente!",
				((TextView) sync.findViewById(R.id.sync_message)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.btnRelatorios).getVisibility());
	}

	@Test
	public void updateTxtRunsItsSqlAfterTheImport() throws Exception {
		String cliente = null;
		for (String c : records("CLIENTE.TXT")) {
			if (cliente == null && field(c, 0, 14).equals(Fixture.vendor()))
				cliente = field(c, 14, 14);
		}
		HomeActivity home = Fixture.loggedInWithData(Collections.singletonMap("UPDATE.TXT",
				"UPDATE CLIENTE SET CLIENTE_NOMEFANTASIA = 'Renomeado pela retaguarda' WHERE CLIENTE_COD = '" + cliente + "';\r\n"));

		home.findViewById(R.id.btnClientes).performClick();
		String shown = String.join("\n", rows(Fixture.open(ClienteActivity.class)));
		assertTrue(shown, shown.contains(cliente + " - Renomeado pela retaguarda"));
	}

	/**
	 * The rows of the list screen once its loader has delivered.
	 */
	private static List<String> rows(android.app.Activity screen) {
		ListView list = screen.findViewById(android.R.id.list);
		return Fixture.rows(Fixture.loaded(list));
	}

	/**
	 * The records of a carga file, its FULL line left out.
	 */
	private static List<String> records(String name) throws Exception {
		List<String> lines = new ArrayList<>(Files.readAllLines(new File(Fixture.cargaDir(), name).toPath(), Fixture.CP1252));
		lines.removeIf(l -> l.trim().isEmpty() || l.trim().equalsIgnoreCase("FULL"));
		return lines;
	}
}
