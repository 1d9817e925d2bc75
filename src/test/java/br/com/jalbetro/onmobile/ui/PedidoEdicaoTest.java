/*
 * Robolectric tests of the order screen beyond its header and items, driven through a stack of
 * activity controllers in `screens`. `open` pauses the top screen and pushes the one the app
 * started. `back` pops a finished screen, optionally hands its result to the screen below,
 * destroys it and resumes that screen. `novoPedido` logs in with fixture data, opens a new order
 * for a client and puts it at the bottom of the stack. Tests act through Fixture and PedidoTest
 * helpers, save, and then check stored rows with `query`. A screen must be opened before `back`
 * can pop it, and `back` asserts that the popped screen is finishing.
 */
package br.com.jalbetro.onmobile.ui;

import static br.com.jalbetro.onmobile.Fixture.answer;
import static br.com.jalbetro.onmobile.Fixture.config;
import static br.com.jalbetro.onmobile.Fixture.message;
import static br.com.jalbetro.onmobile.Fixture.pickDate;
import static br.com.jalbetro.onmobile.Fixture.row;
import static br.com.jalbetro.onmobile.Fixture.select;
import static br.com.jalbetro.onmobile.Fixture.tab;
import static br.com.jalbetro.onmobile.Fixture.text;
import static br.com.jalbetro.onmobile.Fixture.type;
import static br.com.jalbetro.onmobile.Fixture.typeNumber;
import static br.com.jalbetro.onmobile.ui.PedidoTest.addItem;
import static br.com.jalbetro.onmobile.ui.PedidoTest.assertNothingOpened;
import static br.com.jalbetro.onmobile.ui.PedidoTest.newOrder;
import static br.com.jalbetro.onmobile.ui.PedidoTest.save;
import static br.com.jalbetro.onmobile.ui.PedidoTest.tapProduto;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.security.ProcedimentoActivity;
import br.com.jalbetro.onmobile.ui.phone.BrindeActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.PositivacaoCadastroActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoDetalheActivity;
import br.com.jalbetro.onmobile.util.onLibrary;

import lib.analytics.core.api.tracking.AnalyticsTracker;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The order screen past its header and items: additional data, extended observations, gifts,
 * exchanges, status messages, save and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PedidoEdicaoTest {

	/**
	 * Used as a stack: the head is the foreground screen, and push, pop and peek all work on it.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	/**
	 * Set by novoPedido, or directly by the history test, and used again to reach the orders list
	 * after a restart.
	 */
	private HomeActivity home;
	/**
	 * Controller of the order under test, which the PedidoTest helpers such as addItem act on.
	 */
	private ActivityController<PedidoDetalheActivity> order;

	@Test
	public void additionalDataGoesIntoTheOrderAndIsSaved() throws Exception {
		// Numbers are read from Pedido.getCurrent() before saving, because the assertions look the
		// stored rows up by this number.
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(order, "1002", "12");
		tab(pedido, "pedido_adicionais");
		type(pedido, R.id.edtPedidoCliente, "PC-7781");
		type(pedido, R.id.edtCopia, "compras@bompreco.com.br");
		((CheckBox) pedido.findViewById(R.id.chkCopia)).setChecked(true);
		type(pedido, R.id.edtObs, "Entregar pela manhã");
		((CheckBox) pedido.findViewById(R.id.chkUrgente)).setChecked(true);
		// A delivery date far in the future is refused with data_entrega_nao_permitida, and the
		// dialog must be answered before the next pick.
		pickDate(pedido, R.id.dataEntrega, 2031, 0, 20);
		assertEquals(pedido.getString(R.string.data_entrega_nao_permitida), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		// The accepted date is ten days from today, so the test does not depend on the day it
		// runs.
		Calendar entrega = Calendar.getInstance();
		entrega.add(Calendar.DAY_OF_MONTH, 10);
		// The month is passed as Calendar gives it, zero-based, which matches the 0 used for
		// January above.
		pickDate(pedido, R.id.dataEntrega, entrega.get(Calendar.YEAR), entrega.get(Calendar.MONTH), entrega.get(Calendar.DAY_OF_MONTH));
		pedido.findViewById(R.id.txtEnderecoEntrega).performClick();
		// Each address pick opens the address list, and the chosen row's result goes back to the
		// order through back(true).
		chooseAddress("Depósito - Rua Barão de Jaguara, 900");
		pedido.findViewById(R.id.txtEnderecoCobranca).performClick();
		chooseAddress("Matriz - Rua das Flores, 120");
		assertEquals(asList("Depósito - Rua Barão de Jaguara, 900", "Matriz - Rua das Flores, 120"), asList(
				text(pedido, R.id.txtEnderecoEntrega), text(pedido, R.id.txtEnderecoCobranca)));
		// The save goes back to the main tab first.
		tab(pedido, "pedido_principal");

		save(pedido);

		// Checked boxes are stored as "1", and the addresses as "2" and "1" rather than their
		// descriptions. DATE() drops any time part, so the expected value is formatted yyyy-MM-dd
		// with Locale.US to keep ASCII digits.
		assertEquals(asList(asList("PC-7781", "compras@bompreco.com.br", "1", "Entregar pela manhã", "1",
				new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(entrega.getTime()), "2", "1")),
				query("SELECT PEDIDO_NUMPEDCLI, PEDIDO_EMAIL, PEDIDO_ENVIA_EMAIL, PEDIDO_OBS, PEDIDO_URGENTE, DATE(PEDIDO_DATA_ENTREGA), "
						+ "ENDERECO_ENTREGA, ENDERECO_COBRANCA FROM PEDIDO WHERE PEDIDO_NUM = ?", numero));
	}

	/** Issue 7: the time comes from the time picker. */
	@Test
	public void aTimeObservationTakesItsTimeFromThePickerAndIsSaved() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(order, "1002", "12");
		tab(pedido, "pedido_obs_estendidas");
		newObservation(pedido, "Horário de recebimento");
		// Tapping the value field of this observation opens a TimePickerDialog, and idle() lets it
		// appear before ShadowDialog reads it.
		pedido.findViewById(R.id.edtValor1).performClick();
		Fixture.idle();
		TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
		hora.updateTime(9, 30);
		hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixture.idle();
		// 9 and 30 are shown zero-padded as "09:30".
		assertEquals("09:30", text(pedido, R.id.edtValor1));
		// The picker is reopened to check that it starts from the stored value in 24-hour view.
		// The negative button then closes it without changing anything.
		pedido.findViewById(R.id.edtValor1).performClick();
		Fixture.idle();
		hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(asList(9, 30, true), asList(shadowOf(hora).getHourOfDay(), shadowOf(hora).getMinute(), shadowOf(hora).getIs24HourView()));
		hora.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		pedido.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		// Each observation row reads "observation | label | value".
		assertEquals(asList("Horário de recebimento | Horário | 09:30"), Fixture.rows(pedido.findViewById(android.R.id.list)));

		save(pedido);

		// The time is stored as "0930", without the colon, under observation code "01".
		assertEquals(asList(asList("01", "0930")), query("SELECT OBS_PADRAO_COD, PEDIDO_OBS_COMPL FROM PEDIDO_OBS WHERE PEDIDO_NUM = ?", numero));
	}

	/** Each kind of observation, a phone the app refuses, edit and delete; the phone is saved. */
	@Test
	@Config(qualifiers = "pt-rBR")
	public void observationsOfEachKindAreCheckedEditedAndDeleted() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(order, "1002", "12");
		tab(pedido, "pedido_obs_estendidas");
		// The list reference is kept, and its rows are read again after each change.
		ListView list = pedido.findViewById(android.R.id.list);

		newObservation(pedido, "Agendar entrega");
		// Month 1 is zero-based, so this is 3 February 2031. Under the pt-rBR qualifier it is
		// shown as 03/02/2031.
		pickDate(pedido, R.id.edtValor1, 2031, 1, 3);
		pedido.findViewById(R.id.btnSalvar).performClick();
		newObservation(pedido, "Instruções para o motorista");
		type(pedido, R.id.edtValor1, "Portão lateral");
		pedido.findViewById(R.id.btnSalvar).performClick();
		newObservation(pedido, "Forma de descarga");
		// The unloading observation takes its value from a spinner rather than a text field.
		select(pedido.findViewById(R.id.spnObsFaixa), "Batida (a granel)");
		pedido.findViewById(R.id.btnSalvar).performClick();
		newObservation(pedido, "Altura máxima do veículo");
		type(pedido, R.id.edtValor1, "3.80");
		pedido.findViewById(R.id.btnSalvar).performClick();
		newObservation(pedido, "Telefone do recebedor");
		// A five-digit phone is refused with a toast and the observation is not added, so the list
		// below holds one phone row only.
		type(pedido, R.id.edtValor1, "12345");
		pedido.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		assertEquals(pedido.getString(R.string.numero_invalido_campo, "Telefone"), ShadowToast.getTextOfLatestToast());
		// The field's text is read back after typing because the screen may format the number. The
		// row check uses that text, and the digits check at the end ties it to what was typed.
		type(pedido, R.id.edtValor1, "1932324545");
		String telefone = text(pedido, R.id.edtValor1);
		pedido.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		assertEquals(asList("Agendar entrega | Data da entrega | 03/02/2031", "Instruções para o motorista | Instruções | Portão lateral",
				"Forma de descarga | Forma de descarga | Batida (a granel)", "Altura máxima do veículo | Altura (m) | 3.80",
				"Telefone do recebedor | Telefone | " + telefone), Fixture.rows(list));

		// Tapping a row opens it for editing with the kind spinner disabled, so only the value can
		// change.
		row(list, "Portão lateral").performClick();
		Fixture.idle();
		assertFalse(pedido.findViewById(R.id.spnObservacoes).isEnabled());
		type(pedido, R.id.edtValor1, "Portão dos fundos");
		pedido.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		// The delete button inside the "Altura (m)" row asks for confirmation before removing it.
		row(list, "Altura (m)").findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		assertEquals(pedido.getString(R.string.deseja_remover_observacao), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(asList("Agendar entrega | Data da entrega | 03/02/2031", "Instruções para o motorista | Instruções | Portão dos fundos",
				"Forma de descarga | Forma de descarga | Batida (a granel)", "Telefone do recebedor | Telefone | " + telefone),
				Fixture.rows(list));

		save(pedido);

		// The phone observation, code '06', is stored as the text shown on screen.
		assertEquals(asList(asList(telefone)), query("SELECT PEDIDO_OBS_COMPL FROM PEDIDO_OBS WHERE PEDIDO_NUM = ? AND OBS_PADRAO_COD = '06'", numero));
		// Removing every non-digit from the shown phone must give back the ten digits typed.
		assertEquals("1932324545", telefone.replaceAll("\\D", ""));
	}

	@Test
	public void aProductWithGiftsOpensTheGiftListAndTheGiftIsSaved() throws Exception {
		// PRODUTO_PACK_CONVERTE is set to "0" in CONFIG.TXT for this order.
		PedidoDetalheActivity pedido = novoPedido("000001", Collections.singletonMap("CONFIG.TXT", config("PRODUTO_PACK_CONVERTE", "0")));
		String numero = Pedido.getCurrent().getOrderNumber();
		tab(pedido, "pedido_itens");
		pedido.findViewById(R.id.add_button).performClick();
		ProdutoActivity produtos = open(ProdutoActivity.class);
		tapProduto(produtos, "1001");
		ProdutoDetalheActivity detalhe = open(ProdutoDetalheActivity.class);
		// typeNumber takes a controller, and the head of the stack is the product detail here.
		typeNumber(screens.peek(), R.id.viewQtde, "12");
		detalhe.findViewById(R.id.btnSalvar).performClick();
		// Saving a product that has gifts opens the gift list.
		BrindeActivity brindes = open(BrindeActivity.class);
		ListView list = brindes.findViewById(android.R.id.list);
		List<String> rows = Fixture.rows(list);
		assertEquals(asList("1.0 - UN - Copo personalizado 300ml", "2.0 - UN - Abridor de garrafas"), rows);
		// Going back without picking a gift is refused with a toast, and the list stays open.
		brindes.onBackPressed();
		assertEquals(brindes.getString(R.string.selecione_brinde), ShadowToast.getTextOfLatestToast());
		assertFalse(brindes.isFinishing());
		// The row is clicked by its position among the shown rows.
		list.performItemClick(null, rows.indexOf("2.0 - UN - Abridor de garrafas"), 0);
		brindes.findViewById(R.id.btnSalvar).performClick();
		// The gift choice goes down to the product detail. The detail and the product list then
		// close without a result, in that order, down to the order.
		back(true);
		back(false);
		produtos.onBackPressed();
		back(false);
		// On the gifts tab, tapping the gift row reopens the gift list. Saving there returns the
		// same choice.
		tab(pedido, "pedido_brindes");
		((ListView) pedido.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		brindes = open(BrindeActivity.class);
		brindes.findViewById(R.id.btnSalvar).performClick();
		back(true);
		assertEquals(asList("Refrigerante Cola 2L | Abridor de garrafas | 2.000 | UN"), Fixture.rows(pedido.findViewById(android.R.id.list)));

		menu(pedido, R.id.menu_save);
		// The save message lists each gift as quantity, unit and name on its own line. Here the
		// quantity is 2, though the row shows 2.000.
		assertEquals(pedido.getString(R.string.produtos_gerarao_pedido_brinde) + "2 - UN - Abridor de garrafas\n", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		// A second dialog follows the gift message and is also answered yes.
		answer(DialogInterface.BUTTON_POSITIVE);

		// The gift is stored against the product 1001 that earned it, with code B002 and quantity
		// 2.
		assertEquals(asList(asList("1001", "B002", "2")),
				query("SELECT PRODUTO_COD, BRINDE_COD, PEDIDOBRINDE_QTDE FROM PEDIDOBRINDE WHERE PEDIDO_NUM = ?", numero));
	}

	@Test
	public void anExchangeItemIsSavedWithTheOrderAndSentInPed4() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(order, "1002", "12");
		tab(pedido, "pedido_trocas");
		pedido.findViewById(R.id.add_button).performClick();
		tapProduto(open(ProdutoActivity.class), "1001");
		ProdutoDetalheActivity troca = open(ProdutoDetalheActivity.class);
		select(troca.findViewById(R.id.spnUnidade), "CX");
		select(troca.findViewById(R.id.spnMotivo), "Embalagem danificada");
		// The exchange quantity uses viewQuantidade, not viewQtde as in a sale.
		typeNumber(screens.peek(), R.id.viewQuantidade, "3");
		type(troca, R.id.edtObservacao, "Caixas amassadas");
		troca.findViewById(R.id.btnSalvar).performClick();
		// The detail hands the exchange to the product list, and the list then closes without a
		// result.
		back(true);
		back(false);
		String shown = String.join("\n", Fixture.rows(pedido.findViewById(android.R.id.list)));
		assertTrue(shown, shown.contains("Embalagem danificada"));

		save(pedido);
		// The dialog that follows a successful save is declined.
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Syncing from home sends the files, and Fixture.sent() returns their lines by file name.
		Fixture.sync(home);

		String ped4 = Fixture.sent().get("PED4.TXT").get(0);
		// The first 53 characters are 14 for the padded vendor, 10 for the order number, 3 for
		// item "001", 15 for the padded product, then "003" and "00003000".
		assertEquals(onLibrary.padRight(Fixture.vendor(), 14, ' ') + numero + "001" + onLibrary.padRight("1001", 15, ' ') + "003"
				+ "00003000", ped4.substring(0, 53));
		// From column 62 on, the line ends with the unit and the exchange observation.
		assertEquals("CX   Caixas amassadas", ped4.substring(62).trim());
	}

	@Test
	public void aProductWithoutUnitsCannotBeExchanged() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		tab(pedido, "pedido_trocas");
		pedido.findViewById(R.id.add_button).performClick();
		ProdutoActivity produtos = open(ProdutoActivity.class);
		tapProduto(produtos, "2001");
		// Product 2001 has no units for an exchange, so the app opens ProcedimentoActivity showing
		// produto_nao_permite_troca.
		open(ProcedimentoActivity.class);
		assertEquals(pedido.getString(R.string.produto_nao_permite_troca, "Arroz Branco Tipo 1 5kg"), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		back(false);
		assertNothingOpened();
	}

	@Test
	public void aHistoryOrderShowsItsStatusMessagesAndReadingMarksThemRead() throws Exception {
		// No novoPedido here, so the stack starts empty and open() pauses nothing for the orders
		// list.
		home = Fixture.loggedInWithData();
		home.findViewById(R.id.btnPedidos).performClick();
		PedidoActivity pedidos = open(PedidoActivity.class);
		// Order 0000000061 comes from the fixture data with two status messages.
		row(pedidos.findViewById(android.R.id.list), "0000000061").performClick();
		PedidoDetalheActivity pedido = open(PedidoDetalheActivity.class);
		ListView list = pedido.findViewById(android.R.id.list);
		String unread = pedido.getString(R.string.toque_confirmar_leitura);
		List<String> rows = Fixture.rows(list);
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("Pedido recebido e aprovado pelo comercial.") && rows.get(0).contains(unread));

		row(list, "Pedido recebido e aprovado").performClick();
		Fixture.idle();
		assertEquals(pedido.getString(R.string.confirmar_leitura), message());
		answer(DialogInterface.BUTTON_POSITIVE);

		rows = Fixture.rows(list);
		// status_lido_em is formatted with an empty argument and trimmed, leaving the text that
		// comes before the reading time.
		assertTrue(rows.get(0), rows.get(0).contains(pedido.getString(R.string.status_lido_em, "").trim()));
		assertTrue(rows.get(1), rows.get(1).contains(unread));
		// Only status "A", the one confirmed, gets a reading time.
		assertEquals(asList(asList("A")), query("SELECT PEDIDO_STATUS FROM PEDIDO_STATUS WHERE PEDIDO_NUM = '0000000061' AND PEDIDO_STATUS_LIDO IS NOT NULL"));
	}

	/**
	 * The order is stored under its number with a positive visit; the application's tracker gets
	 * it as one transaction and its items (issue 11).
	 */
	@Test
	public void savingAnOrderStoresItUnderItsNumberWithAPositiveVisitAndTracksIt() throws Exception {
		assertNotNull(ACRA.getErrorReporter());
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(order, "1001", "5");
		addItem(order, "2003", "15");
		// The tracker's hits are counted before saving, so only the hits from this save are
		// checked.
		AnalyticsTracker tracker = onMobileApplication.tracker;
		int before = tracker.getHits().size();

		save(pedido);

		List<Map<String, String>> hits = tracker.getHits().subList(before, tracker.getHits().size());
		assertEquals(3, hits.size());
		// Revenue 95.0 is the sum of the two item prices, 42.5 + 52.5. For 1001, 42.5 is 5 × 8.50,
		// so "price" carries the line total.
		assertEquals(asList("transaction", "95.0", "BRL"), asList(hits.get(0).get("type"), hits.get(0).get("revenue"), hits.get(0).get("currencyCode")));
		String id = hits.get(0).get("transactionId");
		assertEquals(asList("item", id, "1001", "42.5", "5"), asList(hits.get(1).get("type"), hits.get(1).get("transactionId"),
				hits.get(1).get("sku"), hits.get(1).get("price"), hits.get(1).get("quantity")));
		assertEquals(asList("item", id, "2003", "52.5", "15"), asList(hits.get(2).get("type"), hits.get(2).get("transactionId"),
				hits.get(2).get("sku"), hits.get(2).get("price"), hits.get(2).get("quantity")));
		// The three messages are joined with blank lines into one dialog. Yes closes the order and
		// opens the visit screen for the client.
		assertEquals(pedido.getString(R.string.pedido_gravado_com_sucesso) + "\n\n" + pedido.getString(R.string.cliente_positivao) + "\n\n"
				+ pedido.getString(R.string.deseja_incluir_observacao), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pedido.isFinishing());
		assertEquals("000001", open(PositivacaoCadastroActivity.class).getIntent().getStringExtra("clienteCod"));
		// The generated order number is ten digits.
		assertTrue(numero, numero.matches("\\d{10}"));
		assertEquals(asList(asList("1001"), asList("2003")), query("SELECT PRODUTO_COD FROM PEDIDOITEM WHERE PEDIDO_NUM = ?", numero));
		// A positive visit is stored with POSITIVACAO_TIPO "1".
		assertEquals(asList(asList("000001", "1")), query("SELECT CLIENTE_COD, POSITIVACAO_TIPO FROM POSITIVACAO WHERE PEDIDO_NUM = ?", numero));
	}

	@Test
	public void cancellingAChangedOrderDiscardsItAndOffersANegativeVisit() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(order, "1002", "12");

		// The first yes confirms the cancel, and the second accepts the negative visit.
		menu(pedido, R.id.menu_cancel);
		assertEquals(pedido.getString(R.string.cancelar_pedido), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(pedido.getString(R.string.negativar_visita), message());
		answer(DialogInterface.BUTTON_POSITIVE);

		assertTrue(pedido.isFinishing());
		open(PositivacaoCadastroActivity.class);
		// The cancelled order leaves no PEDIDO row, and the visit is stored with type "0".
		assertEquals(Collections.emptyList(), query("SELECT PEDIDO_NUM FROM PEDIDO WHERE PEDIDO_NUM = ?", numero));
		assertEquals(asList(asList("0")), query("SELECT POSITIVACAO_TIPO FROM POSITIVACAO WHERE CLIENTE_COD = '000001' AND POSITIVACAO_REC_ST = '0'"));
	}

	@Test
	public void saveRefusesAnOrderWithoutConditionFreightOrItems() throws Exception {
		// CONDICAO_AUTOMATICA "0" and TIPOFRETE_PADRAO "N" leave the order with no condition and
		// no freight. Each refused save then checks the next missing piece in turn.
		PedidoDetalheActivity pedido = novoPedido("000001",
				Collections.singletonMap("CONFIG.TXT", config("CONDICAO_AUTOMATICA", "0") + config("TIPOFRETE_PADRAO", "N")));
		refused(pedido, R.string.insira_condicao_aprovada_cliente);
		pedido.findViewById(R.id.txtCondicao).performClick();
		// The condition list is saved without tapping a row.
		open(CondicaoListActivity.class).findViewById(R.id.btnSalvar).performClick();
		back(false);
		refused(pedido, R.string.escolha_frete);
		select(pedido.findViewById(R.id.spnFrete), "CIF");
		refused(pedido, R.string.pedido_sem_itens_impossivel_gravar);
	}

	@Test
	public void withoutAnOperationNoObservationOrExchangeIsAddedAndSaveIsRefused() throws Exception {
		// UPDATE.TXT empties TIPOOPERACAO, so the order has no operation to choose.
		PedidoDetalheActivity pedido = novoPedido("000001", Collections.singletonMap("UPDATE.TXT", "DELETE FROM TIPOOPERACAO;\r\n"));
		// Both tabs refuse "+" with the same toast and open nothing.
		for (String tab : new String[] { "pedido_obs_estendidas", "pedido_trocas" }) {
			tab(pedido, tab);
			pedido.findViewById(R.id.add_button).performClick();
			Fixture.idle();
			assertEquals(pedido.getString(R.string.escolha_operacao), ShadowToast.getTextOfLatestToast());
			assertNothingOpened();
		}
		refused(pedido, R.string.escolha_operacao);
	}

	/** Condition "30 dias" asks for 200.00 at least, blocking (code 41). */
	@Test
	public void anOrderBelowTheMinimumOpensTheReleaseCodeScreen() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(order, "1002", "12");
		chooseCondition(pedido, "30 dias");
		// The total is read from the screen so the expected message can use the same float.
		float total = onLibrary.parseFloat(text(pedido, R.id.txtVrTotal));

		save(pedido);

		ProcedimentoActivity procedimento = open(ProcedimentoActivity.class);
		// The message is formatted with the 200.00 minimum, the total and the shortfall 200 −
		// total, followed by the cancel notice.
		assertEquals(pedido.getString(R.string.minimo_valor_nao_foi_atingido_neste_pedido, 200f, total, 200f - total) + "\n\n"
				+ pedido.getString(R.string.gravacao_pedido_cancelada), text(procedimento, R.id.txtMensagemProcedimento));
		// After a wrong code the screen is cancelled, and the order is not stored.
		Fixture.wrongReleaseCode(procedimento, "12345678");
		procedimento.findViewById(R.id.btnCancelar).performClick();
		back(false);
		assertEquals(Collections.emptyList(), query("SELECT PEDIDO_NUM FROM PEDIDO WHERE PEDIDO_NUM = ?", numero));
	}

	/** Issue 8. */
	@Test
	public void anOrderSavedAndReadBackHasTheSameItemsAndTotals() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(order, "1001", "32");
		addItem(order, "2003", "25");
		chooseCondition(pedido, "30 dias");
		tab(pedido, "pedido_itens");
		List<String> itens = Fixture.rows(pedido.findViewById(android.R.id.list));
		tab(pedido, "pedido_principal");
		// The texts of the main tab and the item rows are captured before saving, to be compared
		// once the order is reopened.
		List<String> totais = Fixture.texts(pedido.findViewById(android.R.id.tabcontent));
		save(pedido);
		answer(DialogInterface.BUTTON_NEGATIVE);
		back(false);
		// After the restart, the order is reached again through the orders list.
		Fixture.restart();

		home.findViewById(R.id.btnPedidos).performClick();
		PedidoActivity pedidos = open(PedidoActivity.class);
		row(pedidos.findViewById(android.R.id.list), numero).performClick();
		pedido = open(PedidoDetalheActivity.class);
		assertEquals(totais, Fixture.texts(pedido.findViewById(android.R.id.tabcontent)));
		tab(pedido, "pedido_itens");
		assertEquals(itens, Fixture.rows(pedido.findViewById(android.R.id.list)));
	}

	/** Logged in with data, Home, Clientes, a long press on the client's row: the new order's screen. */
	PedidoDetalheActivity novoPedido(String cliente) throws Exception {
		// An empty map loads the fixture data unchanged.
		return novoPedido(cliente, Collections.<String, String>emptyMap());
	}

	/**
	 * carga maps a load file name to its content, such as CONFIG.TXT or UPDATE.TXT.
	 */
	PedidoDetalheActivity novoPedido(String cliente, Map<String, String> carga) throws Exception {
		home = Fixture.loggedInWithData(carga);
		order = newOrder(home, cliente);
		// The order becomes the bottom of the stack, so a later back(false) resumes it.
		screens.push(order);
		return order.get();
	}

	void chooseAddress(String descricao) {
		EnderecoListActivity enderecos = open(EnderecoListActivity.class);
		ListView list = enderecos.getListView();
		// The row is clicked by its position among the shown descriptions.
		list.performItemClick(null, Fixture.rows(list).indexOf(descricao), 0);
		back(true);
	}

	/** Condição on the Pedido tab, the condition picked in the list, Confirmar (and yes to the warning). */
	void chooseCondition(PedidoDetalheActivity pedido, String descricao) {
		tab(pedido, "pedido_principal");
		pedido.findViewById(R.id.txtCondicao).performClick();
		CondicaoListActivity condicoes = open(CondicaoListActivity.class);
		condicoes.getListView().performItemClick(null, Fixture.rows(condicoes.getListView()).indexOf(descricao), 0);
		condicoes.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		// If the list is still open after saving, a warning dialog appeared, and answering yes
		// finishes the list.
		if (!condicoes.isFinishing())
			answer(DialogInterface.BUTTON_POSITIVE);
		back(false);
		// The order must show the chosen description afterwards.
		assertEquals(descricao, text(pedido, R.id.txtCondicao));
	}

	void newObservation(PedidoDetalheActivity pedido, String observacao) {
		// idle() runs before and after the click so the add form is in place before the spinner is
		// set.
		Fixture.idle();
		pedido.findViewById(R.id.add_button).performClick();
		Fixture.idle();
		select(pedido.findViewById(R.id.spnObservacoes), observacao);
	}

	/** Saving is cancelled with the app's message, the order left open. */
	void refused(PedidoDetalheActivity pedido, int mensagem) {
		save(pedido);
		// The app reports the refusal through ProcedimentoActivity, which must be popped
		// afterwards.
		open(ProcedimentoActivity.class);
		assertEquals(pedido.getString(mensagem), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		back(false);
		// The order stays open after a refused save.
		assertFalse(pedido.isFinishing());
	}

	/** The screen the app opened last, the one under it paused. */
	<T extends Activity> T open(Class<T> cls) {
		// The foreground screen is paused first, so only the new screen is resumed.
		if (!screens.isEmpty())
			screens.peek().pause();
		ActivityController<T> c = Fixture.controller(cls);
		screens.push(c);
		return c.get();
	}

	/** The top screen has finished: its result goes to the one under it, which resumes. */
	void back(boolean result) {
		ActivityController<? extends Activity> top = screens.pop();
		// Popping a screen that has not finished fails here.
		assertTrue(top.get().isFinishing());
		if (result)
			Fixture.returnResult(screens.peek().get(), top.get());
		top.pause().stop().destroy();
		if (!screens.isEmpty())
			screens.peek().resume();
		Fixture.idle();
	}

	static void menu(Activity activity, int item) {
		// The shadow clicks the menu item, and idle() lets any dialog it opens appear.
		shadowOf(activity).clickMenuItem(item);
		Fixture.idle();
	}

	static List<List<String>> query(String sql, String... args) {
		List<List<String>> rows = new ArrayList<>();
		// try-with-resources closes the cursor. With no matching rows the result is an empty list,
		// and a NULL column becomes null in its row.
		try (Cursor c = AppDatabase.getReadableDatabase().rawQuery(sql, args)) {
			while (c.moveToNext()) {
				List<String> row = new ArrayList<>();
				for (int i = 0; i < c.getColumnCount(); i++)
					row.add(c.getString(i));
				rows.add(row);
			}
		}
		return rows;
	}
}
