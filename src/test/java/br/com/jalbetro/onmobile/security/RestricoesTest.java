package br.com.jalbetro.onmobile.security;

import static br.com.jalbetro.onmobile.Fixture.config;
import static br.com.jalbetro.onmobile.Fixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.ui.HomeActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoActivity;
import br.com.jalbetro.onmobile.util.onLibrary;
import br.com.jalbetro.onmobile.util.onLibrary.DateFormatTo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

/**
 * The checks Home's buttons and a new order go through (RestrictionChecker), and the
 * release-code screen they open when something blocks or warns (ProcedimentoActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class RestricoesTest {

	/** Warn 2 days after the last sync, block new orders after 4, the whole system after 6. */
	private static final String PRAZOS = config("SINC_DIAS_AVISO", "2") + config("SINC_DIAS_BLOQ_PED", "4")
			+ config("SINC_DIAS_BLOQ_SIS", "6");

	@Test
	public void anOldSyncBlocksHomeAndAWrongReleaseCodeIsRefused() throws Exception {
		HomeActivity home = Fixture.loggedInWithData(Collections.singletonMap("CONFIG.TXT", PRAZOS));
		String ultimaSinc = daysPass(7);

		home.findViewById(R.id.btnClientes).performClick();
		ProcedimentoActivity procedimento = Fixture.open(ProcedimentoActivity.class);
		assertEquals(home.getString(R.string.necessario_sincronizar_sistema_bloqueado, ultimaSinc), text(procedimento, R.id.txtMensagemProcedimento));
		assertTrue(text(procedimento, R.id.txtCodigoProcedimento).matches("32 \\d\\d \\d\\d \\d\\d"));

		// A release code is digits of a CRC32: none begins with 0.
		Fixture.wrongReleaseCode(procedimento, "01234567");

		procedimento.findViewById(R.id.btnCancelar).performClick();
		assertTrue(procedimento.isFinishing());
		Fixture.idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Before the blocks, an alert with OK only tells when they come; the order block stops a new
	 * order but not Home's buttons.
	 */
	@Test
	public void syncAgeWarnsThenBlocksNewOrders() throws Exception {
		HomeActivity home = Fixture.loggedInWithData(Collections.singletonMap("CONFIG.TXT", PRAZOS));
		String ultimaSinc = daysPass(3);
		Date sinc = onLibrary.parseDate(ultimaSinc, DateFormatTo.Date);
		home.findViewById(R.id.btnClientes).performClick();
		assertEquals(home.getString(R.string.necessario_sincronizar, ultimaSinc) + home.getString(R.string.utilizar_bloqueado_pedido_sistema,
				onLibrary.formatDate(onLibrary.addDays(sinc, 4), DateFormatTo.Date), onLibrary.formatDate(onLibrary.addDays(sinc, 6), DateFormatTo.Date)),
				alertOk());
		Fixture.open(ClienteActivity.class);

		ultimaSinc = daysPass(2);
		home.findViewById(R.id.btnPedidos).performClick();
		alertOk();
		PedidoActivity pedidos = Fixture.open(PedidoActivity.class);
		shadowOf(pedidos).clickMenuItem(R.id.menu_novo_pedido);
		ProcedimentoActivity procedimento = Fixture.open(ProcedimentoActivity.class);
		assertEquals(home.getString(R.string.necessario_sincronizar_pedido_bloqueado, ultimaSinc), text(procedimento, R.id.txtMensagemProcedimento));
		assertTrue(text(procedimento, R.id.txtCodigoProcedimento).startsWith("31 "));
	}

	/**
	 * The clock set back before the last use blocks first; the remote block comes before the zip
	 * files a failed sync leaves; files not imported block, files not sent only warn.
	 */
	@Test
	public void clockRemoteBlockAndLeftoverFiles() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		AppPreferences prefs = AppPreferences.getInstance();
		String ultimaSinc = onLibrary.formatDate(prefs.dataUltimaSinc, DateFormatTo.Date);
		File naoImportado = new File(prefs.zipCargaPath, "000000000001232024010112000000.ZIP");
		naoImportado.getParentFile().mkdirs();
		Files.write(naoImportado.toPath(), new byte[0]);
		// As the remote command leaves it; the last use recorded tomorrow: the clock was set back.
		prefs.sincBloqRemoto = true;
		prefs.dataUltimaExec = onLibrary.addDays(new Date(), 1);
		prefs.save();

		assertEquals("91", procedureCode(home));
		prefs.dataUltimaExec = new Date(); // the clock put right
		assertEquals("33", procedureCode(home));
		prefs.sincBloqRemoto = false;
		assertEquals("32", procedureCode(home));

		naoImportado.delete();
		File naoEnviado = new File(prefs.zipDescargaPath, "000000000001232024010112000000.ZIP");
		naoEnviado.getParentFile().mkdirs();
		Files.write(naoEnviado.toPath(), new byte[0]);
		home.findViewById(R.id.btnClientes).performClick();
		assertEquals(home.getString(R.string.existem_arquivos_nao_enviados, ultimaSinc), alertOk());
		Fixture.open(ClienteActivity.class);
	}

	/**
	 * Limits on the orders not yet sent stop a new order (count, then units, then value), never
	 * Home's buttons; below a limit an alert tells how many remain.
	 */
	@Test
	public void unsentOrdersLimitNewOrders() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();
		Fixture.saveOrder("000001", "1001");
		home.findViewById(R.id.btnPedidos).performClick();
		PedidoActivity pedidos = Fixture.open(PedidoActivity.class);

		// 1 order, 1 UE, R$ 1,00 (the order's is more)
		importConfig(config("SINC_PEDIDO_QTDE_BLOQ", "1") + config("SINC_PEDIDO_UE_BLOQ", "1000000") + config("SINC_PEDIDO_VALOR_BLOQ", "100"));
		// The carga's day counts are 0: a month without a sync blocks nothing either.
		daysPass(30);
		home.findViewById(R.id.btnClientes).performClick();
		Fixture.open(ClienteActivity.class);
		assertNewOrderBlocked(pedidos, R.string.quantidade_pedido_bloqueado_pedido, "43");
		importConfig(config("SINC_PEDIDO_QTDE_BLOQ", "0"));
		assertNewOrderBlocked(pedidos, R.string.quantidade_ue_bloqueado_pedido, "44");
		importConfig(config("SINC_PEDIDO_UE_BLOQ", "0"));
		assertNewOrderBlocked(pedidos, R.string.valor_pedido_bloqueado_pedido, "45");

		importConfig(config("SINC_PEDIDO_VALOR_BLOQ", "0") + config("SINC_PEDIDO_QTDE_AVISO", "1") + config("SINC_PEDIDO_QTDE_BLOQ", "3"));
		shadowOf(pedidos).clickMenuItem(R.id.menu_novo_pedido);
		assertEquals(home.getString(R.string.sincronizar_pedido_restante, 2f), alertOk());
		Fixture.open(ClienteActivity.class);
	}

	/**
	 * A cancel code shows its message with OK only and blocks: no semáforo order once the month's
	 * quota is used up.
	 */
	@Test
	public void aCancelCodeBlocks() throws Exception {
		HomeActivity home = Fixture.loggedInWithData(
				Collections.singletonMap("UPDATE.TXT", "UPDATE VENDEDOR SET VENDEDOR_PED_REALIZADO = VENDEDOR_PED_DISPONIVEL;\r\n"));
		Fixture.pressCliente(home, "000001", false);
		ClienteDetalheActivity cliente = Fixture.open(ClienteDetalheActivity.class);

		shadowOf(cliente).clickMenuItem(R.id.menu_novo_pedido_semaforo);
		assertEquals(home.getString(R.string.voce_nao_tem_pedido_semaforo_disponivel) + "\n\n" + home.getString(R.string.procedimento_cancelado), alertOk());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static void assertNewOrderBlocked(PedidoActivity pedidos, int message, String code) {
		shadowOf(pedidos).clickMenuItem(R.id.menu_novo_pedido);
		ProcedimentoActivity procedimento = Fixture.open(ProcedimentoActivity.class);
		assertEquals(pedidos.getString(message), text(procedimento, R.id.txtMensagemProcedimento));
		assertTrue(text(procedimento, R.id.txtCodigoProcedimento).startsWith(code + " "));
		procedimento.findViewById(R.id.btnCancelar).performClick();
		Fixture.idle();
	}

	/**
	 * Taps Clientes; returns the first two digits of the procedure code shown and cancels.
	 */
	private static String procedureCode(HomeActivity home) {
		home.findViewById(R.id.btnClientes).performClick();
		ProcedimentoActivity procedimento = Fixture.open(ProcedimentoActivity.class);
		String code = text(procedimento, R.id.txtCodigoProcedimento).substring(0, 2);
		procedimento.findViewById(R.id.btnCancelar).performClick();
		Fixture.idle();
		return code;
	}

	/**
	 * The release-code screen the app opened shows an alert with OK only: answers OK and returns
	 * its message.
	 */
	private static String alertOk() {
		Fixture.open(ProcedimentoActivity.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixture.idle();
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Time passes: the dates the app keeps of its last sync, release and use move back this many
	 * days. Returns the last sync's date as the app shows it.
	 */
	private static String daysPass(int days) {
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.dataUltimaSinc = onLibrary.addDays(prefs.dataUltimaSinc, -days);
		prefs.dataUltimaLib = onLibrary.addDays(prefs.dataUltimaLib, -days);
		prefs.dataUltimaExec = onLibrary.addDays(prefs.dataUltimaExec, -days);
		prefs.save();
		return onLibrary.formatDate(prefs.dataUltimaSinc, DateFormatTo.Date);
	}

	/**
	 * Parameters read as the sync reads CONFIG.TXT.
	 */
	private static void importConfig(String config) throws Exception {
		File file = File.createTempFile("CONFIG", ".TXT");
		Files.write(file.toPath(), config.getBytes(Fixture.CP1252));
		AppPreferences.getInstance().importFromFile(file.getPath());
	}
}
