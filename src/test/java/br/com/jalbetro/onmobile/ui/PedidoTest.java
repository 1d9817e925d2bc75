package br.com.jalbetro.onmobile.ui;

import static br.com.jalbetro.onmobile.Fixture.answer;
import static br.com.jalbetro.onmobile.Fixture.config;
import static br.com.jalbetro.onmobile.Fixture.message;
import static br.com.jalbetro.onmobile.Fixture.pickDate;
import static br.com.jalbetro.onmobile.Fixture.pressCliente;
import static br.com.jalbetro.onmobile.Fixture.row;
import static br.com.jalbetro.onmobile.Fixture.tab;
import static br.com.jalbetro.onmobile.Fixture.text;
import static br.com.jalbetro.onmobile.Fixture.typeNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.security.ProcedimentoActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoDetalheActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Starting an order (its gates, the semáforo kind), the order list, and an interrupted order
 * reopened by Home; the helpers that drive the order screens serve PedidoItemTest and
 * PedidoEdicaoTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class PedidoTest {

	@Test
	public void longPressOnAClientOpensANewOrder() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();

		PedidoDetalheActivity order = newOrder(home, "000001").get();

		// The carga's CONFIG.TXT leaves the order code at 0000000100.
		assertEquals("0000000101", Pedido.getCurrent().getOrderNumber());
		assertTrue(Fixture.texts(order.getWindow().getDecorView()).containsAll(Arrays.asList(
				order.getString(R.string.novo_pedido), "Mercado Bom Preço Ltda", "Venda", "À vista", "CIF")));
	}

	/**
	 * A blocked client (11) and one with receivables overdue past its term (13) get the
	 * release-code screen, where a wrong code is refused and cancel opens nothing; a client over
	 * its credit limit (client screen's menu) gets a warning with OK only, then the order.
	 */
	@Test
	public void clientRestrictionsGateTheNewOrder() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();

		pressCliente(home, "000002", true);
		ProcedimentoActivity gate = Fixture.open(ProcedimentoActivity.class);
		assertEquals(gate.getString(R.string.cliente_esta_bloqueado, "Pão Quente Panificadora Ltda ME"), text(gate, R.id.txtMensagemProcedimento));
		assertTrue(text(gate, R.id.txtCodigoProcedimento).startsWith("11 "));
		Fixture.wrongReleaseCode(gate, "12345678");
		gate.findViewById(R.id.btnCancelar).performClick();
		assertNothingOpened();

		pressCliente(home, "000003", true);
		gate = Fixture.open(ProcedimentoActivity.class);
		assertEquals(gate.getResources().getQuantityString(R.plurals.contas_em_atraso, 2, "Norte Distribuidora de Alimentos S.A.", 2),
				text(gate, R.id.txtMensagemProcedimento));
		assertTrue(text(gate, R.id.txtCodigoProcedimento).startsWith("13 "));
		gate.findViewById(R.id.btnCancelar).performClick();
		assertNothingOpened();

		pressCliente(home, "000004", false);
		shadowOf(Fixture.open(ClienteDetalheActivity.class)).clickMenuItem(R.id.menu_novo_pedido);
		gate = Fixture.open(ProcedimentoActivity.class);
		// Limit 800.00, an open receivable of 850.00.
		assertEquals(gate.getString(R.string.credito_indisponivel_para_cliente, "José Carlos da Silva", -50f), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		Fixture.open(PedidoDetalheActivity.class);
		assertEquals("000004", Pedido.getCurrent().getCustomerCode());
	}

	/**
	 * Home's Clientes passes the general check without counting unsent orders; a new order from
	 * the list counts them (43 past the carga's limit of one).
	 */
	@Test
	public void unsentOrdersPastTheLimitHoldNewOrders() throws Exception {
		HomeActivity home = Fixture.loggedInWithData(Collections.singletonMap("CONFIG.TXT", config("SINC_PEDIDO_QTDE_BLOQ", "1")));
		ActivityController<PedidoDetalheActivity> order = newOrder(home, "000001");
		addItem(order, "1001", "3");
		save(order);

		pressCliente(home, "000001", true);

		ProcedimentoActivity gate = Fixture.open(ProcedimentoActivity.class);
		assertEquals(gate.getString(R.string.quantidade_pedido_bloqueado_pedido), text(gate, R.id.txtMensagemProcedimento));
		assertTrue(text(gate, R.id.txtCodigoProcedimento).startsWith("43 "));
	}

	@Test
	public void semaforoOrderShowsTheQuotaLeftThenMarginLights() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		pressCliente(home, "000001", false);
		ClienteDetalheActivity card = Fixture.open(ClienteDetalheActivity.class);
		assertNotNull(shadowOf(card).getOptionsMenu().findItem(R.id.menu_novo_pedido_semaforo));

		shadowOf(card).clickMenuItem(R.id.menu_novo_pedido_semaforo);
		Fixture.open(ProcedimentoActivity.class);
		// VENDEDOR.TXT: 5 semáforo orders a month, none made yet.
		assertEquals(card.getString(R.string.voce_tem_pedidos_semaforo_restante, 5), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		ActivityController<PedidoDetalheActivity> order = Fixture.controller(PedidoDetalheActivity.class);
		addItem(order, "1001", "3");

		assertTrue(Pedido.getCurrent().isUsaMarkup());
		// Sold at 8.50 on a cost of 5.60: above the vendor's minimum markup.
		assertEquals(R.drawable.ic_semaforo_green, light(order.get().findViewById(R.id.img_semaforo)));
		ListView itens = order.get().findViewById(android.R.id.list);
		assertEquals(R.drawable.ic_semaforo_pequeno_verde, light(itens.getAdapter().getView(0, null, itens).findViewById(R.id.imgSemaforo)));
	}

	@Test
	public void orderListShowsTheSyncedOrdersAndOpensASentOneReadOnly() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();

		ListView list = pedidos(home).get().findViewById(android.R.id.list);

		List<String> rows = rows(list);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("0000000063 - "));
		assertTrue(rows.get(0), rows.get(0).contains("Mercado Bom Preço Ltda | Venda para entrega futura | 30 dias | 520.20"));
		assertTrue(rows.get(1).startsWith("0000000062 - "));
		assertTrue(rows.get(2).startsWith("0000000061 - "));
		row(list, "0000000063 - ").performClick();
		PedidoDetalheActivity order = Fixture.open(PedidoDetalheActivity.class);
		assertTrue(Fixture.texts(order.getWindow().getDecorView()).contains(order.getString(R.string.visualizar_pedido)));
		assertFalse(order.findViewById(R.id.spnOperacao).isEnabled());
		assertNull(shadowOf(order).getOptionsMenu().findItem(R.id.menu_save));
	}

	/**
	 * Status and date filters, an unsent order opened editable and deleted with the trash, and a
	 * long press opening the order's client.
	 */
	@Test
	public void orderListFiltersAndRowActions() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		ActivityController<PedidoDetalheActivity> order = newOrder(home, "000001");
		addItem(order, "1001", "3");
		save(order);

		ActivityController<PedidoActivity> pedidos = pedidos(home);
		ListView list = pedidos.get().findViewById(android.R.id.list);
		assertEquals(4, rows(list).size());
		status(list, 2, 1);
		assertTrue(rows(list).get(0).startsWith("0000000101 - "));
		row(list, "0000000101 - ").performClick();
		ActivityController<PedidoDetalheActivity> aberto = next(pedidos, PedidoDetalheActivity.class);
		assertTrue(Fixture.texts(aberto.get().getWindow().getDecorView()).contains(home.getString(R.string.editar_pedido)));
		assertNotNull(shadowOf(aberto.get()).getOptionsMenu().findItem(R.id.menu_save));
		Cursor shown = Fixture.adapter(list).getCursor();
		back(aberto, pedidos);
		// The list reloads when it shows again; a row of the old cursor would act on a closed one.
		Fixture.await(() -> Fixture.adapter(list).getCursor() != shown);
		Fixture.loaded(list);

		row(list, "0000000101 - ").findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		assertEquals(home.getString(R.string.deseja_excluir_pedido), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		Fixture.await(() -> Fixture.rows(list).isEmpty());
		// PEDIDOSTATUS.TXT has messages for 61 and 62.
		status(list, 3, 2);
		status(list, 0, 3);
		Calendar ontem = Calendar.getInstance();
		ontem.add(Calendar.DATE, -1);
		pickDate(pedidos.get(), R.id.data_inicial, ontem.get(Calendar.YEAR), ontem.get(Calendar.MONTH), ontem.get(Calendar.DATE));
		Fixture.await(() -> Fixture.rows(list).size() == 1);
		assertTrue(Fixture.rows(list).get(0).startsWith("0000000063 - "));

		row(list, "0000000063 - ").performLongClick();
		Fixture.open(ClienteDetalheActivity.class);
	}

	/**
	 * The order screen saves the order aside when it goes to the background; after the process
	 * ends, Home (the user logged in again) reopens it with its item.
	 */
	@Test
	public void homeReopensAnOrderLeftOpen() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		ActivityController<PedidoDetalheActivity> order = newOrder(home, "000001");
		addItem(order, "1001", "3");
		order.pause().stop();
		Fixture.restart();

		Fixture.login();

		PedidoDetalheActivity aberto = Fixture.open(PedidoDetalheActivity.class);
		assertEquals("0000000101", Pedido.getCurrent().getOrderNumber());
		tab(aberto, "pedido_itens");
		List<String> itens = Fixture.rows((ListView) aberto.findViewById(android.R.id.list));
		assertEquals(1, itens.size());
		assertTrue(itens.get(0), itens.get(0).startsWith("1001 | Refrigerante Cola 2L | Qtde | 3/0 | "));
	}

	// The order screens as the user drives them.

	static ActivityController<PedidoDetalheActivity> newOrder(HomeActivity home, String cliente) {
		pressCliente(home, cliente, true);
		return Fixture.controller(PedidoDetalheActivity.class);
	}

	/**
	 * On the Itens tab, "+", a tap on the product, its quantity typed on the Item tab, Confirmar;
	 * then back from the product list to the order.
	 */
	static void addItem(ActivityController<PedidoDetalheActivity> order, String produto, String qtde) {
		ActivityController<ProdutoActivity> produtos = plus(order);
		ActivityController<ProdutoDetalheActivity> detail = pick(produtos, produto);
		typeNumber(detail, R.id.viewQtde, qtde);
		confirm(detail, produtos);
		back(produtos, order);
	}

	/**
	 * The Itens tab's "+": the product list the order opens.
	 */
	static ActivityController<ProdutoActivity> plus(ActivityController<PedidoDetalheActivity> order) {
		tab(order.get(), "pedido_itens");
		order.get().findViewById(R.id.add_button).performClick();
		return next(order, ProdutoActivity.class);
	}

	static void tapProduto(ProdutoActivity produtos, String codigo) {
		ListView list = produtos.findViewById(android.R.id.list);
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(codigo + " | ")) {
				int position = i + list.getHeaderViewsCount();
				list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
				Fixture.idle();
				return;
			}
		}
		throw new AssertionError("no product " + codigo + " in " + rows);
	}

	static ActivityController<ProdutoDetalheActivity> pick(ActivityController<ProdutoActivity> produtos, String codigo) {
		tapProduto(produtos.get(), codigo);
		return next(produtos, ProdutoDetalheActivity.class);
	}

	/**
	 * The Item tab's Confirmar: the item goes into the order and the product list shows again.
	 */
	static void confirm(ActivityController<ProdutoDetalheActivity> detail, ActivityController<ProdutoActivity> produtos) {
		detail.get().findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		assertTrue(detail.get().isFinishing());
		detail.pause().stop().destroy();
		produtos.restart().start().resume();
	}

	/**
	 * The screen the app opened from this one, which goes to the background.
	 */
	static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls) {
		from.pause();
		ActivityController<T> c = Fixture.controller(cls);
		from.stop();
		return c;
	}

	/**
	 * Back from this screen to the one under it.
	 */
	static void back(ActivityController<?> screen, ActivityController<?> under) {
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		under.restart().start().resume();
		Fixture.idle();
	}

	/**
	 * Menu Salvar and yes to saving: the order's checks run.
	 */
	static void save(PedidoDetalheActivity order) {
		shadowOf(order).clickMenuItem(R.id.menu_save);
		Fixture.idle();
		assertEquals(order.getString(R.string.deseja_gravar_pedido), message());
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Menu Salvar, yes to saving, no to a note on the visit.
	 */
	static void save(ActivityController<PedidoDetalheActivity> order) {
		save(order.get());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(order.get().isFinishing());
		order.pause().stop().destroy();
	}

	static void assertNothingOpened() {
		Fixture.idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * The rows of a list screen once its loader has delivered.
	 */
	static List<String> rows(ListView list) {
		return Fixture.rows(Fixture.loaded(list));
	}

	private static int light(View image) {
		assertEquals(View.VISIBLE, image.getVisibility());
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static ActivityController<PedidoActivity> pedidos(HomeActivity home) {
		home.findViewById(R.id.btnPedidos).performClick();
		return Fixture.controller(PedidoActivity.class);
	}

	/**
	 * Picks the status filter at this position and waits for the list to show so many orders.
	 */
	private static void status(ListView list, int position, int orders) {
		((Spinner) list.findViewById(R.id.spnStatus)).setSelection(position);
		Fixture.await(() -> Fixture.rows(list).size() == orders);
	}
}
