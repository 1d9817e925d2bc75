/*
 * Robolectric tests for HomeActivity: the permission panel that hides the dashboard until the
 * permissions are granted, the double back-press exit, the company switch, the dashboard buttons,
 * and the update installed after a sync. Robolectric shadows grant or deny permissions, record
 * started intents and advance the main looper's clock. The local answer() stands in for the
 * system's reply, repeating one result for every permission of the last request.
 * homeWithoutPermissions logs in once and relaunches Home with all of PERMISSIONS denied, so the
 * permission tests start from the panel.
 */
package br.com.jalbetro.onmobile.ui;

import static br.com.jalbetro.onmobile.Fixture.PERMISSIONS;
import static br.com.jalbetro.onmobile.Fixture.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Empresa;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Home: its permission gate, its menu and buttons, leaving, and the update it installs.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void theDashboardShowsOnceThePermissionsAreGranted() throws Exception {
		// Home checks permissions when created: the panel replaces the dashboard, and a single
		// request with code 1 asks for the whole PERMISSIONS array in order.
		ActivityController<HomeActivity> c = homeWithoutPermissions();
		HomeActivity home = c.get();
		assertEquals(View.GONE, home.findViewById(R.id.dashboard_menu).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.permissao_view).getVisibility());
		assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));

		// The grant and the result arrive while Home is paused; the dashboard must show once it
		// resumes, as after the system's permission dialog.
		c.pause();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		answer(home, PackageManager.PERMISSION_GRANTED);
		c.resume();

		assertEquals(View.VISIBLE, home.findViewById(R.id.dashboard_menu).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.permissao_view).getVisibility());
	}

	/**
	 * Refused with a rationale: the dialog's cancel leaves the panel button asking again (for the
	 * permissions still missing). Refused for good: the button opens the app's settings.
	 */
	@Test
	public void thePanelButtonAsksAgainOrOpensTheSettings() throws Exception {
		HomeActivity home = homeWithoutPermissions().get();
		Button panel = home.findViewById(R.id.btnConfigurarPermissao);
		// Only SEND_SMS is marked as worth a rationale; the denial below then brings the dialog
		// that explains the permissions.
		shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
		answer(home, PackageManager.PERMISSION_DENIED);
		assertEquals(home.getString(R.string.ativar_permissoes), message());
		Fixture.answer(DialogInterface.BUTTON_NEGATIVE);

		// Granting storage leaves the others missing, and the retry asks only for entries 1 to 3
		// of PERMISSIONS.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals(home.getString(R.string.solicitar_permissoes), panel.getText().toString());
		panel.performClick();
		assertEquals(Arrays.asList(PERMISSIONS).subList(1, 4),
				Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));

		// With no rationale left, the denial counts as final: the button switches to opening the
		// app's details page in settings, and the dashboard stays hidden.
		shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, false);
		answer(home, PackageManager.PERMISSION_DENIED);
		assertEquals(home.getString(R.string.configurar_permissoes), panel.getText().toString());
		panel.performClick();
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:" + home.getPackageName()), settings.getData());
		assertEquals(View.GONE, home.findViewById(R.id.dashboard_menu).getVisibility());
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		Fixture.company();
		HomeActivity home = Fixture.login();
		// A device has been up for more than a second; Robolectric's clock starts near 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// The first press only warns with a toast.
		home.onBackPressed();
		assertEquals(home.getString(R.string.pressione_voltar_duas_vezes_sair), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// After two seconds the window has passed, so the next press only warns again; the third
		// press, with no time advanced, falls within it and finishes Home.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		home.onBackPressed();
		assertFalse("a press after more than a second only warns again", home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/**
	 * The switch is offered only with more than one company; it closes Home, back to Login, where
	 * the other company is logged in to.
	 */
	@Test
	public void switchCompanyGoesBackToLogin() throws Exception {
		Fixture.company();
		HomeActivity home = Fixture.login();
		// With one company the switch item is absent from the view tree, so findViewById returns
		// null.
		assertNull(home.findViewById(R.id.menu_login));
		home.finish();

		Empresa outra = Fixture.company("11222333000181", "Outra Empresa", "000456", "9999", Fixture.FTP_SENHA);
		home = Fixture.login();
		// The switch only finishes Home and starts nothing, so the user lands back on Login.
		home.findViewById(R.id.menu_login).performClick();
		assertTrue(home.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Logging in to the other company then stores its CNPJ and vendor code in the preferences.
		Fixture.login(outra, "9999");
		assertEquals(Arrays.asList("11222333000181", "000456"),
				Arrays.asList(AppPreferences.getInstance().empresaCnpj, AppPreferences.getInstance().vendedorCod));
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		HomeActivity home = Fixture.loggedInWithData();

		// Clientes and Pedidos open their screens directly; sync first asks for confirmation,
		// declined here, and Relatórios offers a choice whose price-table entry opens
		// ProdutoActivity.
		home.findViewById(R.id.btnClientes).performClick();
		assertEquals(ClienteActivity.class.getName(), started());
		home.findViewById(R.id.btnPedidos).performClick();
		assertEquals(PedidoActivity.class.getName(), started());
		home.findViewById(R.id.btnSincronizar).performClick();
		Fixture.idle();
		assertEquals(home.getString(R.string.iniciar_sincronizacao), message());
		Fixture.answer(DialogInterface.BUTTON_NEGATIVE);
		home.findViewById(R.id.btnRelatorios).performClick();
		Fixture.choose(home.getString(R.string.tabela_preco));
		assertEquals(ProdutoActivity.class.getName(), started());
	}

	/**
	 * The screen the app asked to open last (not started here: its loaders would outlive the test).
	 */
	private static String started() {
		// Pending work is run first so that a screen started by a posted task is already recorded.
		Fixture.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The sync fetches the version file and, only when it is newer than the app, the package;
	 * Home's resume then starts its install.
	 */
	@Test
	public void aNewerVersionFetchedByTheSyncIsInstalledAnOlderOneIsNot() throws Exception {
		// The server's atualizacao folder holds the version text, ending in CRLF, and a four-byte
		// package file.
		File atualizacao = new File(Fixture.server().home, "atualizacao");
		Files.write(new File(atualizacao, "versao").toPath(), "0.9\r\n".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(atualizacao, "atualizacao.apk").toPath(), new byte[] { 'P', 'K', 3, 4 });

		HomeActivity home = Fixture.loggedInWithData();
		// With version 0.9 on the server, the data load at login starts no install and leaves no
		// package, so 0.9 counts as not newer than the app.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		File apk = new File(AppPreferences.getInstance().atualizacaoDir, "atualizacao.apk");
		assertFalse(apk.exists());

		// Raising the server's version to 9.9 makes the next sync download the package and then
		// start the installer.
		Files.write(new File(atualizacao, "versao").toPath(), "9.9\r\n".getBytes(StandardCharsets.US_ASCII));
		Fixture.sync(home);

		assertTrue(apk.isFile());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data ends with the package's file name; the assertion message shows
		// the full URI on failure.
		assertTrue(install.getData().toString(), install.getData().toString().endsWith("/atualizacao.apk"));
	}

	/**
	 * Logged in, then Home opened anew with the four permissions refused.
	 */
	private static ActivityController<HomeActivity> homeWithoutPermissions() throws Exception {
		Fixture.company();
		// Logging in first stores the company's settings; that Home is finished so the relaunched
		// one checks the permissions anew.
		Fixture.login().finish();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
		return Fixture.launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
	}

	/**
	 * The system's answer to the last request, the same result for each permission asked.
	 */
	private static void answer(HomeActivity home, int result) {
		// The results cover exactly the permissions last asked, so a retry for a subset gets an
		// array of the same length.
		String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
		int[] results = new int[asked.length];
		Arrays.fill(results, result);
		// Request code 1 matches the code Home was shown to use in its requests.
		home.onRequestPermissionsResult(1, asked, results);
		Fixture.idle();
	}
}
