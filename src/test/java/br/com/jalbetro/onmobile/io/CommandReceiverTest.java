/*
 * Tests that SMS commands reach the app and act on it. Each test sends a SMS_RECEIVED broadcast
 * whose PDU comes from deliverPdu, with text ON_CMD:command:argument:checksum. It then checks the
 * effect by tapping Clientes on Home or by reading the last SMS the app sent. checksum covers the
 * command, its argument and the current company's CNPJ and name, so a text is accepted only for
 * that company and that command.
 */
package br.com.jalbetro.onmobile.io;

import static br.com.jalbetro.onmobile.Fixture.CNPJ;
import static br.com.jalbetro.onmobile.Fixture.NOME;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Empresa;
import br.com.jalbetro.onmobile.prefs.Empresas;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.security.ProcedimentoActivity;
import br.com.jalbetro.onmobile.security.Restricao.CodigoRestricao;
import br.com.jalbetro.onmobile.security.RestrictionManager;
import br.com.jalbetro.onmobile.ui.HomeActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Remote commands arrive as the system delivers an SMS: a SMS_RECEIVED broadcast carrying the
 * message's PDU.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {

	/**
	 * deliverPdu needs this to start with '+' and have only digits after it; the GPS test expects
	 * the reply to go to this number.
	 */
	private static final String SENDER = "+5511999990000";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Fixture.PERMISSIONS);

		// The app's singletons outlive a test; each test starts with one stored company, current
		Empresa empresa = new Empresa();
		empresa.setCnpj(CNPJ);
		empresa.setDescricao(NOME);
		Empresas empresas = Empresas.getInstance();
		empresas.clear();
		empresas.add(empresa);
		empresas.setCurrent(empresa);
		// Closed so that its next use opens it again instead of keeping what a previous test used.
		AppDatabase.closeDatabase();
		AppPreferences.openInstance(true);
	}

	@Test
	public void disableBlocksHomeWithRemoteBlockAndEnableLiftsIt() {
		// setup() takes Home through create, start, resume and visible, so its Clientes button can
		// be tapped at once.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		receive("ON_CMD:DSBL:1:" + checksum("DSBL", "1", CNPJ, NOME));
		assertHomeAction(home, CodigoRestricao.SincronizacaoBloqueioRemoto, ProcedimentoActivity.class);

		receive("ON_CMD:ENBL:1:" + checksum("ENBL", "1", CNPJ, NOME));
		assertHomeAction(home, CodigoRestricao.SemRestricao, ClienteActivity.class);
	}

	@Test
	public void wrongChecksumChangesNothing() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// Signed with another CNPJ, so the checksum does not match the current company and no
		// block is set.
		receive("ON_CMD:DSBL:1:" + checksum("DSBL", "1", "99999999000199", NOME));
		assertHomeAction(home, CodigoRestricao.SemRestricao, ClienteActivity.class);

		receive("ON_CMD:DSBL:1:" + checksum("DSBL", "1", CNPJ, NOME));
		// ENBL text carrying DSBL's checksum: the command is part of the checksum, so this enable
		// is refused and the block set by the line above stays.
		receive("ON_CMD:ENBL:1:" + checksum("DSBL", "1", CNPJ, NOME));
		assertHomeAction(home, CodigoRestricao.SincronizacaoBloqueioRemoto, ProcedimentoActivity.class);
	}

	@Test
	public void gpsAnswersTheSenderWithTheLastLocation() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(-23.55);
		location.setLongitude(-46.63);
		location.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);

		receive("ON_CMD:GPS:1:" + checksum("GPS", "1", CNPJ, NOME));

		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(SENDER, sent.getDestinationAddress());
		// Six decimals for each coordinate, latitude first, separated by a comma.
		assertEquals("GPS:OK:-23.550000,-46.630000", sent.getText());
	}

	/**
	 * Taps Clientes on Home: the checker's result and the screen it opens (the release-code
	 * procedure when blocked).
	 */
	private void assertHomeAction(HomeActivity home, CodigoRestricao code, Class<?> opened) {
		home.findViewById(R.id.btnClientes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(code, RestrictionManager.getInstance().getRestriction().code);
		// getNextStartedActivity takes the intent off the queue, so each call sees only what this
		// tap started.
		assertEquals(opened.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Broadcasts the SMS, then reads the settings back from the database.
	 */
	private void receive(String text) {
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", new Object[] { deliverPdu(SENDER, text) });
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
		// Broadcast receivers run on the main looper, so idling lets the command be handled before
		// preferences are reopened.
		shadowOf(Looper.getMainLooper()).idle();
		AppPreferences.openInstance(true);
	}

	/**
	 * The fingerprint CommandAction expects, made from a company's CNPJ and name.
	 */
	private static String checksum(String command, String argument, String cnpj, String nome) {
		CRC32 crc = new CRC32();
		// For DSBL, argument 1 and CNPJ: ON_CMD:DSBL:1:ON_CRC:12345678000195:Empresa
		// Teste:1234:Empresa Teste:5678, the CNPJ's characters 0-3 and 4-7 taken apart; getBytes
		// uses the platform default charset.
		crc.update(String.format("ON_CMD:%s:%s:ON_CRC:%s:%s:%s:%s:%s", command, argument, cnpj, nome,
				cnpj.substring(0, 4), nome, cnpj.substring(4, 8)).getBytes());
		// Eight upper-case hex digits, zero-padded, so every checksum has the same width.
		return String.format("%08X", crc.getValue());
	}

	/**
	 * A GSM SMS-DELIVER PDU: no SMSC, an international sender, UCS-2 text.
	 */
	private static byte[] deliverPdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // SMSC length
		pdu.write(0x04); // SMS-DELIVER, no more messages
		// The address length counts digits, not bytes: 13 for SENDER.
		String digits = sender.substring(1);
		pdu.write(digits.length());
		// Type of address: international number, ISDN numbering plan.
		pdu.write(0x91);
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits go in swapped pairs with the odd last one padded with F: 55 11 99 99 90 00 0
			// become 0x55 0x11 0x99 0x99 0x09 0x00 0xF0.
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | digits.charAt(i) - '0');
		}
		pdu.write(0x00); // protocol identifier
		pdu.write(0x08); // UCS-2
		pdu.write(new byte[] { 0x42, 0x10, 0x51, 0x21, 0x00, 0x00, 0x00 }, 0, 7); // timestamp
		byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 the user data length counts octets, two per character: ON_CMD:GPS:1: plus
		// eight checksum digits is 21 characters, so 42.
		pdu.write(data.length);
		pdu.write(data, 0, data.length);
		return pdu.toByteArray();
	}
}
