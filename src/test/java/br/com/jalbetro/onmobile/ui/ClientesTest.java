/*
 * Drives the client screens end to end under Robolectric, starting each test from a Home logged in
 * on the test carga, sometimes with CONFIG.TXT or UPDATE.TXT lines added. Tests reach screens the
 * way a user does: a tap on Home opens ClienteActivity, a row opens the card, and a menu item
 * opens the edit screen. Each screen is picked up through Fixture.open or Fixture.controller.
 * Results are checked through rows read back from the loaded list, toasts and dialog messages, the
 * intents the card hands off, and the CLI0.TXT record a sync sends. The private helpers at the end
 * turn list positions into row views and name lists, skipping any header rows the ListView holds.
 */
package br.com.jalbetro.onmobile.ui;

import static br.com.jalbetro.onmobile.Fixture.answer;
import static br.com.jalbetro.onmobile.Fixture.config;
import static br.com.jalbetro.onmobile.Fixture.field;
import static br.com.jalbetro.onmobile.Fixture.message;
import static br.com.jalbetro.onmobile.Fixture.pick;
import static br.com.jalbetro.onmobile.Fixture.text;
import static br.com.jalbetro.onmobile.Fixture.type;
import static br.com.jalbetro.onmobile.Fixture.typeNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Cliente;
import br.com.jalbetro.onmobile.provider.ClienteEdicao;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteEdicaoActivity;
import br.com.jalbetro.onmobile.util.onLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The client jobs from Home's "Clientes", on the carga of src/test/resources/carga: browse, the
 * client card, a prospect created, edited and sent, and a prospect deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientesTest {

	/**
	 * The four carga clients in the list's default order, 000001 to 000004 by the codes the other
	 * tests show. Tests that delete or discard a prospect compare against it to prove the list is
	 * back to the carga's clients alone.
	 */
	private static final List<String> BY_CODE = Arrays.asList("Mercado Bom Preço Ltda", "Pão Quente Panificadora Ltda ME",
			"Norte Distribuidora de Alimentos S.A.", "José Carlos da Silva");

	@Test
	public void browseSearchFilterAndSortClients() throws Exception {
		// Subgroups hang off their group; all clients in one route position, so the sort decides their order.
		HomeActivity home = Fixture.loggedInWithData(Map.of("CONFIG.TXT", config("CLIENTE_SUBGRUPO", "1"),
				"UPDATE.TXT", "UPDATE CLIENTE SET CLIENTE_ORDEM = 1;\r\n"));
		// With every CLIENTE_ORDEM set to 1, the route position ties for all rows, so BY_CODE
		// checks the default sort by itself.
		ClienteActivity clientes = clientes(home);
		assertEquals(BY_CODE, names(clientes));

		type(clientes, R.id.pesquisar, "quente");
		assertEquals(Arrays.asList("Pão Quente Panificadora Ltda ME"), names(clientes));
		// The search is case-insensitive: "quente" was typed, yet the span covers "Quente" as
		// stored, and its colour is checked against R.color.blue.
		Spanned name = (Spanned) line(clientes, 0, R.id.line1).getText();
		ForegroundColorSpan span = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
		assertEquals("Quente", name.subSequence(name.getSpanStart(span), name.getSpanEnd(span)).toString());
		assertEquals(clientes.getResources().getColor(R.color.blue), span.getForegroundColor());
		// The search is cleared before the group filter so the two don't combine and the group
		// result below is just Supermercados.
		type(clientes, R.id.pesquisar, "");

		pick(clientes, R.id.txtGrupo, "Supermercados");
		assertEquals(Arrays.asList("Mercado Bom Preço Ltda", "José Carlos da Silva"), names(clientes));
		assertEquals("Supermercados", text(clientes, R.id.txtGrupo));
		// The subgroup picker narrows inside the chosen group: two Supermercados clients become
		// one.
		pick(clientes, R.id.txtSubgrupo, "Grande porte");
		assertEquals(Arrays.asList("José Carlos da Silva"), names(clientes));

		clientes.findViewById(R.id.menu_ordenacao).performClick();
		Fixture.choose("Descrição");
		List<String> byName = Arrays.asList("José Carlos da Silva", "Mercado Bom Preço Ltda",
				"Norte Distribuidora de Alimentos S.A.", "Pão Quente Panificadora Ltda ME");
		// The list is read from a new ClienteActivity opened from Home, so the chosen "Descrição"
		// sort outlives the screen it was picked on.
		assertEquals(byName, names(clientes(home)));
	}

	@Test
	public void rowsShowPositivacaoStatusAndTheStatusTextBeforeTheCard() throws Exception {
		ClienteActivity clientes = clientes(Fixture.loggedInWithData());

		// The carga's UPDATE.TXT leaves a positive record for 000001 and 000003, a negative one for 000002.
		int[] icons = { R.drawable.ic_tick, R.drawable.ic_cross, R.drawable.ic_tick };
		// Rows 0 to 2 are clients 000001 to 000003; their positive, negative, positive records map
		// to tick, cross, tick.
		for (int i = 0; i < icons.length; i++)
			assertEquals(icons[i], shadowOf(((ImageView) row(clientes, i).findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
		// The fourth client has no positivação record, so its status image is hidden but still
		// takes space (INVISIBLE, not GONE).
		assertEquals(View.INVISIBLE, row(clientes, 3).findViewById(R.id.imgStatus).getVisibility());
		assertEquals(clientes.getResources().getColor(R.color.red), line(clientes, 1, R.id.line1).getCurrentTextColor());

		pick(clientes, R.id.txtStatus, "BLOQUEADO");
		assertEquals(Arrays.asList("Pão Quente Panificadora Ltda ME"), names(clientes));
		// Tapping the blocked client shows its status text first; peekNextStartedActivity being
		// null proves the card waits for the dialog's OK.
		row(clientes, 0).performClick();
		Fixture.idle();
		assertEquals("Cliente bloqueado pelo financeiro.\nProcure o departamento de crédito.", message().trim());
		assertNull(shadowOf(clientes).peekNextStartedActivity());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("000002", text(Fixture.open(ClienteDetalheActivity.class), R.id.txtCodigo));
	}

	@Test
	public void clientCardShowsItsTabsDataAndCreditAndHandsOffContacts() throws Exception {
		ClienteActivity clientes = clientes(Fixture.loggedInWithData());
		row(clientes, 0).performClick();
		ClienteDetalheActivity card = Fixture.open(ClienteDetalheActivity.class);

		assertEquals(Arrays.asList("Cadastro", "Contas", "Pedidos", "Compras", "Positivação"), tabs(card));
		assertEquals("000001", text(card, R.id.txtCodigo));
		assertEquals("Mercado Bom Preço Ltda", text(card, R.id.txtCliente1));
		assertEquals("45321876000178", text(card, R.id.txtCNPJCPF));
		// Limit 50000.00; open receivable 10001-1 of 1224.00; orders 61 and 63 of 240.00 and 520.20.
		assertEquals(onLibrary.formatCurrency(50000f), text(card, R.id.txtLimite));
		assertEquals(onLibrary.formatCurrency(1224f), text(card, R.id.txtContas));
		assertEquals(onLibrary.formatCurrency(760.2f), text(card, R.id.txtPedidos));
		assertEquals(onLibrary.formatCurrency(48015.8f), text(card, R.id.txtDisponivel));

		// Each contact button wraps its intent in a chooser; handOff unwraps it and checks the
		// inner action, so only the data is compared here.
		assertEquals("tel:1932345678", handOff(card, R.id.btnTelefone1, Intent.ACTION_DIAL).getDataString());
		assertEquals("sms:1932345678", handOff(card, R.id.btnSMS1, Intent.ACTION_VIEW).getDataString());
		assertEquals("geo:0,0?q=Rua das Flores, 120, Centro, Campinas, SP", handOff(card, R.id.btnEndereco, Intent.ACTION_VIEW).getData().toString());
		assertEquals(Arrays.asList("compras@bompreco.com.br"),
				Arrays.asList(handOff(card, R.id.btnEMail, Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL)));
	}

	@Test
	public void aProspectIsCreatedEditedAndSentAsCli0() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		clientes(home).findViewById(R.id.menu_novo_cliente).performClick();
		// The controller, not just the activity, is kept because typeNumber takes the controller
		// to type into the limit field.
		ActivityController<ClienteEdicaoActivity> nova = Fixture.controller(ClienteEdicaoActivity.class);
		ClienteEdicaoActivity edicao = nova.get();
		type(edicao, R.id.edtCNPJCPF, "11222333000181");
		type(edicao, R.id.edtRazaoSocial, "Loja Nova Ltda");
		type(edicao, R.id.edtNomeFantasia, "Loja Nova");
		typeNumber(nova, R.id.limite, "2500");
		edicao.findViewById(R.id.menu_save).performClick();
		assertEquals(edicao.getString(R.string.alteracoes_gravadas_com_sucesso), ShadowToast.getTextOfLatestToast());
		assertTrue(edicao.isFinishing());

		ClienteActivity clientes = clientes(home);
		// A prospect saved through the edit screen is listed in upper case, so its row is found as
		// "LOJA NOVA LTDA".
		int i = names(clientes).indexOf("LOJA NOVA LTDA");
		// Prospects are told apart in the list by their name drawn in royal blue.
		assertEquals(clientes.getResources().getColor(R.color.royalblue), line(clientes, i, R.id.line1).getCurrentTextColor());
		row(clientes, i).performClick();
		ClienteDetalheActivity card = Fixture.open(ClienteDetalheActivity.class);
		// On a prospect's card the save button reads "editar cliente" and opens the edit screen on
		// the stored record.
		assertEquals(card.getString(R.string.editar_cliente), text(card, R.id.btnSalvar));
		card.findViewById(R.id.btnSalvar).performClick();
		edicao = Fixture.open(ClienteEdicaoActivity.class);
		assertEquals("LOJA NOVA", text(edicao, R.id.edtNomeFantasia));
		type(edicao, R.id.edtNomeFantasia, "Loja Nova Centro");
		// A mistyped CNPJ is refused; typed back as it was, the prospect saves.
		type(edicao, R.id.edtCNPJCPF, "11222333000180");
		assertRefused(edicao, edicao.getString(R.string.cnpj_invalido));
		type(edicao, R.id.edtCNPJCPF, "11222333000181");
		edicao.findViewById(R.id.menu_save).performClick();
		assertEquals(edicao.getString(R.string.alteracoes_gravadas_com_sucesso), ShadowToast.getTextOfLatestToast());
		assertTrue(edicao.isFinishing());

		Fixture.sync(home);
		List<String> cli0 = Fixture.sent().get("CLI0.TXT");
		assertEquals(1, cli0.size());
		String record = cli0.get(0);
		assertEquals(Fixture.vendor(), field(record, 0, 14));
		// CLI0 is fixed-width: the vendor in 0–14, nome fantasia in 68–128 and razão social in
		// 128–188, each upper-cased and padded to 60.
		assertEquals("LOJA NOVA CENTRO", field(record, 68, 60));
		assertEquals("LOJA NOVA LTDA", field(record, 128, 60));
		// The document field is 15 wide: a "J" before the 14 CNPJ digits.
		assertEquals("J11222333000181", field(record, 474, 15));
		// The limit is written in cents, zero-padded to 9: 2500 becomes 250000, then 000250000.
		assertEquals("000250000", field(record, 675, 9));
		assertTrue(record.endsWith("P"));
	}

	@Test
	public void theTrashOnAProspectDeletesItAfterConfirmation() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		String codigo = prospect("Loja Nova Ltda");
		ClienteActivity clientes = clientes(home);
		int i = names(clientes).indexOf("Loja Nova Ltda");
		// Carga clients such as row 0 have no trash button; only a prospect's row shows one.
		assertEquals(View.GONE, row(clientes, 0).findViewById(R.id.btnExcluir).getVisibility());
		assertEquals(View.VISIBLE, row(clientes, i).findViewById(R.id.btnExcluir).getVisibility());

		row(clientes, i).findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		assertEquals(clientes.getString(R.string.deseja_excluir_cliente), message());
		answer(DialogInterface.BUTTON_POSITIVE);

		// Reading names from the same screen shows the list reloads after the delete without
		// reopening it.
		assertEquals(BY_CODE, names(clientes));
		assertFalse(exists(codigo));
	}

	@Test
	public void saveRefusesInvalidDocumentsAndEmptyRequiredFieldsAndBackAsksBeforeDiscarding() throws Exception {
		// CADCLI_RAZAOSOCIAL set to 2 makes razão social required, which gives the last refusal
		// below.
		HomeActivity home = Fixture.loggedInWithData(Map.of("CONFIG.TXT", config("CADCLI_RAZAOSOCIAL", "2")));
		clientes(home).findViewById(R.id.menu_novo_cliente).performClick();
		ActivityController<ClienteEdicaoActivity> nova = Fixture.controller(ClienteEdicaoActivity.class);
		ClienteEdicaoActivity edicao = nova.get();

		type(edicao, R.id.edtCNPJCPF, "11222333000180");
		assertRefused(edicao, edicao.getString(R.string.cnpj_invalido));
		// Choosing pessoa física switches the document check from CNPJ to CPF rules.
		edicao.findViewById(R.id.rbFisica).performClick();
		type(edicao, R.id.edtCNPJCPF, "12345678900");
		assertRefused(edicao, edicao.getString(R.string.cpf_invalido));
		// The CPF of client 000004 of the carga, with a credit limit given before saving.
		type(edicao, R.id.edtCNPJCPF, "52998224725");
		typeNumber(nova, R.id.limite, "2500");
		assertRefused(edicao, edicao.getString(R.string.cnpjcpf_cadastrado));
		// 11144477735 passes the CPF check and matches no client, so the next refusal is the empty
		// razão social.
		type(edicao, R.id.edtCNPJCPF, "11144477735");
		assertRefused(edicao, edicao.getString(R.string.campo_obrigatorio, edicao.getString(R.string.razao_social)));

		// Back with unsaved input asks before discarding; confirming finishes the screen and
		// nothing is stored, as BY_CODE shows.
		edicao.onBackPressed();
		Fixture.idle();
		assertEquals(edicao.getString(R.string.cancelar_alteracoes), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(edicao.isFinishing());
		assertEquals(BY_CODE, names(clientes(home)));
	}

	@Test
	public void flagsOffLeaveOutTabsCreditStatusTextAndNewClient() throws Exception {
		HomeActivity home = Fixture.loggedInWithData(Map.of("CONFIG.TXT", config("ABA_CLI_RECEBER", "0") + config("ABA_CLI_ULTCOMPRAS", "0")
				+ config("ABA_CLI_POSITIVACAO", "0") + config("ABA_CLI_CREDITO", "0") + config("CLIENTE_EXIBIR_OBS", "0")
				+ config("CADCLI_ATIVO", "0")));
		ClienteActivity clientes = clientes(home);
		// With CADCLI_ATIVO off the new-client menu item is never created, so findViewById returns
		// null rather than a hidden view.
		assertNull(clientes.findViewById(R.id.menu_novo_cliente));

		// The blocked client's status text is not shown first.
		row(clientes, 1).performClick();
		ClienteDetalheActivity card = Fixture.open(ClienteDetalheActivity.class);
		assertEquals("000002", text(card, R.id.txtCodigo));
		// Only Cadastro and Pedidos remain once the receivables, purchases and positivação tab
		// flags are off.
		assertEquals(Arrays.asList("Cadastro", "Pedidos"), tabs(card));
		assertEquals(View.GONE, card.findViewById(R.id.credito_view).getVisibility());
	}

	@Test
	public void theDefaultStatusNoticeIsAcknowledgedBeforeSavingAndShownOnTheProspectsRow() throws Exception {
		// The default status text uses "|" between its lines.
		HomeActivity home = Fixture.loggedInWithData(Map.of("CONFIG.TXT", config("CADCLI_STATUSDESCRICAO_PADRAO", "Cadastro em análise.|Aguarde a liberação.")));
		clientes(home).findViewById(R.id.menu_novo_cliente).performClick();
		ClienteEdicaoActivity edicao = Fixture.open(ClienteEdicaoActivity.class);
		type(edicao, R.id.edtCNPJCPF, "11222333000181");
		type(edicao, R.id.edtRazaoSocial, "Loja Nova Ltda");
		edicao.findViewById(R.id.menu_save).performClick();
		Fixture.idle();
		// Save waits on the status notice: the screen stays open until the dialog is answered, and
		// the notice shows the text with "|" as stored.
		assertFalse(edicao.isFinishing());
		assertEquals("Cadastro em análise.|Aguarde a liberação.", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(edicao.isFinishing());

		ClienteActivity clientes = clientes(home);
		row(clientes, names(clientes).indexOf("LOJA NOVA LTDA")).performClick();
		Fixture.idle();
		// On the prospect's row the same text comes back with "|" turned into a line break.
		assertEquals("Cadastro em análise.\nAguarde a liberação.", message().trim());
	}

	@Test
	public void aProspectTheBackOfficeHasTakenInIsNotDeleted() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		String codigo = prospect("Loja Nova Ltda");
		ClienteActivity clientes = clientes(home);
		int i = names(clientes).indexOf("Loja Nova Ltda");
		// The sync sends the prospect and the back office sends it back as one of its clients.
		String record = Files.readAllLines(new File(Fixture.cargaDir(), "CLIENTE.TXT").toPath(), Fixture.CP1252).get(1);
		Fixture.putCarga(Collections.singletonMap("CLIENTE.TXT",
				record.substring(0, 14) + onLibrary.padRight(codigo, 14, ' ') + record.substring(28) + "\r\n"));
		Fixture.sync(home);

		row(clientes, i).findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		answer(DialogInterface.BUTTON_POSITIVE);

		// Once the code comes back from the back office, confirming the delete only shows this
		// toast and the record stays.
		assertEquals("O cliente selecionado não pode ser excluído!\n\nCadastro enviado anteriormente!", ShadowToast.getTextOfLatestToast());
		assertTrue(exists(codigo));
	}

	/** Save keeps the screen open and shows this message. */
	private static void assertRefused(ClienteEdicaoActivity edicao, String message) {
		// A refusal shows a toast and leaves the screen open; the latest toast is compared, so
		// each call checks only the message of its own save.
		edicao.findViewById(R.id.menu_save).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertFalse(edicao.isFinishing());
	}

	/**
	 * Each call taps Home again and picks up a new ClienteActivity, so its list reflects what was
	 * saved or synced before.
	 */
	private static ClienteActivity clientes(HomeActivity home) {
		home.findViewById(R.id.btnClientes).performClick();
		return Fixture.open(ClienteActivity.class);
	}

	/** A prospect saved as the edit screen saves it; returns its code. */
	private static String prospect(String razaoSocial) {
		// Saves directly through ClienteEdicao, bypassing the screen and its upper-casing, so the
		// name is listed as given.
		ClienteEdicao cliente = new ClienteEdicao();
		cliente.setCnpjcpf("11444777000161");
		cliente.setRazaoSocial(razaoSocial);
		cliente.salvar();
		// Looks the prospect up by razão social with no ordering and takes the first row's code;
		// this relies on that name matching the new prospect alone.
		Cliente.ClienteCursor c = new Cliente().queryClientes("", "", razaoSocial, Parametros.TipoOrdenacao.Nenhum, 0, 1, "");
		c.moveToFirst();
		String codigo = c.getCodigo();
		c.close();
		return codigo;
	}

	private static boolean exists(String codigo) {
		// A cursor of any rows counts as found; it is closed before returning.
		Cliente.ClienteCursor c = new Cliente().findByCodigo(codigo);
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	/** The labels of the card's tabs. */
	private static List<String> tabs(Activity card) {
		// Robolectric's TabHost keeps the indicators as its own children, not in the TabWidget.
		ViewGroup host = card.findViewById(android.R.id.tabhost);
		List<String> tabs = new ArrayList<>();
		for (int i = 0; i < host.getChildCount(); i++) {
			// Only the tab indicators carry tab_label; other host children return null and are
			// skipped.
			TextView label = host.getChildAt(i).findViewById(R.id.tab_label);
			if (label != null)
				tabs.add(label.getText().toString());
		}
		return tabs;
	}

	/** Taps a button of the card and returns the intent it hands to the app chooser. */
	private static Intent handOff(Activity card, int button, String action) {
		card.findViewById(button).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each handOff call
		// reads the intent its own tap started.
		Intent chooser = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, intent.getAction());
		return intent;
	}

	private static ListView list(Activity screen) {
		// Fixture.loaded returns the list once its loader has delivered, so rows are read after
		// the query finishes.
		return Fixture.loaded(screen.findViewById(android.R.id.list));
	}

	private static View row(Activity screen, int i) {
		ListView list = list(screen);
		// Positions are shifted past header views, and a null convertView makes the adapter build
		// a fresh row each call.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static TextView line(Activity screen, int i, int line) {
		return row(screen, i).findViewById(line);
	}

	/** The first line of each row: the client's name as the list shows it. */
	private static List<String> names(Activity screen) {
		ListView list = list(screen);
		List<String> names = new ArrayList<>();
		// The loop bound leaves out the header rows, matching the offset row() adds, so index i
		// here is the same i tests pass to row().
		for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount(); i++)
			names.add(line(screen, i, R.id.line1).getText().toString());
		return names;
	}
}
