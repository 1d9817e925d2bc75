package br.com.jalbetro.onmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.phone.ImprimirActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoActivity;
import br.com.jalbetro.onmobile.ui.phone.SelecionarImpressoraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Printing an order's NFe and boleto from the Pedidos list on a paired Bluetooth printer. The carga's
 * history order 0000000063 has two print files: its boleto (2 copies) and its NFe (1 copy).
 */
@RunWith(RobolectricTestRunner.class)
public class ImprimirTest {

	private static final String ENDERECO = "00:11:22:AA:BB:CC";

	private BluetoothDevice printer;

	@Before
	public void pairPrinter() {
		printer = ShadowBluetoothDevice.newInstance(ENDERECO);
		shadowOf(printer).setName("Impressora");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@Test
	public void menuPrintsEachFileItsCopiesOnThePairedPrinter() throws Exception {
		Map<String, ImageButton> buttons = rowButtons();
		assertEquals(View.VISIBLE, buttons.get("0000000063").getVisibility());
		assertEquals(R.drawable.ic_impressora, shadowOf(buttons.get("0000000063").getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, buttons.get("0000000061").getVisibility());
		buttons.get("0000000063").performClick();
		ImprimirActivity imprimir = Fixture.open(ImprimirActivity.class);
		assertTrue(((TextView) imprimir.findViewById(R.id.txtCodigoDataEnvio)).getText().toString().startsWith("0000000063 - "));
		assertEquals(Arrays.asList("Boleto 10120-1 | Vencimento em 30 dias - R$ 520,20", "NF-e 10120 Série 1 | Valor R$ 520,20"),
				Fixture.rows(list(imprimir)));

		shadowOf(imprimir).clickMenuItem(R.id.menu_imprimir);
		SelecionarImpressoraActivity selecionar = Fixture.open(SelecionarImpressoraActivity.class);
		assertEquals(Collections.singletonList("Impressora\n" + ENDERECO), Fixture.rows(list(selecionar)));
		shadowOf(list(selecionar)).performItemClick(0);

		assertEquals(body("BOL"), print(selecionar, "10120-1"));
		assertEquals(body("BOL"), print(selecionar, "10120-1"));
		assertEquals(body("NFE"), print(selecionar, "10120"));
		assertEquals(selecionar.getString(R.string.impressao_finalizada), ShadowToast.getTextOfLatestToast());
		assertTrue(selecionar.isFinishing());
	}

	/**
	 * A tap prints that file once, whatever its copies; with Bluetooth off the app first asks the
	 * system to turn it on and lists the printer once it is on.
	 */
	@Test
	public void aTapPrintsOneCopyAfterBluetoothIsTurnedOn() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		rowButtons().get("0000000063").performClick();
		ImprimirActivity imprimir = Fixture.open(ImprimirActivity.class);
		shadowOf(list(imprimir)).performItemClick(0);

		SelecionarImpressoraActivity selecionar = Fixture.open(SelecionarImpressoraActivity.class);
		Intent enable = shadowOf(selecionar).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		assertEquals(Collections.emptyList(), Fixture.rows(list(selecionar)));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(selecionar).receiveResult(enable, Activity.RESULT_OK, null);
		Fixture.idle();
		shadowOf(list(selecionar)).performItemClick(0);

		assertEquals(body("BOL"), print(selecionar, "10120-1"));
		assertTrue(selecionar.isFinishing());
	}

	/**
	 * A printer that doesn't answer is reported and the next copy is not offered; tapping the
	 * printer again starts over from the first file, and answering no sends nothing.
	 */
	@Test
	public void aPrinterThatDoesNotAnswerStopsThePrinting() throws Exception {
		rowButtons().get("0000000063").performClick();
		ImprimirActivity imprimir = Fixture.open(ImprimirActivity.class);
		shadowOf(imprimir).clickMenuItem(R.id.menu_imprimir);
		SelecionarImpressoraActivity selecionar = Fixture.open(SelecionarImpressoraActivity.class);
		// Robolectric's socket fails to connect once closed.
		socket().close();
		shadowOf(list(selecionar)).performItemClick(0);

		assertEquals("", print(selecionar, "10120-1"));
		assertEquals(selecionar.getString(R.string.verifique_impressora), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(selecionar.isFinishing());

		shadowOf(list(selecionar)).performItemClick(0);
		confirm(selecionar, "10120-1", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, shadowOf(socket()).getOutputStreamSink().available());
		assertFalse(selecionar.isFinishing());
	}

	@Test
	public void withoutBluetoothTheAppSaysSo() throws Exception {
		rowButtons().get("0000000063").performClick();
		ImprimirActivity imprimir = Fixture.open(ImprimirActivity.class);
		shadowOf(imprimir).clickMenuItem(R.id.menu_imprimir);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SelecionarImpressoraActivity selecionar = Fixture.open(SelecionarImpressoraActivity.class);

		assertEquals(selecionar.getString(R.string.dispositivo_bluetooth_ausente), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(selecionar).getNextStartedActivity());
		assertEquals(Collections.emptyList(), Fixture.rows(list(selecionar)));
	}

	/**
	 * Home, Pedidos: the button of each order's row, by order number, once the list has loaded.
	 */
	private static Map<String, ImageButton> rowButtons() throws Exception {
		Fixture.loggedInWithData().findViewById(R.id.btnPedidos).performClick();
		ListView list = Fixture.loaded(list(Fixture.open(PedidoActivity.class)));
		CursorAdapter adapter = Fixture.adapter(list);
		Map<String, ImageButton> buttons = new HashMap<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
			String codigo = ((TextView) row.findViewById(R.id.txtCodigoDataEnvio)).getText().toString();
			buttons.put(codigo.substring(0, 10), (ImageButton) row.findViewById(R.id.btnExcluir));
		}
		return buttons;
	}

	/**
	 * Answers the "prepare the printer" question for this document, waits for the sending to end
	 * and returns what the printer received on that connection.
	 */
	private String print(Activity screen, String documento) throws IOException {
		confirm(screen, documento, DialogInterface.BUTTON_POSITIVE);
		// The progress shows until the sending ends; the next question may come before that.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		Dialog progress = shown.stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
		Fixture.await(() -> !progress.isShowing());
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		String received = new String(sink.readNBytes(sink.available()), Fixture.CP1252);
		// A device makes a new socket for each connection; Robolectric keeps one until reset.
		ShadowBluetoothDevice.reset();
		return received;
	}

	private static void confirm(Activity screen, String documento, int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(screen.getString(R.string.prepare_impressora), shadowOf(dialog).getTitle().toString());
		assertEquals(screen.getString(R.string.documento_sera_impresso, documento), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		Fixture.idle();
	}

	private BluetoothSocket socket() throws IOException {
		return printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/**
	 * The print file of order 0000000063 of this kind as the printer must get it: its lines after
	 * the first.
	 */
	private static String body(String tipo) throws Exception {
		String text = new String(Files.readAllBytes(new File(Fixture.cargaDir(), "000000000001230000000063-" + tipo + ".PRN").toPath()),
				Fixture.CP1252);
		return text.substring(text.indexOf("\r\n") + 2);
	}

	private static ListView list(Activity screen) {
		return screen.findViewById(android.R.id.list);
	}
}
