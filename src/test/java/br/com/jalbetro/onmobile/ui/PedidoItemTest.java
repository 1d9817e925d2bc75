package br.com.jalbetro.onmobile.ui;

import static br.com.jalbetro.onmobile.Fixture.answer;
import static br.com.jalbetro.onmobile.Fixture.config;
import static br.com.jalbetro.onmobile.Fixture.message;
import static br.com.jalbetro.onmobile.Fixture.select;
import static br.com.jalbetro.onmobile.Fixture.tab;
import static br.com.jalbetro.onmobile.Fixture.text;
import static br.com.jalbetro.onmobile.Fixture.typeNumber;
import static br.com.jalbetro.onmobile.ui.PedidoTest.addItem;
import static br.com.jalbetro.onmobile.ui.PedidoTest.assertNothingOpened;
import static br.com.jalbetro.onmobile.ui.PedidoTest.back;
import static br.com.jalbetro.onmobile.ui.PedidoTest.confirm;
import static br.com.jalbetro.onmobile.ui.PedidoTest.newOrder;
import static br.com.jalbetro.onmobile.ui.PedidoTest.next;
import static br.com.jalbetro.onmobile.ui.PedidoTest.pick;
import static br.com.jalbetro.onmobile.ui.PedidoTest.plus;
import static br.com.jalbetro.onmobile.ui.PedidoTest.tapProduto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.security.ProcedimentoActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoDetalheActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The order's header and items: operation, condition, freight and discount; products picked,
 * their checks, quantities and prices.
 */
@RunWith(RobolectricTestRunner.class)
public class PedidoItemTest {

	@Test
	public void headerTakesOperationConditionFreightAndDiscount() throws Exception {
		// The order discount starts as a value, as DESCONTO_PEDIDO says.
		ActivityController<PedidoDetalheActivity> order = newOrder(
				Fixture.loggedInWithData(Collections.singletonMap("CONFIG.TXT", config("DESCONTO_PEDIDO", "V"))), "000001");
		PedidoDetalheActivity screen = order.get();
		assertEquals("R$ 0.00", text(screen, R.id.txtDesconto));

		select(screen.findViewById(R.id.spnOperacao), "Venda para entrega futura");
		assertEquals("Informe a data de entrega nos dados adicionais.", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.txtCondicao).performClick();
		ActivityController<CondicaoListActivity> condicoes = next(order, CondicaoListActivity.class);
		ListView list = condicoes.get().getListView();
		assertEquals(Arrays.asList("À vista", "30 dias", "30/60 dias"), Fixture.rows(list));
		list.performItemClick(null, 1, 0);
		condicoes.get().findViewById(R.id.btnSalvar).performClick();
		back(condicoes, order);
		// Two packs of 20 at 67.90 times the condition's 1.02.
		addItem(order, "2003", "40");
		tab(screen, "pedido_principal");
		discount(screen, R.id.rbPorc, "5");
		assertEquals(Arrays.asList("Venda para entrega futura", "30 dias", "CIF", "138.52", "5.000 %", "131.59"), header(screen));

		select(screen.findViewById(R.id.spnFrete), "FOB");
		assertTrue(message().contains(screen.getString(R.string.alterar_frete_recarregar_precos)));
		answer(DialogInterface.BUTTON_POSITIVE);

		// A new freight reloads the prices and drops the discount.
		assertEquals(Arrays.asList("Venda para entrega futura", "30 dias", "FOB", "138.52", "0.000 %", "138.52"), header(screen));

		// A product the price table no longer has leaves the order, and its total, on the next reload.
		addItem(order, "1001", "3");
		AppDatabase.getWritableDatabase().execSQL("DELETE FROM TABPRECO_PRODUTO WHERE TABPRECO_COD = 'T01' AND PRODUTO_COD = '1001'");
		tab(screen, "pedido_principal");
		assertEquals("164.53", text(screen, R.id.txtVrItens));
		select(screen.findViewById(R.id.spnFrete), "CIF");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Venda para entrega futura", "30 dias", "CIF", "138.52", "0.000 %", "138.52"), header(screen));
		assertEquals(1, Pedido.getCurrent().getItems().size());
	}

	@Test
	public void aProductPickedAndConfirmedShowsInTheItemsAndTotals() throws Exception {
		ActivityController<PedidoDetalheActivity> order = newOrder(Fixture.loggedInWithData(), "000001");
		ActivityController<ProdutoActivity> produtos = plus(order);
		ActivityController<ProdutoDetalheActivity> detail = pick(produtos, "1001");
		assertEquals("Refrigerante Cola 2L", text(detail.get(), R.id.txtProduto));
		assertEquals("8.50", text(detail.get(), R.id.txtVrVenda));

		typeNumber(detail, R.id.viewQtde, "3");
		assertEquals("25.50", text(detail.get(), R.id.txtSubtotal));
		confirm(detail, produtos);
		assertEquals("25.50", text(produtos.get(), R.id.txtVrTotal));
		back(produtos, order);

		List<String> itens = Fixture.rows((ListView) order.get().findViewById(android.R.id.list));
		assertEquals(1, itens.size());
		assertTrue(itens.get(0), itens.get(0).startsWith("1001 | Refrigerante Cola 2L | Qtde | 3/0 | "));
		assertTrue(itens.get(0), itens.get(0).endsWith(" | 25.50"));
		tab(order.get(), "pedido_principal");
		assertEquals("25.50", text(order.get(), R.id.txtVrItens));
		assertEquals("25.50", text(order.get(), R.id.txtVrTotal));
	}

	@Test
	public void anItemIsRemovedFromTheItemsAfterConfirming() throws Exception {
		ActivityController<PedidoDetalheActivity> order = newOrder(Fixture.loggedInWithData(), "000001");
		addItem(order, "1001", "3");
		ListView itens = order.get().findViewById(android.R.id.list);

		itens.getAdapter().getView(0, null, itens).findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		assertEquals(order.get().getString(R.string.deseja_remover_produto), message());
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Collections.emptyList(), Fixture.rows(itens));
		assertFalse(Pedido.getCurrent().hasItems());
		tab(order.get(), "pedido_principal");
		assertEquals("0.00", text(order.get(), R.id.txtVrTotal));
	}

	/**
	 * A blocked product (21), one with no quota left (22) and one whose price table expired while
	 * the order was open (14) get the release-code screen; cancelled, the product opens read-only.
	 */
	@Test
	public void productChecksGateThePick() throws Exception {
		HomeActivity home = Fixture.loggedInWithData(
				Collections.singletonMap("UPDATE.TXT", "UPDATE ESTOQUE SET ESTOQUE_COTA = 0 WHERE PRODUTO_COD = '2002';\r\n"));
		ActivityController<PedidoDetalheActivity> order = newOrder(home, "000001");
		ActivityController<ProdutoActivity> produtos = plus(order);

		refused(produtos, "2001", "21 ", home.getString(R.string.produto_esta_bloqueado, "Arroz Branco Tipo 1 5kg"));
		refused(produtos, "2002", "22 ", home.getString(R.string.produto_quantidade_insuficiente, "Feijão Carioca Tipo 1 1kg", 0f));
		AppDatabase.getWritableDatabase().execSQL("UPDATE TABPRECO SET TABPRECO_VALIDADE = DATETIME('now', '-1 day')");
		refused(produtos, "1001", "14 ", home.getString(R.string.validade_tabela_preco_expirou));
	}

	/**
	 * A quantity off the product's multiple is refused with the app's message; a price above the
	 * table's maximum (23) needs a release code and stays as it was when cancelled; a discount in
	 * value over the order's limit is refused with the app's message.
	 */
	@Test
	public void itemAndOrderValuesOutsideTheRulesAreRefused() throws Exception {
		ActivityController<PedidoDetalheActivity> order = newOrder(Fixture.loggedInWithData(), "000001");
		ActivityController<ProdutoActivity> produtos = plus(order);
		ActivityController<ProdutoDetalheActivity> detail = pick(produtos, "1002");

		ActivityController<InputNumberActivity> input = typeNumber(detail, R.id.viewQtde, "5");
		assertFalse(input.get().isFinishing());
		assertEquals(input.get().getString(R.string.produto_vendido_multiplos, "Água Mineral sem Gás 500ml", "12"), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		input.get().onBackPressed();
		input.pause().stop().destroy();
		detail.resume();

		typeNumber(detail, R.id.viewVrVenda, "2.00");
		ProcedimentoActivity gate = Fixture.open(ProcedimentoActivity.class);
		assertEquals(gate.getString(R.string.valor_maximo_permitido, "1.80"), text(gate, R.id.txtMensagemProcedimento));
		assertTrue(text(gate, R.id.txtCodigoProcedimento).startsWith("23 "));
		gate.findViewById(R.id.btnCancelar).performClick();
		Fixture.idle();
		assertEquals("1.50", text(detail.get(), R.id.txtVrVenda));

		confirm(detail, produtos);
		back(produtos, order);
		tab(order.get(), "pedido_principal");
		String total = text(order.get(), R.id.txtVrTotal);
		// The client's discount table allows 5% from 100.00 of items: none on 12 bottles.
		discount(order.get(), R.id.rbValor, "5");
		assertEquals(order.get().getString(R.string.desconto_invalido), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(order.get().getString(R.string.impossivel_aplicar_desconto_real_limite, 5f, 0f), message());
		assertEquals(total, text(order.get(), R.id.txtVrTotal));
	}

	/**
	 * With no freight by default "+" asks for one and opens nothing; with no condition by default
	 * the magnifier loads the one of the client's last invoice.
	 */
	@Test
	public void plusWantsAFreightAndTheMagnifierLoadsTheLastCondition() throws Exception {
		PedidoDetalheActivity order = newOrder(Fixture.loggedInWithData(
				Collections.singletonMap("CONFIG.TXT", config("TIPOFRETE_PADRAO", "N") + config("CONDICAO_AUTOMATICA", "0"))), "000001").get();

		tab(order, "pedido_itens");
		order.findViewById(R.id.add_button).performClick();
		assertEquals(order.getString(R.string.escolha_frete), ShadowToast.getTextOfLatestToast());
		assertNothingOpened();

		tab(order, "pedido_principal");
		assertEquals("", text(order, R.id.txtCondicao));
		long now = SystemClock.uptimeMillis();
		order.findViewById(R.id.txtCondicao).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Fixture.idle();
		assertEquals(order.getString(R.string.ultima_condicao_carregada), ShadowToast.getTextOfLatestToast());
		// NF.TXT: the client's latest invoice, for Venda, was on 30 dias.
		assertEquals("30 dias", text(order, R.id.txtCondicao));
	}

	/**
	 * Taps the product, expects the release-code screen with this code and message, cancels it
	 * and gets the product's detail without its Itens tab.
	 */
	private static void refused(ActivityController<ProdutoActivity> produtos, String produto, String codigo, String mensagem) {
		tapProduto(produtos.get(), produto);
		ProcedimentoActivity gate = Fixture.open(ProcedimentoActivity.class);
		assertEquals(mensagem, text(gate, R.id.txtMensagemProcedimento));
		assertTrue(text(gate, R.id.txtCodigoProcedimento).startsWith(codigo));
		gate.findViewById(R.id.btnCancelar).performClick();
		ActivityController<ProdutoDetalheActivity> detail = next(produtos, ProdutoDetalheActivity.class);
		List<String> tabs = Fixture.texts(detail.get().findViewById(android.R.id.tabs));
		assertFalse(tabs.toString(), tabs.contains(detail.get().getString(R.string.itens)));
		assertNull(detail.get().findViewById(R.id.btnSalvar));
		back(detail, produtos);
	}

	/**
	 * The discount field opens the discount dialog: the kind chosen, the value typed, applied.
	 */
	private static void discount(PedidoDetalheActivity order, int kind, String value) {
		order.findViewById(R.id.desconto).performClick();
		Fixture.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(kind).performClick();
		((EditText) dialog.findViewById(R.id.edtDesconto)).setText(value);
		dialog.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
	}

	/**
	 * Operation, condition, freight, items value, discount and total as the Pedido tab shows them.
	 */
	private static List<String> header(PedidoDetalheActivity order) {
		return Arrays.asList(Fixture.texts(((Spinner) order.findViewById(R.id.spnOperacao)).getSelectedView()).get(0),
				text(order, R.id.txtCondicao), Fixture.texts(((Spinner) order.findViewById(R.id.spnFrete)).getSelectedView()).get(0),
				text(order, R.id.txtVrItens), text(order, R.id.txtDesconto), text(order, R.id.txtVrTotal));
	}
}
