package br.com.jalbetro.onmobile.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.security.ProcedimentoActivity;
import br.com.jalbetro.onmobile.ui.phone.BrindeActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.PositivacaoCadastroActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoDetalheActivity;
import br.com.jalbetro.onmobile.util.onLibrary;

import lib.analytics.core.api.tracking.AnalyticsTracker;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private HomeActivity home;

	/** As on a device, a spinner tells its listener of a selection only once it has changed. */
	@Before
	public void realSpinnerSelection() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void defaultSpinnerSelection() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void additionalDataGoesIntoTheOrderAndIsSaved() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(pedido, "1002", "12");
		tab(pedido, "pedido_adicionais");
		((EditText) pedido.findViewById(R.id.edtPedidoCliente)).setText("PC-7781");
		((EditText) pedido.findViewById(R.id.edtCopia)).setText("compras@bompreco.com.br");
		((CheckBox) pedido.findViewById(R.id.chkCopia)).setChecked(true);
		((EditText) pedido.findViewById(R.id.edtObs)).setText("Entregar pela manhã");
		((CheckBox) pedido.findViewById(R.id.chkUrgente)).setChecked(true);
		pickDate(pedido, R.id.dataEntrega, 2031, 0, 20);
		assertEquals(pedido.getString(R.string.data_entrega_nao_permitida), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		Calendar entrega = Calendar.getInstance();
		entrega.add(Calendar.DAY_OF_MONTH, 10);
		pickDate(pedido, R.id.dataEntrega, entrega.get(Calendar.YEAR), entrega.get(Calendar.MONTH), entrega.get(Calendar.DAY_OF_MONTH));
		pedido.findViewById(R.id.txtEnderecoEntrega).performClick();
		chooseAddress("Depósito - Rua Barão de Jaguara, 900");
		pedido.findViewById(R.id.txtEnderecoCobranca).performClick();
		chooseAddress("Matriz - Rua das Flores, 120");
		assertEquals(asList("Depósito - Rua Barão de Jaguara, 900", "Matriz - Rua das Flores, 120"), asList(
				text(pedido, R.id.txtEnderecoEntrega), text(pedido, R.id.txtEnderecoCobranca)));
		tab(pedido, "pedido_principal");

		save(pedido);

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
		addItem(pedido, "1002", "12");
		tab(pedido, "pedido_obs_estendidas");
		pedido.findViewById(R.id.add_button).performClick();
		Fixture.idle();
		select(pedido.findViewById(R.id.spnObservacoes), "Horário de recebimento");
		pedido.findViewById(R.id.edtValor1).performClick();
		Fixture.idle();
		TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
		hora.updateTime(9, 30);
		hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixture.idle();
		assertEquals("09:30", text(pedido, R.id.edtValor1));
		pedido.findViewById(R.id.edtValor1).performClick();
		Fixture.idle();
		hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(asList(9, 30, true), asList(shadowOf(hora).getHourOfDay(), shadowOf(hora).getMinute(), shadowOf(hora).getIs24HourView()));
		hora.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		pedido.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		assertEquals(asList("Horário de recebimento | Horário | 09:30"), Fixture.rows(pedido.findViewById(android.R.id.list)));

		save(pedido);

		assertEquals(asList(asList("01", "0930")), query("SELECT OBS_PADRAO_COD, PEDIDO_OBS_COMPL FROM PEDIDO_OBS WHERE PEDIDO_NUM = ?", numero));
	}

	/** Each kind of observation, a phone the app refuses, edit and delete. */
	@Test
	@Config(qualifiers = "pt-rBR")
	public void observationsOfEachKindAreCheckedEditedAndDeleted() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		tab(pedido, "pedido_obs_estendidas");
		ListView list = pedido.findViewById(android.R.id.list);

		newObservation(pedido, "Agendar entrega");
		pickDate(pedido, R.id.edtValor1, 2031, 1, 3);
		pedido.findViewById(R.id.btnSalvar).performClick();
		newObservation(pedido, "Instruções para o motorista");
		type(pedido, R.id.edtValor1, "Portão lateral");
		pedido.findViewById(R.id.btnSalvar).performClick();
		newObservation(pedido, "Forma de descarga");
		select(pedido.findViewById(R.id.spnObsFaixa), "Batida (a granel)");
		pedido.findViewById(R.id.btnSalvar).performClick();
		newObservation(pedido, "Altura máxima do veículo");
		type(pedido, R.id.edtValor1, "3.80");
		pedido.findViewById(R.id.btnSalvar).performClick();
		newObservation(pedido, "Telefone do recebedor");
		type(pedido, R.id.edtValor1, "12345");
		pedido.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		assertEquals(pedido.getString(R.string.numero_invalido_campo, "Telefone"), ShadowToast.getTextOfLatestToast());
		type(pedido, R.id.edtValor1, "1932324545");
		String telefone = text(pedido, R.id.edtValor1);
		pedido.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		assertEquals(asList("Agendar entrega | Data da entrega | 03/02/2031", "Instruções para o motorista | Instruções | Portão lateral",
				"Forma de descarga | Forma de descarga | Batida (a granel)", "Altura máxima do veículo | Altura (m) | 3.80",
				"Telefone do recebedor | Telefone | " + telefone), Fixture.rows(list));

		row(list, "Portão lateral").performClick();
		Fixture.idle();
		assertFalse(pedido.findViewById(R.id.spnObservacoes).isEnabled());
		type(pedido, R.id.edtValor1, "Portão dos fundos");
		pedido.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		row(list, "Altura (m)").findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		assertEquals(pedido.getString(R.string.deseja_remover_observacao), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(asList("Agendar entrega | Data da entrega | 03/02/2031", "Instruções para o motorista | Instruções | Portão dos fundos",
				"Forma de descarga | Forma de descarga | Batida (a granel)", "Telefone do recebedor | Telefone | " + telefone),
				Fixture.rows(list));
	}

	@Test
	public void aProductWithGiftsOpensTheGiftListAndTheGiftIsSaved() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001", Collections.singletonMap("CONFIG.TXT", config("PRODUTO_PACK_CONVERTE", "0")));
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(pedido, "1001", "12");
		BrindeActivity brindes = open(BrindeActivity.class);
		ListView list = brindes.findViewById(android.R.id.list);
		List<String> rows = Fixture.rows(list);
		assertEquals(asList("1.0 - UN - Copo personalizado 300ml", "2.0 - UN - Abridor de garrafas"), rows);
		brindes.onBackPressed();
		assertEquals(brindes.getString(R.string.selecione_brinde), ShadowToast.getTextOfLatestToast());
		assertFalse(brindes.isFinishing());
		list.performItemClick(null, rows.indexOf("2.0 - UN - Abridor de garrafas"), 0);
		brindes.findViewById(R.id.btnSalvar).performClick();
		back(true);
		back(false);
		closeProducts();

		menu(pedido, R.id.menu_save);
		assertEquals(pedido.getString(R.string.produtos_gerarao_pedido_brinde) + "2 - UN - Abridor de garrafas\n", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(asList(asList("1001", "B002", "2")),
				query("SELECT PRODUTO_COD, BRINDE_COD, PEDIDOBRINDE_QTDE FROM PEDIDOBRINDE WHERE PEDIDO_NUM = ?", numero));
	}

	@Test
	public void anExchangeItemIsSavedWithTheOrderAndSentInPed4() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(pedido, "1002", "12");
		tab(pedido, "pedido_trocas");
		pedido.findViewById(R.id.add_button).performClick();
		tapProduct(open(ProdutoActivity.class), "1001");
		ProdutoDetalheActivity troca = open(ProdutoDetalheActivity.class);
		select(troca.findViewById(R.id.spnUnidade), "CX");
		select(troca.findViewById(R.id.spnMotivo), "Embalagem danificada");
		troca.findViewById(R.id.viewQuantidade).performClick();
		InputNumberActivity input = open(InputNumberActivity.class);
		((EditText) input.findViewById(R.id.edtValor)).setText("3");
		input.findViewById(R.id.btnSalvar).performClick();
		back(true);
		type(troca, R.id.edtObservacao, "Caixas amassadas");
		troca.findViewById(R.id.btnSalvar).performClick();
		back(true);
		back(false);
		String shown = String.join("\n", Fixture.rows(pedido.findViewById(android.R.id.list)));
		assertTrue(shown, shown.contains("Embalagem danificada"));

		save(pedido);
		answer(DialogInterface.BUTTON_NEGATIVE);
		Fixture.sync(home);

		String ped4 = Fixture.sent().get("PED4.TXT").get(0);
		assertEquals(onLibrary.padRight(Fixture.vendor(), 14, ' ') + numero + "001" + onLibrary.padRight("1001", 15, ' ') + "003"
				+ "00003000", ped4.substring(0, 53));
		assertEquals("CX   Caixas amassadas", ped4.substring(62).trim());
	}

	@Test
	public void aProductWithoutUnitsCannotBeExchanged() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		tab(pedido, "pedido_trocas");
		pedido.findViewById(R.id.add_button).performClick();
		ProdutoActivity produtos = open(ProdutoActivity.class);
		tapProduct(produtos, "2001");
		open(ProcedimentoActivity.class);
		assertEquals(pedido.getString(R.string.produto_nao_permite_troca, "Arroz Branco Tipo 1 5kg"), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		back(false);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void aHistoryOrderShowsItsStatusMessagesAndReadingMarksThemRead() throws Exception {
		home = Fixture.loggedInWithData();
		home.findViewById(R.id.btnPedidos).performClick();
		PedidoActivity pedidos = open(PedidoActivity.class);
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
		assertTrue(rows.get(0), rows.get(0).contains(pedido.getString(R.string.status_lido_em, "").trim()));
		assertTrue(rows.get(1), rows.get(1).contains(unread));
		assertEquals(asList(asList("A")), query("SELECT PEDIDO_STATUS FROM PEDIDO_STATUS WHERE PEDIDO_NUM = '0000000061' AND PEDIDO_STATUS_LIDO IS NOT NULL"));
	}

	@Test
	public void savingAnOrderStoresItUnderItsNumberWithAPositiveVisit() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(pedido, "1002", "12");

		save(pedido);

		assertEquals(pedido.getString(R.string.pedido_gravado_com_sucesso) + "\n\n" + pedido.getString(R.string.cliente_positivao) + "\n\n"
				+ pedido.getString(R.string.deseja_incluir_observacao), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pedido.isFinishing());
		assertEquals("000001", open(PositivacaoCadastroActivity.class).getIntent().getStringExtra("clienteCod"));
		assertTrue(numero, numero.matches("\\d{10}"));
		assertEquals(asList(asList("1002")), query("SELECT PRODUTO_COD FROM PEDIDOITEM WHERE PEDIDO_NUM = ?", numero));
		assertEquals(asList(asList("000001", "1")), query("SELECT CLIENTE_COD, POSITIVACAO_TIPO FROM POSITIVACAO WHERE PEDIDO_NUM = ?", numero));
	}

	@Test
	public void cancellingAChangedOrderDiscardsItAndOffersANegativeVisit() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(pedido, "1002", "12");

		menu(pedido, R.id.menu_cancel);
		assertEquals(pedido.getString(R.string.cancelar_pedido), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(pedido.getString(R.string.negativar_visita), message());
		answer(DialogInterface.BUTTON_POSITIVE);

		assertTrue(pedido.isFinishing());
		open(PositivacaoCadastroActivity.class);
		assertEquals(Collections.emptyList(), query("SELECT PEDIDO_NUM FROM PEDIDO WHERE PEDIDO_NUM = ?", numero));
		assertEquals(asList(asList("0")), query("SELECT POSITIVACAO_TIPO FROM POSITIVACAO WHERE CLIENTE_COD = '000001' AND POSITIVACAO_REC_ST = '0'"));
	}

	@Test
	public void saveRefusesAnOrderWithoutConditionFreightOrItems() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001",
				Collections.singletonMap("CONFIG.TXT", config("CONDICAO_AUTOMATICA", "0") + config("TIPOFRETE_PADRAO", "N")));
		refused(pedido, R.string.insira_condicao_aprovada_cliente);
		pedido.findViewById(R.id.txtCondicao).performClick();
		open(CondicaoListActivity.class).findViewById(R.id.btnSalvar).performClick();
		back(false);
		refused(pedido, R.string.escolha_frete);
		select(pedido.findViewById(R.id.spnFrete), "CIF");
		refused(pedido, R.string.pedido_sem_itens_impossivel_gravar);
	}

	@Test
	public void withoutAnOperationNoObservationOrExchangeIsAddedAndSaveIsRefused() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001", Collections.singletonMap("UPDATE.TXT", "DELETE FROM TIPOOPERACAO;\r\n"));
		for (String tab : new String[] { "pedido_obs_estendidas", "pedido_trocas" }) {
			tab(pedido, tab);
			pedido.findViewById(R.id.add_button).performClick();
			Fixture.idle();
			assertEquals(pedido.getString(R.string.escolha_operacao), ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		}
		refused(pedido, R.string.escolha_operacao);
	}

	/** Condition "30 dias" asks for 200.00 at least, blocking (code 41). */
	@Test
	public void anOrderBelowTheMinimumOpensTheReleaseCodeScreen() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(pedido, "1002", "12");
		chooseCondition(pedido, "30 dias");
		float total = onLibrary.parseFloat(text(pedido, R.id.txtVrTotal));

		save(pedido);

		ProcedimentoActivity procedimento = open(ProcedimentoActivity.class);
		assertEquals(pedido.getString(R.string.minimo_valor_nao_foi_atingido_neste_pedido, 200f, total, 200f - total) + "\n\n"
				+ pedido.getString(R.string.gravacao_pedido_cancelada), text(procedimento, R.id.txtMensagemProcedimento));
		type(procedimento, R.id.edtCodigoLiberacao, "12345678");
		procedimento.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		assertEquals(pedido.getString(R.string.codigo_liberacao_nao_aceito), message());
		procedimento.findViewById(R.id.btnCancelar).performClick();
		back(false);
		assertEquals(Collections.emptyList(), query("SELECT PEDIDO_NUM FROM PEDIDO WHERE PEDIDO_NUM = ?", numero));
	}

	/** Issue 8. */
	@Test
	public void anOrderSavedAndReadBackHasTheSameItemsAndTotals() throws Exception {
		PedidoDetalheActivity pedido = novoPedido("000001");
		String numero = Pedido.getCurrent().getOrderNumber();
		addItem(pedido, "1001", "32");
		addItem(pedido, "2003", "25");
		chooseCondition(pedido, "30 dias");
		tab(pedido, "pedido_itens");
		List<String> itens = Fixture.rows(pedido.findViewById(android.R.id.list));
		tab(pedido, "pedido_principal");
		List<String> totais = Fixture.texts(pedido.findViewById(android.R.id.tabcontent));
		save(pedido);
		answer(DialogInterface.BUTTON_NEGATIVE);
		back(false);
		Fixture.restart();

		home.findViewById(R.id.btnPedidos).performClick();
		PedidoActivity pedidos = open(PedidoActivity.class);
		row(pedidos.findViewById(android.R.id.list), numero).performClick();
		pedido = open(PedidoDetalheActivity.class);
		assertEquals(totais, Fixture.texts(pedido.findViewById(android.R.id.tabcontent)));
		tab(pedido, "pedido_itens");
		assertEquals(itens, Fixture.rows(pedido.findViewById(android.R.id.list)));
	}

	/** Issue 11: the application's tracker gets the order as one transaction and its items. */
	@Test
	public void savingHandsTheTrackerOneTransactionAndItsItems() throws Exception {
		assertNotNull(ACRA.getErrorReporter());
		PedidoDetalheActivity pedido = novoPedido("000001");
		addItem(pedido, "1001", "5");
		addItem(pedido, "2003", "15");
		AnalyticsTracker tracker = onMobileApplication.tracker;
		int before = tracker.getHits().size();

		save(pedido);

		List<Map<String, String>> hits = tracker.getHits().subList(before, tracker.getHits().size());
		assertEquals(3, hits.size());
		assertEquals(asList("transaction", "95.0", "RBL"), asList(hits.get(0).get("type"), hits.get(0).get("revenue"), hits.get(0).get("currencyCode")));
		String id = hits.get(0).get("transactionId");
		assertEquals(asList("item", id, "1001", "42.5", "5"), asList(hits.get(1).get("type"), hits.get(1).get("transactionId"),
				hits.get(1).get("sku"), hits.get(1).get("price"), hits.get(1).get("quantity")));
		assertEquals(asList("item", id, "2003", "52.5", "15"), asList(hits.get(2).get("type"), hits.get(2).get("transactionId"),
				hits.get(2).get("sku"), hits.get(2).get("price"), hits.get(2).get("quantity")));
	}

	/** Home, Clientes, a long press on the client's row: the new order's screen. */
	PedidoDetalheActivity novoPedido(String cliente) throws Exception {
		return novoPedido(cliente, Collections.<String, String>emptyMap());
	}

	PedidoDetalheActivity novoPedido(String cliente, Map<String, String> carga) throws Exception {
		Fixture.company();
		Fixture.putCarga(carga);
		home = Fixture.login();
		Fixture.sync(home);
		home.findViewById(R.id.btnClientes).performClick();
		ClienteActivity clientes = Fixture.open(ClienteActivity.class);
		row(clientes.findViewById(android.R.id.list), cliente + " - ").performLongClick();
		return open(PedidoDetalheActivity.class);
	}

	/** Itens, "+", the product, its quantity typed, Confirmar; back on the order unless gifts are offered. */
	void addItem(PedidoDetalheActivity pedido, String produto, String qtde) {
		tab(pedido, "pedido_itens");
		pedido.findViewById(R.id.add_button).performClick();
		tapProduct(open(ProdutoActivity.class), produto);
		ProdutoDetalheActivity detalhe = open(ProdutoDetalheActivity.class);
		detalhe.findViewById(R.id.viewQtde).performClick();
		InputNumberActivity input = open(InputNumberActivity.class);
		((EditText) input.findViewById(R.id.edtValor)).setText(qtde);
		input.findViewById(R.id.btnSalvar).performClick();
		back(true);
		detalhe.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		if (detalhe.isFinishing()) {
			back(false);
			closeProducts();
		}
	}

	void closeProducts() {
		screens.peek().get().onBackPressed();
		back(false);
	}

	void tapProduct(ProdutoActivity produtos, String codigo) {
		ListView list = produtos.findViewById(android.R.id.list);
		Fixture.loaded(list);
		CursorAdapter adapter = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Cursor c = (Cursor) adapter.getItem(i);
			if (codigo.equals(c.getString(c.getColumnIndexOrThrow("_id")))) {
				list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
				Fixture.idle();
				return;
			}
		}
		throw new AssertionError("no product " + codigo);
	}

	void chooseAddress(String descricao) {
		EnderecoListActivity enderecos = open(EnderecoListActivity.class);
		ListView list = enderecos.getListView();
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
		if (!condicoes.isFinishing())
			answer(DialogInterface.BUTTON_POSITIVE);
		back(false);
		assertEquals(descricao, text(pedido, R.id.txtCondicao));
	}

	static void pickDate(Activity activity, int field, int year, int month, int day) {
		activity.findViewById(field).performClick();
		Fixture.idle();
		DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
		data.updateDate(year, month, day);
		data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixture.idle();
	}

	void newObservation(PedidoDetalheActivity pedido, String observacao) {
		Fixture.idle();
		pedido.findViewById(R.id.add_button).performClick();
		Fixture.idle();
		select(pedido.findViewById(R.id.spnObservacoes), observacao);
	}

	/** menu_save and its question answered yes: the validation runs. */
	void save(PedidoDetalheActivity pedido) {
		menu(pedido, R.id.menu_save);
		assertEquals(pedido.getString(R.string.deseja_gravar_pedido), message());
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Saving is cancelled with the app's message, the order left open. */
	void refused(PedidoDetalheActivity pedido, int mensagem) {
		save(pedido);
		open(ProcedimentoActivity.class);
		assertEquals(pedido.getString(mensagem), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		back(false);
		assertFalse(pedido.isFinishing());
	}

	/** The screen the app opened last, the one under it paused. */
	<T extends Activity> T open(Class<T> cls) {
		Fixture.idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		if (!screens.isEmpty())
			screens.peek().pause();
		ActivityController<T> c = Fixture.launch(cls, intent);
		screens.push(c);
		return c.get();
	}

	/** The top screen has finished: its result goes to the one under it, which resumes. */
	void back(boolean result) {
		ActivityController<? extends Activity> top = screens.pop();
		assertTrue(top.get().isFinishing());
		if (result)
			Fixture.returnResult(screens.peek().get(), top.get());
		top.pause().stop().destroy();
		if (!screens.isEmpty())
			screens.peek().resume();
		Fixture.idle();
	}

	/** The first row of a list whose texts contain this, once the list has it. */
	static View row(ListView list, String contains) {
		View[] found = new View[1];
		Fixture.await(() -> {
			Adapter adapter = list.getAdapter();
			for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
				View row = adapter.getView(i, null, list);
				if (String.join(" | ", Fixture.texts(row)).contains(contains))
					found[0] = row;
				if (found[0] != null)
					return true;
			}
			return false;
		});
		return found[0];
	}

	static void select(AdapterView<?> spinner, String label) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (Fixture.texts(spinner.getAdapter().getView(i, null, spinner)).contains(label)) {
				spinner.setSelection(i);
				Fixture.idle();
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	static void tab(PedidoDetalheActivity pedido, String tag) {
		((TabHost) pedido.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		Fixture.idle();
	}

	static void menu(Activity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		Fixture.idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
		Fixture.idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String message() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Fixture.idle();
	}

	static List<List<String>> query(String sql, String... args) {
		List<List<String>> rows = new ArrayList<>();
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

	/** A CONFIG.TXT line: the key in 64 characters, the value in 64. */
	static String config(String key, String value) {
		return onLibrary.padRight(key, 64, ' ') + onLibrary.padRight(value, 64, ' ') + "\r\n";
	}
}
