/*
 * Opens the reports behind Home's Relatórios button under Robolectric and checks their rows,
 * totals, filters and long-press navigation on the fixture data. Each test logs in through
 * Fixture, some after a CONFIG.TXT or UPDATE.TXT changes the data, and reaches the screen through
 * relatorio. Rows are read as text through Fixture.rows and totals through Fixture.text by view
 * id. Spinner choices are made by visible label, so they must match the app's strings.
 */
package br.com.jalbetro.onmobile.ui;

import static br.com.jalbetro.onmobile.Fixture.config;
import static br.com.jalbetro.onmobile.Fixture.select;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.ContasReceberActivity;
import br.com.jalbetro.onmobile.ui.phone.RelatorioComprasActivity;
import br.com.jalbetro.onmobile.ui.phone.RelatorioPositivacaoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The reports of Home's Relatórios button on the carga: titles 10001-1 (000001, due in 27 days),
 * 09950-1 (000001, received), 09876-1/-2 (000003, overdue since 2024) and 10050-1 (000004, due
 * in 7 days); orders 61 and 63 of 000001 and 62 of 000003 in the last 7 days; invoice 10001 three
 * days ago and 9950 forty days ago; positive visits to 000001 and 000003, a negative one to 000002.
 */
@RunWith(RobolectricTestRunner.class)
public class RelatoriosTest {

	/**
	 * The open titles, then each filter with its totals; a long press opens the title's client on
	 * its Contas tab.
	 */
	@Test
	public void accountsReceivableFiltersAndTheirTotalsAndOpensTheClient() throws Exception {
		// Overdue for fewer or more days than the 30 of the parameter.
		HomeActivity home = Fixture.loggedInWithData(Map.of("CONFIG.TXT", config("CLIENTE_RN_CR_PZO_BLOQ", "30"),
				"UPDATE.TXT", "UPDATE CR SET CR_VECTO = DATETIME(DATE('now','-5 days')) WHERE CR_NUM = '09876-2';\r\n"));
		// The default filter lists only the open titles, in due-date order: the 5-day-overdue
		// 09876-2 follows 09876-1, and received 09950-1 is absent.
		ContasReceberActivity contas = relatorio(home, R.string.contas_receber, ContasReceberActivity.class);
		ListView list = contas.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("09876-1", "09876-2", "10050-1", "10001-1"), titulos(list));
		// Abertas sums the titles not yet due, 850.00 (10050-1) + 1224.00 (10001-1) = 2074.00;
		// Total adds the overdue 5014.10 to give 7088.10.
		assertEquals(Arrays.asList("Abertas", "2074.00", "Vencidas", "5014.10", "Total", "7088.10"), totais(contas));

		filtro(contas, home.getString(R.string.vencidas));
		assertEquals(Arrays.asList("09876-1", "09876-2"), titulos(list));
		assertEquals(Arrays.asList("Abertas", "0.00", "Vencidas", "5014.10", "Total", "5014.10"), totais(contas));
		// With the 30-day parameter, 09876-2 (moved to 5 days overdue by UPDATE.TXT) falls under
		// fewer than 30 days and 09876-1 under more.
		filtro(contas, home.getString(R.string.vencidas_menos_dias, 30));
		assertEquals(Arrays.asList("09876-2"), titulos(list));
		filtro(contas, home.getString(R.string.vencidas_mais_dias, 30));
		assertEquals(Arrays.asList("09876-1"), titulos(list));
		// Only 10050-1 is due within 7 days; 10001-1, due in 27, is left out.
		filtro(contas, home.getString(R.string.vencimento_em_7_dias));
		assertEquals(Arrays.asList("10050-1"), titulos(list));
		assertEquals(Arrays.asList("Abertas", "850.00", "Vencidas", "0.00", "Total", "850.00"), totais(contas));
		// No title is due today, so the empty list still shows all three totals as 0.00.
		filtro(contas, home.getString(R.string.vencimento_hoje));
		assertEquals(Collections.emptyList(), titulos(list));
		assertEquals(Arrays.asList("Abertas", "0.00", "Vencidas", "0.00", "Total", "0.00"), totais(contas));

		filtro(contas, home.getString(R.string.abertas));
		// Under Abertas the fourth row, position 3, is 10001-1 of client 000001; its view is built
		// from the adapter and long-pressed.
		list.getAdapter().getView(3, null, list).performLongClick();
		ClienteDetalheActivity cliente = Fixture.open(ClienteDetalheActivity.class);
		assertEquals("000001", cliente.getIntent().getStringExtra("clienteCod"));
		assertEquals("cliente_contas", ((TabHost) cliente.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		ListView doCliente = cliente.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("10001-1"), titulos(doCliente));
		// A single client's Contas tab offers the received titles and all of them instead.
		filtro(cliente, home.getString(R.string.recebidas));
		assertEquals(Arrays.asList("09950-1"), titulos(doCliente));
		// Here the second column is Recebidas instead of Vencidas; Total = 0.00 + 980.20.
		assertEquals(Arrays.asList("Abertas", "0.00", "Recebidas", "980.20", "Total", "980.20"), totais(cliente));
		filtro(cliente, home.getString(R.string.todas));
		assertEquals(Arrays.asList("09950-1", "10001-1"), titulos(doCliente));
		// Todas adds both: 1224.00 open + 980.20 received = 2204.20.
		assertEquals(Arrays.asList("Abertas", "1224.00", "Recebidas", "980.20", "Total", "2204.20"), totais(cliente));
	}

	@Test
	public void ordersReportTotalsByClientAndOpensTheClient() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		RelatorioComprasActivity relatorio = relatorio(home, R.string.pedidos_compras, RelatorioComprasActivity.class);
		ListView list = relatorio.findViewById(android.R.id.list);

		// Each client's share is its Total over the report total, not over the base: 760.20 /
		// 1135.70 = 66.94% and 375.50 / 1135.70 = 33.06%.
		assertEquals(Arrays.asList("Mercado Bom Preço Ltda (66.94%) | Qtde | 108 | Total base | 750.00 | Total | 760.20",
				"Norte Distribuidora de Alimentos S.A. (33.06%) | Qtde | 50 | Total base | 375.50 | Total | 375.50"), Fixture.rows(list));
		// The footer sums the rows: 108 + 50 = 158 and 760.20 + 375.50 = 1135.70.
		assertEquals(Arrays.asList("158", "1135.70"), totais(relatorio, R.id.txtQtdeTotal, R.id.txtVrTotal));

		list.getAdapter().getView(2, null, list).performLongClick();
		ClienteDetalheActivity cliente = Fixture.open(ClienteDetalheActivity.class);
		assertEquals("000003", cliente.getIntent().getStringExtra("clienteCod"));
		assertEquals("cliente_pedidos", ((TabHost) cliente.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void ordersReportByOperationProductInvoicesAndDates() throws Exception {
		// Invoice 9950 delivered 30 of the 38 ordered of product 2002.
		HomeActivity home = Fixture.loggedInWithData(Map.of("UPDATE.TXT",
				"UPDATE NF_IT SET NFIT_QTDEATD = 30 WHERE NF_NUM = '9950' AND PRODUTO_COD = '2002';\r\n"));
		RelatorioComprasActivity relatorio = relatorio(home, R.string.pedidos_compras, RelatorioComprasActivity.class);
		ListView list = relatorio.findViewById(android.R.id.list);

		select(relatorio.findViewById(R.id.spnOperacao), "Venda para entrega futura");
		// Only Mercado has future-delivery orders, so it holds 100% of the filtered total.
		assertEquals(Arrays.asList("Mercado Bom Preço Ltda (100.00%) | Qtde | 60 | Total base | 510.00 | Total | 520.20"), Fixture.rows(list));
		select(relatorio.findViewById(R.id.spnOperacao), home.getString(R.string.todas_operacoes));
		select(relatorio.findViewById(R.id.spnRelatorio), home.getString(R.string.produtos));
		assertEquals(3, Fixture.rows(list).size());
		// Vr. médio is Total over Qtde: 724.20 / 84 = 8.62 and 714.00 / 84 = 8.50; the share is
		// 724.20 / 1135.70 = 63.77%.
		assertEquals("Refrigerante Cola 2L (63.77%) | Qtde | 84 | Vr. médio base | 8.50 | Vr. médio | 8.62 | Total base | 714.00 | Total | 724.20",
				Fixture.rows(list).get(0));
		select(relatorio.findViewById(R.id.spnRelatorio), home.getString(R.string.clientes));
		// rbCompras switches from orders to invoices; in the default period only invoice 10001
		// counts, as 9950, forty days old, lies before the default start date.
		relatorio.findViewById(R.id.rbCompras).performClick();
		assertEquals(Arrays.asList("Mercado Bom Preço Ltda (100.00%) | Qtde. pedida | 240 | Qtde. atendida | 240 | Total | 1224.00"), Fixture.rows(list));
		assertEquals(Arrays.asList("240", "1224.00"), totais(relatorio, R.id.txtQtdeTotal, R.id.txtVrTotal));

		// From 60 days ago invoice 9950 counts too; a start after the end is refused and undone.
		TextView inicial = relatorio.findViewById(R.id.txtDataInicial);
		data(relatorio, R.id.data_inicial, -60);
		// Adding invoice 9950: ordered 240 + 118 = 358, delivered 358 - 8 = 350 since 30 of 38
		// came, total 1224.00 + 980.20 = 2204.20.
		assertEquals(Arrays.asList("Mercado Bom Preço Ltda (100.00%) | Qtde. pedida | 358 | Qtde. atendida | 350 | Total | 2204.20"), Fixture.rows(list));
		String antes = inicial.getText().toString();
		// Tomorrow is after the end date, so the screen shows a toast, restores the previous start
		// text and keeps the totals.
		data(relatorio, R.id.data_inicial, 1);
		assertEquals(home.getString(R.string.data_inicial_maior_data_final), ShadowToast.getTextOfLatestToast());
		assertEquals(antes, inicial.getText().toString());
		assertEquals("2204.20", totais(relatorio, R.id.txtVrTotal).get(0));
		// Issue 16: each group and subgroup row shows the delivered quantity beside the ordered one.
		select(relatorio.findViewById(R.id.spnRelatorio), home.getString(R.string.grupo_de_produtos));
		// Vr. médio divides Total by the delivered quantity: 237.00 / 30 = 7.90, not by the 38
		// ordered.
		assertEquals("Mercearia (11.20%) | Qtde. pedida | 38 | Qtde. atendida | 30 | Vr. médio | 7.90 | Total | 237.00", Fixture.rows(list).get(1));
		select(relatorio.findViewById(R.id.spnRelatorio), home.getString(R.string.subgrupo_de_produtos));
		assertEquals("Mercearia | Grãos (11.20%) | Qtde. pedida | 38 | Qtde. atendida | 30 | Vr. médio | 7.90 | Total | 237.00",
				Fixture.rows(list).get(1));
		select(relatorio.findViewById(R.id.spnRelatorio), home.getString(R.string.clientes));

		// From the invoices a long press opens the client on its purchases.
		list.getAdapter().getView(1, null, list).performLongClick();
		ClienteDetalheActivity cliente = Fixture.open(ClienteDetalheActivity.class);
		assertEquals("000001", cliente.getIntent().getStringExtra("clienteCod"));
		assertEquals("cliente_compras", ((TabHost) cliente.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void positivationReportCountsTheVisits() throws Exception {
		// A second positive visit to 000001 still counts it once.
		HomeActivity home = Fixture.loggedInWithData(Collections.singletonMap("UPDATE.TXT", "INSERT INTO POSITIVACAO (VENDEDOR_COD, CLIENTE_COD, "
				+ "POSITIVACAO_PADRAO_COD, PEDIDO_NUM, POSITIVACAO_DATA, POSITIVACAO_TIPO, POSITIVACAO_REC_ST) VALUES ('000123', '000001', '01', "
				+ "'0000000063', DATETIME(DATE('now','localtime','-1 days'),'+11 hours'), '1', '1');\r\n"));
		RelatorioPositivacaoActivity relatorio = relatorio(home, R.string.positivacoes, RelatorioPositivacaoActivity.class);
		int[] campos = { R.id.txtClientes, R.id.txtVisitados, R.id.txtVisitadosPct, R.id.txtPositivados, R.id.txtPositivadosPct,
				R.id.txtNegativados, R.id.txtNegativadosPct };

		// Visitados is over all clients, 3 / 4 = 75.00%, while Positivados and Negativados are
		// over the visited, 2 / 3 = 66.67% and 1 / 3 = 33.33%; the extra visit to 000001 is not
		// counted twice.
		assertEquals(Arrays.asList("4", "3", "75.00%", "2", "66.67%", "1", "33.33%"), totais(relatorio, campos));

		// Supermercados: clients 000001 (visited, positive) and 000004; 000002 and 000003 are
		// outside the group.
		Fixture.pick(relatorio, R.id.txtGrupo, "Supermercados");
		// Within the group: 1 of 2 visited = 50.00%, and that one positive, 1 / 1 = 100.00%.
		assertEquals(Arrays.asList("2", "1", "50.00%", "1", "100.00%", "0", "0.00%"), totais(relatorio, campos));
		assertEquals("2", totais(relatorio, R.id.txtFora).get(0));
	}

	/**
	 * Clicks Relatórios, picks the menu entry by its label and returns the activity of class tela
	 * that Fixture.open finds started.
	 */
	private static <T extends Activity> T relatorio(HomeActivity home, int item, Class<T> tela) {
		home.findViewById(R.id.btnRelatorios).performClick();
		Fixture.choose(home.getString(item));
		return Fixture.open(tela);
	}

	/**
	 * Chooses by visible label, so formatted labels such as vencidas_menos_dias need the same 30
	 * the parameter gives.
	 */
	private static void filtro(Activity tela, String label) {
		select(tela.findViewById(R.id.spnFiltro), label);
	}

	/**
	 * Opens the date picker of the field and sets the date this many days from today.
	 */
	private static void data(Activity tela, int campo, int dias) {
		Calendar c = Calendar.getInstance();
		// Shifting from today keeps the test valid on any run day; Calendar.add rolls month and
		// year over, so -60 can land in an earlier year.
		c.add(Calendar.DATE, dias);
		Fixture.pickDate(tela, campo, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
	}

	private static List<String> titulos(ListView list) {
		List<String> titulos = new ArrayList<>();
		for (String row : Fixture.rows(list))
			titulos.add(row.replaceFirst(".*Título \\| ([^ ]*) \\|.*", "$1"));
		return titulos;
	}

	private static List<String> totais(Activity tela) {
		// The three label and value pairs of the footer, label first, so each assertion checks
		// which column is Vencidas or Recebidas as well as its amount.
		return totais(tela, R.id.lblColuna1, R.id.txtColuna1, R.id.lblColuna2, R.id.txtColuna2, R.id.lblColuna3, R.id.txtColuna3);
	}

	private static List<String> totais(Activity tela, int... ids) {
		List<String> texts = new ArrayList<>();
		for (int id : ids)
			texts.add(Fixture.text(tela, id));
		return texts;
	}
}
