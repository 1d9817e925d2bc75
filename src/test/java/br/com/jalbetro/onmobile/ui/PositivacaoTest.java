/*
 * Drives the Positivação tab of client 000001 from Home: adding a negativação with a standard
 * observation and free text, then checking the list row and the fixed-width PED2.TXT line a sync
 * sends, editing and deleting an unsent record, and two CONFIG.TXT switches that refuse a save
 * with no standard observation and refuse deletion. Each test starts from a fresh login with the
 * carga's data. The private helpers open the tab, fill the form and draw one row of the list.
 */
package br.com.jalbetro.onmobile.ui;

import static br.com.jalbetro.onmobile.Fixture.answer;
import static br.com.jalbetro.onmobile.Fixture.config;
import static br.com.jalbetro.onmobile.Fixture.text;
import static br.com.jalbetro.onmobile.Fixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;
import br.com.jalbetro.onmobile.util.onLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

/**
 * The Positivação tab of client 000001, which the carga gives one sent positive visit (order 61).
 */
@RunWith(RobolectricTestRunner.class)
public class PositivacaoTest {

	@Test
	public void aNegativacaoIsRegisteredAndSentInPed2() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		ClienteDetalheActivity cliente = positivacoes(home);

		cliente.findViewById(R.id.add_button).performClick();
		Fixture.idle();
		// The date is read off the form before saving so that the same string can be matched in
		// the row and converted into the PED2 timestamp below.
		String data = text(cliente, R.id.txtPositivacaoData);
		assertEquals("Negativação", text(cliente, R.id.txtPositivacaoTipo));
		preencher(cliente, "Comprador ausente", "Volto amanhã");
		cliente.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();

		List<String> rows = Fixture.rows(cliente.findViewById(android.R.id.list));
		// Row 0 is the carga's sent positive visit, so the new negativação is row 1.
		assertEquals("Negativação | " + data + " | Comprador ausente | Observação | Volto amanhã", rows.get(1));
		Fixture.sync(home);
		// The first line of PED2.TXT in what the sync sent is the one new record.
		String ped2 = Fixture.sent().get("PED2.TXT").get(0);
		// The line is fixed-width and fields are cut by offset: vendor 0-14, client 14-28, type
		// 28-34, timestamp 44-58, observation 58-186, one flag at 186; characters 34-44 and 187
		// are not checked.
		assertEquals(188, ped2.length());
		assertEquals(Fixture.vendor(), ped2.substring(0, 14).trim());
		assertEquals("000001", ped2.substring(14, 28).trim());
		assertEquals("04", ped2.substring(28, 34).trim());
		// The shown date is parsed with the app's DateTime format and printed as ddMMyyyyHHmmss,
		// 14 digits, exactly the width of the 44-58 field.
		assertEquals(new SimpleDateFormat("ddMMyyyyHHmmss").format(onLibrary.parseDate(data, onLibrary.DateFormatTo.DateTime)),
				ped2.substring(44, 58));
		assertEquals("Volto amanhã", ped2.substring(58, 186).trim());
		assertEquals("0", ped2.substring(186, 187));
	}

	@Test
	public void unsentNegativacaoIsEditedAndDeletedAndAPositiveOneOpensItsOrder() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		ClienteDetalheActivity cliente = positivacoes(home);
		cliente.findViewById(R.id.add_button).performClick();
		Fixture.idle();
		preencher(cliente, "Estabelecimento fechado", "");
		cliente.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		ListView list = cliente.findViewById(android.R.id.list);

		// A sent record opens no form and has no trash; an unsent one opens its own.
		assertTrue(row(list, 0).findViewById(R.id.btnExcluir).getVisibility() != View.VISIBLE);
		row(list, 0).performClick();
		Fixture.idle();
		assertEquals(list, cliente.findViewById(android.R.id.list));
		// The unsent row opens its form with its saved standard observation already selected.
		row(list, 1).performClick();
		Fixture.idle();
		assertEquals("Estabelecimento fechado", ((TextView) ((Spinner) cliente.findViewById(R.id.spnPositivacaoObsPadrao)).getSelectedView()).getText().toString());
		preencher(cliente, "Comprador ausente", "Volta na segunda");
		cliente.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		// Still two rows after saving shows the edit replaced the record instead of adding
		// another.
		list = cliente.findViewById(android.R.id.list);
		List<String> rows = Fixture.rows(list);
		assertEquals(2, rows.size());
		assertTrue(rows.get(1), rows.get(1).endsWith(" | Comprador ausente | Observação | Volta na segunda"));

		row(list, 1).findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Fixture.rows(list).size());

		// A long press on the positive visit opens its order, 61, with the read-only title.
		row(list, 0).performLongClick();
		PedidoDetalheActivity pedido = Fixture.open(PedidoDetalheActivity.class);
		assertEquals(home.getString(R.string.visualizar_pedido), pedido.getIntent().getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("0000000061", br.com.jalbetro.onmobile.provider.Pedido.getCurrent().getOrderNumber());
	}

	@Test
	public void requiredObservationAndForbiddenDeleteAreRefused() throws Exception {
		// NEGATIVACAO_MSG 2 is what makes free text alone be refused with a toast, and
		// NEGATIVACAO_PERMITE_EXCLUIR 0 is what makes the trash refuse; both are checked below.
		HomeActivity home = Fixture.loggedInWithData(Collections.singletonMap("CONFIG.TXT",
				config("NEGATIVACAO_MSG", "2") + config("NEGATIVACAO_PERMITE_EXCLUIR", "0")));
		ClienteDetalheActivity cliente = positivacoes(home);

		cliente.findViewById(R.id.add_button).performClick();
		Fixture.idle();
		type(cliente, R.id.edtPositivacaoObs, "Sem padrão");
		cliente.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		assertEquals(home.getString(R.string.escolha_observacao), ShadowToast.getTextOfLatestToast());
		preencher(cliente, "Comprador ausente", "Com padrão");
		cliente.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		ListView list = cliente.findViewById(android.R.id.list);
		assertEquals(2, Fixture.rows(list).size());

		row(list, 1).findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		assertEquals(home.getString(R.string.nao_permitido_excluir_registro), ShadowToast.getTextOfLatestToast());
		// The refused delete leaves both rows in place.
		assertEquals(2, Fixture.rows(list).size());
	}

	/**
	 * Home, Clientes, client 000001, its Positivação tab.
	 */
	private static ClienteDetalheActivity positivacoes(HomeActivity home) {
		// false opens the client's screen, not a new order.
		Fixture.pressCliente(home, "000001", false);
		ClienteDetalheActivity cliente = Fixture.open(ClienteDetalheActivity.class);
		Fixture.tab(cliente, "cliente_positivacao");
		return cliente;
	}

	private static void preencher(ClienteDetalheActivity cliente, String padrao, String texto) {
		Fixture.select(cliente.findViewById(R.id.spnPositivacaoObsPadrao), padrao);
		type(cliente, R.id.edtPositivacaoObs, texto);
	}

	/**
	 * A row of the list as the app draws it, header rows left out.
	 */
	private static View row(ListView list, int i) {
		// The header count is added so that i counts data rows only: with one header, i = 0 is
		// adapter position 1.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}
}
