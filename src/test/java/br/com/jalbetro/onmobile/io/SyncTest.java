package br.com.jalbetro.onmobile.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoItem;
import br.com.jalbetro.onmobile.ui.GrupoListActivity;
import br.com.jalbetro.onmobile.ui.HomeActivity;
import br.com.jalbetro.onmobile.ui.SincronizarActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoActivity;
import br.com.jalbetro.onmobile.util.onLibrary;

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

	@Test
	public void clientListShowsTheClientsOfTheCarga() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		home.findViewById(R.id.btnClientes).performClick();
		String shown = String.join("\n", rows(Fixture.open(ClienteActivity.class)));

		for (String cliente : records("CLIENTE.TXT")) {
			if (field(cliente, 0, 14).equals(Fixture.vendor()))
				assertTrue(field(cliente, 68, 60) + " not in\n" + shown, shown.contains(field(cliente, 68, 60)));
		}
	}

	@Test
	public void priceTableListShowsTheProductsOfTheCarga() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		home.findViewById(R.id.btnRelatorios).performClick();
		Fixture.choose(home.getString(R.string.tabela_preco));
		ProdutoActivity produtos = Fixture.open(ProdutoActivity.class);
		produtos.findViewById(R.id.txtTabPreco).performClick();
		GrupoListActivity tabelas = Fixture.open(GrupoListActivity.class);
		String tabela = String.join("", Fixture.texts(tabelas.getListView().getChildAt(0)));
		tabelas.getListView().performItemClick(tabelas.getListView().getChildAt(0), 0, 0);
		Fixture.returnResult(produtos, tabelas);
		String shown = String.join("\n", rows(produtos));

		String codigo = null;
		for (String t : records("TABPRECO.TXT")) {
			if (field(t, 14, 40).equals(tabela))
				codigo = field(t, 0, 14);
		}
		int n = 0;
		for (String tp : records("TABPRECO_PRODUTO.TXT")) {
			if (field(tp, 0, 14).equals(codigo)) {
				String descricao = descricaoProduto(field(tp, 14, 15));
				assertTrue(descricao + " not in\n" + shown, shown.contains(descricao));
				n++;
			}
		}
		assertTrue("no product in table " + tabela, n > 0);
	}

	@Test
	public void anOrderSavedBeforeTheSyncIsSentInPed0AndPed1() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		Order order = saveOrder();

		Fixture.sync(home);

		Map<String, List<String>> sent = Fixture.sent();
		String header = sent.get("PED0.TXT").get(0);
		assertEquals(1, sent.get("PED0.TXT").size());
		assertEquals(Fixture.vendor(), field(header, 0, 14));
		assertEquals(order.numero, field(header, 14, 10));
		assertEquals(order.cliente, field(header, 45, 14));
		String item = sent.get("PED1.TXT").get(0);
		assertEquals(1, sent.get("PED1.TXT").size());
		assertEquals(order.numero, field(item, 14, 10));
		assertEquals(order.produto, field(item, 24, 15));
		assertEquals("00003000", field(item, 65, 8));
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

	@Test
	public void configTxtReplacesParameters() throws Exception {
		Fixture.company();
		// The reports button shows while either flag is on.
		Fixture.putCarga(Collections.singletonMap("CONFIG.TXT", config("RELATORIOS", "0") + config("POSITIVACAO", "0")));
		HomeActivity home = Fixture.login();
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnRelatorios).getVisibility());

		Fixture.sync(home);

		assertEquals(View.GONE, home.findViewById(R.id.btnRelatorios).getVisibility());
	}

	@Test
	public void updateTxtRunsItsSqlAfterTheImport() throws Exception {
		String cliente = null;
		for (String c : records("CLIENTE.TXT")) {
			if (cliente == null && field(c, 0, 14).equals(Fixture.vendor()))
				cliente = field(c, 14, 14);
		}
		Fixture.company();
		Fixture.putCarga(Collections.singletonMap("UPDATE.TXT",
				"UPDATE CLIENTE SET CLIENTE_NOMEFANTASIA = 'Renomeado pela retaguarda' WHERE CLIENTE_COD = '" + cliente + "';\r\n"));
		HomeActivity home = Fixture.login();
		Fixture.sync(home);

		home.findViewById(R.id.btnClientes).performClick();
		String shown = String.join("\n", rows(Fixture.open(ClienteActivity.class)));
		assertTrue(shown, shown.contains(cliente + " - Renomeado pela retaguarda"));
	}

	/**
	 * A maximum price above 99999 is written as nine 9s, so the item record keeps its 390
	 * characters; the header of a saved order has all its dates, 598.
	 */
	@Test
	public void exportedRecordsKeepTheirWidths() throws Exception {
		Fixture.company();
		Fixture.putCarga(Collections.singletonMap("UPDATE.TXT", "UPDATE TABPRECO_PRODUTO SET TABPRECO_VRMAX = 150000;\r\n"));
		HomeActivity home = Fixture.login();
		Fixture.sync(home);
		saveOrder();

		Fixture.sync(home);

		String header = Fixture.sent().get("PED0.TXT").get(0);
		String item = Fixture.sent().get("PED1.TXT").get(0);
		assertEquals(598, header.length());
		assertEquals(390, item.length());
		assertEquals("999999999", field(item, 82, 9));
	}

	private static class Order {
		String numero;
		String cliente;
		String produto;
	}

	/**
	 * An order of 3 of a product for the first client, saved as the order screens save it.
	 */
	private static Order saveOrder() throws Exception {
		Order order = new Order();
		for (String c : records("CLIENTE.TXT")) {
			if (order.cliente == null && field(c, 0, 14).equals(Fixture.vendor()))
				order.cliente = field(c, 14, 14);
		}
		Pedido pedido = Pedido.getCurrent();
		pedido.newOrder(order.cliente, false);
		for (String tp : records("TABPRECO_PRODUTO.TXT")) {
			if (order.produto == null && field(tp, 0, 14).equals(pedido.getPriceTableCode()))
				order.produto = field(tp, 14, 15);
		}
		PedidoItem item = new PedidoItem();
		item.loadProduto(pedido.getPriceTableCode(), order.produto, pedido.getConditionFactor(),
				pedido.getFreightFormula(), pedido.getState());
		item.setQtdeFromString("3");
		pedido.getItems().add(item);
		pedido.persist();
		order.numero = pedido.getOrderNumber();
		return order;
	}

	/**
	 * The rows of the list screen once its loader has delivered.
	 */
	private static List<String> rows(android.app.Activity screen) {
		ListView list = screen.findViewById(android.R.id.list);
		return Fixture.rows(Fixture.loaded(list));
	}

	private static String descricaoProduto(String codigo) throws Exception {
		for (String p : records("PRODUTO.TXT")) {
			if (field(p, 0, 15).equals(codigo))
				return field(p, 43, 120);
		}
		throw new AssertionError("no product " + codigo);
	}

	/**
	 * The records of a carga file, its FULL line left out.
	 */
	private static List<String> records(String name) throws Exception {
		List<String> lines = new ArrayList<>(Files.readAllLines(new File(Fixture.cargaDir(), name).toPath(), Fixture.CP1252));
		lines.removeIf(l -> l.trim().isEmpty() || l.trim().equalsIgnoreCase("FULL"));
		return lines;
	}

	/**
	 * A CONFIG.TXT line: the key in 64 characters, the value in 64.
	 */
	private static String config(String key, String value) {
		return onLibrary.padRight(key, 64, ' ') + onLibrary.padRight(value, 64, ' ') + "\r\n";
	}

	private static String field(String line, int offset, int width) {
		return line.substring(offset, Math.min(line.length(), offset + width)).trim();
	}
}
