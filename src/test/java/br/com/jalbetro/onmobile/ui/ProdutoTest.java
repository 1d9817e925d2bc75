/*
 * Checks the price-table lookup and the purchase history against the carga's data. tabelaPreco
 * opens the product list from Home's Relatórios with a table picked, detalhe opens a product's
 * screen by its description, and codigos applies one filter or sort change and waits for the list
 * to reload before reading the codes. The last test reaches the client's invoices through the
 * client list, then reaches one product's purchases through a new order for that client.
 */
package br.com.jalbetro.onmobile.ui;

import static br.com.jalbetro.onmobile.Fixture.pick;
import static br.com.jalbetro.onmobile.Fixture.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoDetalheActivity;
import br.com.jalbetro.onmobile.ui.widget.ImageViewTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The price-table lookup (Home, Relatórios, Tabela de preço) and the last purchases, on the carga's
 * products 1001-2003, tables T01/T02 and invoices 10001 (1001 and 1002) and 9950 (1001 and 2002)
 * of client 000001.
 */
@RunWith(RobolectricTestRunner.class)
public class ProdutoTest {

	/**
	 * The photo grid decodes its files with ImageDecoder, which only the native graphics mode does.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void priceTableShowsAProductsPricesAndZoomsItsPhoto() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		ProdutoActivity produtos = tabelaPreco(home, "Tabela Atacado");
		// A tap on the search header opens nothing.
		((ListView) produtos.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		// detalhe finds the row by description and clicks one position further down, past the
		// search header.
		ProdutoDetalheActivity detalhe = detalhe(produtos, "Refrigerante Cola 2L");

		// Robolectric's TabHost keeps the tab labels beside the content.
		List<String> shown = Fixture.texts(detalhe.findViewById(android.R.id.tabhost));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Cadastro", "Preços", "Fotos", "Bebidas")));
		// Opened from the price table, the product screen has no Itens or Compras tab; the last
		// test opens it from an order, where Compras is there.
		assertFalse(shown.contains(home.getString(R.string.itens)) || shown.contains(home.getString(R.string.compras)));
		List<String> precos = tab(detalhe, "produto_precos");
		assertTrue(precos.toString(), precos.containsAll(Arrays.asList("Tabela Atacado", "8.08")));
		tab(detalhe, "produto_fotos");
		GridView fotos = detalhe.findViewById(R.id.lista_fotos);
		assertEquals(2, fotos.getAdapter().getCount());
		fotos.performItemClick(fotos.getChildAt(0), 0, 0);
		ProdutoFotoActivity tela = Fixture.open(ProdutoFotoActivity.class);
		assertTrue((tela.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ImageViewTouch foto = tela.findViewById(R.id.imagem);
		assertEquals(1f, foto.getScale(), 0.01f);
		// Two taps 100 ms apart, each released 50 ms after it goes down; after the looper advances
		// 500 ms, the image is expected at twice its starting scale.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			foto.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
			foto.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100 + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2f, foto.getScale(), 0.01f);
	}

	@Test
	public void priceTableFiltersByGroupSubgroupAndSearchAndSorts() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		ProdutoActivity produtos = tabelaPreco(home, "Tabela Padrão SP");

		// Group Mercearia leaves 2001-2003; the subgroup Massas then narrows these to 2003 alone.
		assertEquals(Arrays.asList("2001", "2002", "2003"), codigos(produtos, () -> pick(produtos, R.id.txtGrupo, "Mercearia")));
		assertEquals(Arrays.asList("2003"), codigos(produtos, () -> pick(produtos, R.id.txtSubgrupo, "Massas")));
		// The group picker is saved as it stands and its result handed back to the list; the codes
		// are not checked, the call only waits for the reload.
		codigos(produtos, () -> {
			produtos.findViewById(R.id.txtGrupo).performClick();
			GrupoListActivity grupos = Fixture.open(GrupoListActivity.class);
			grupos.findViewById(R.id.btnSalvar).performClick();
			Fixture.returnResult(produtos, grupos);
		});
		// The search text "tipo 1", with the filters as the previous step left them, matches 2001
		// and 2002.
		assertEquals(Arrays.asList("2001", "2002"), codigos(produtos,
				() -> ((TextView) produtos.findViewById(R.id.pesquisar)).setText("tipo 1")));
		codigos(produtos, () -> ((TextView) produtos.findViewById(R.id.pesquisar)).setText(""));
		// Sorting by Descrição puts the five codes in this order.
		assertEquals(Arrays.asList("2001", "2002", "2003", "1001", "1002"), codigos(produtos, () -> {
			shadowOf(produtos).clickMenuItem(R.id.menu_ordenacao);
			Fixture.choose("Descrição");
		}));

		// A product with no photo in imagens/ shows the empty text.
		assertEquals(Arrays.asList(home.getString(R.string.label_sem_fotos)), tab(detalhe(produtos, "Macarrão Espaguete 500g"), "produto_fotos"));
	}

	@Test
	public void lastPurchasesOfTheClientAndOfAProductInItsOrder() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		home.findViewById(R.id.btnClientes).performClick();
		ListView clientes = Fixture.open(ClienteActivity.class).findViewById(android.R.id.list);
		Fixture.loaded(clientes);
		// The adapter's row at position 1 is clicked directly; the invoices asserted below are
		// client 000001's.
		clientes.getAdapter().getView(1, null, clientes).performClick();
		ClienteDetalheActivity cliente = Fixture.open(ClienteDetalheActivity.class);
		tab(cliente, "cliente_compras");
		ExpandableListView notas = cliente.findViewById(android.R.id.list);
		// Only the first invoice is expanded, so the four rows are NF 10001, its items 1001 and
		// 1002, and the collapsed NF 9950.
		notas.expandGroup(0);
		Fixture.idle();

		List<String> compras = Fixture.rows(notas);
		assertEquals(4, compras.size());
		assertTrue(compras.get(0), compras.get(0).startsWith("NF | 10001 | "));
		assertTrue(compras.get(0), compras.get(0).contains("Vr. itens | 1200.00 | Valor pago | 1224.00"));
		assertTrue(compras.get(1), compras.get(1).startsWith("1001 | Refrigerante Cola 2L | "));
		// 1020.00 at 8.50 a unit is 120 units.
		assertTrue(compras.get(1), compras.get(1).endsWith("Vr. unitário | 8.50 | Vr. total | 1020.00"));
		assertTrue(compras.get(2), compras.get(2).startsWith("1002 | Água Mineral sem Gás 500ml | "));
		assertTrue(compras.get(3), compras.get(3).startsWith("NF | 9950 | "));

		// In an order of that client the product's own Compras tab lists the invoices holding it.
		clientes.getAdapter().getView(1, null, clientes).performLongClick();
		PedidoDetalheActivity pedido = Fixture.open(PedidoDetalheActivity.class);
		tab(pedido, "pedido_itens");
		pedido.findViewById(R.id.add_button).performClick();
		ProdutoActivity produtos = Fixture.open(ProdutoActivity.class);
		Fixture.loaded(produtos.findViewById(android.R.id.list));
		ProdutoDetalheActivity detalhe = detalhe(produtos, "Água Mineral sem Gás 500ml");
		tab(detalhe, "produto_compras");
		List<String> doProduto = Fixture.rows(detalhe.findViewById(android.R.id.list));
		// 1002 appears only in invoice 10001; 9950 holds 1001 and 2002, so one row.
		assertEquals(1, doProduto.size());
		assertTrue(doProduto.get(0), doProduto.get(0).startsWith("NF | 10001 | "));
	}

	/**
	 * Home, Relatórios, Tabela de preço, and the table of this name picked.
	 */
	private static ProdutoActivity tabelaPreco(HomeActivity home, String tabela) {
		home.findViewById(R.id.btnRelatorios).performClick();
		Fixture.choose(home.getString(R.string.tabela_preco));
		ProdutoActivity produtos = Fixture.open(ProdutoActivity.class);
		pick(produtos, R.id.txtTabPreco, tabela);
		return produtos;
	}

	private static ProdutoDetalheActivity detalhe(ProdutoActivity produtos, String descricao) {
		ListView list = produtos.findViewById(android.R.id.list);
		// The scan matches the description between the " | " separators; a description that
		// matches no row runs get(i) past the end and throws.
		int i = 0;
		while (!Fixture.rows(list).get(i).contains(" | " + descricao + " | "))
			i++;
		// i + 1 skips the search header at position 0.
		list.performItemClick(null, i + 1, 0);
		return Fixture.open(ProdutoDetalheActivity.class);
	}

	/**
	 * Makes a change to the list's filters, waits for the rows it loads; returns their codes.
	 */
	private static List<String> codigos(ProdutoActivity produtos, Runnable change) {
		ListView list = produtos.findViewById(android.R.id.list);
		CursorAdapter adapter = Fixture.adapter(list);
		// The cursor is saved before the change so the wait below can tell when the loader has
		// swapped in a new one.
		Cursor before = adapter.getCursor();
		change.run();
		Fixture.await(() -> adapter.getCursor() != before);
		Fixture.loaded(list);
		List<String> codigos = new ArrayList<>();
		for (String row : Fixture.rows(list))
			codigos.add(row.substring(0, row.indexOf(" | ")));
		return codigos;
	}
}
