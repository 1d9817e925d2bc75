/*
 * Robolectric tests that drive the login and company-registration screens through their views and
 * then check what the app stored, often after Fixture.restart() so that Empresas and
 * AppPreferences are read again. Each test seeds data through Fixture and opens a screen with
 * launcher() or companyListScreen(). It then types and clicks, with Fixture.idle() between steps,
 * and asserts on toasts, dialogs, list rows and the stored Empresa. restoredAfterTheProcessEnds
 * rebuilds the list screen from a parcelled Bundle, and fields flattens an Empresa so one
 * assertEquals compares all its stored values in order.
 */
package br.com.jalbetro.onmobile.ui;

import static br.com.jalbetro.onmobile.Fixture.answer;
import static br.com.jalbetro.onmobile.Fixture.message;
import static br.com.jalbetro.onmobile.Fixture.text;
import static br.com.jalbetro.onmobile.Fixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.Spinner;

import br.com.jalbetro.onmobile.Fixture;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Empresa;
import br.com.jalbetro.onmobile.prefs.Empresas;
import br.com.jalbetro.onmobile.security.ProcedimentoActivity;
import br.com.jalbetro.onmobile.ui.phone.EmpresaListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The company store (behind release code 93) and the login that picks a company.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyLoginTest {

	/**
	 * A second company's CNPJ, used wherever a test needs two companies; it must differ from
	 * Fixture.CNPJ because the form refuses a duplicate.
	 */
	private static final String CNPJ2 = "11222333000181";

	@Test
	public void withNoCompanyTheLauncherAsksForTheReleaseCodeAndRefusesAWrongOne() throws Exception {
		Fixture.server();
		// With only the server set up and no company stored, the launcher's LoginActivity finishes
		// itself and the release-code gate opens in its place.
		LoginActivity login = Fixture.launch(LoginActivity.class, launcher()).get();
		assertTrue(login.isFinishing());
		ManageSpaceActivity gate = Fixture.open(ManageSpaceActivity.class);
		ProcedimentoActivity procedimento = Fixture.open(ProcedimentoActivity.class);

		// After a wrong code, cancelling closes both the code screen and the gate behind it, and
		// no other screen is started.
		Fixture.wrongReleaseCode(procedimento, "00000000");
		procedimento.findViewById(R.id.btnCancelar).performClick();
		assertTrue(procedimento.isFinishing());
		assertTrue(gate.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void loginsCompanyMenuIsBehindTheReleaseCode() throws Exception {
		Fixture.company();
		LoginActivity login = Fixture.launch(LoginActivity.class, launcher()).get();

		// The configuration menu leads to the release-code screen rather than straight to the
		// company list; cancelling it must start nothing.
		login.findViewById(R.id.menu_configuracao).performClick();
		ProcedimentoActivity procedimento = Fixture.open(ProcedimentoActivity.class);
		procedimento.findViewById(R.id.btnCancelar).performClick();

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aCompanyAddedThroughTheFormIsListedAndStored() throws Exception {
		Fixture.server();
		EmpresaListActivity list = companyList();
		// An empty store shows the list's empty view with its no-company text.
		assertEquals(list.getString(R.string.nenhuma_empresa_cadastrada), text(list, android.R.id.empty));

		// The add button shows the form inside the same activity, which is why every type() call
		// and the save click below target list and not a new screen.
		list.findViewById(R.id.add_button).performClick();
		Fixture.idle();
		type(list, R.id.txtCNPJ, Fixture.CNPJ);
		type(list, R.id.txtDescricao, Fixture.NOME);
		type(list, R.id.txtVendedorCod, "000123");
		type(list, R.id.txtSenha, Fixture.SENHA);
		type(list, R.id.txtServidorEndereco, "ftp.empresa.example");
		// The port is typed as text but is compared later as the number 2121 through fields().
		type(list, R.id.txtServidorPorta, "2121");
		type(list, R.id.txtServidorUsuario, Fixture.FTP_USER);
		type(list, R.id.txtServidorSenha, Fixture.FTP_SENHA);
		list.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();

		assertEquals(list.getString(R.string.alteracoes_gravadas_com_sucesso), ShadowToast.getTextOfLatestToast());
		// Each row reads as the description, a bar between spaces, then the CNPJ.
		assertEquals(Arrays.asList(Fixture.NOME + " | " + Fixture.CNPJ), Fixture.rows(listView(list)));
		// Leaving the list returns to Login, whose company spinner already shows the new company.
		list.onBackPressed();
		LoginActivity login = Fixture.open(LoginActivity.class);
		assertEquals(Fixture.NOME, ((Spinner) login.findViewById(R.id.spnEmpresa)).getSelectedItem().toString());
		// The company is read back from Empresas after the restart, so the values compared are the
		// stored ones, not the form's.
		Fixture.restart();
		Empresa stored = Empresas.getInstance().get(0);
		// The order follows fields(): CNPJ, description, vendor code, vendor password, host, port,
		// FTP user, FTP password.
		assertEquals(Arrays.asList(Fixture.CNPJ, Fixture.NOME, "000123", Fixture.SENHA, "ftp.empresa.example", 2121,
				Fixture.FTP_USER, Fixture.FTP_SENHA), fields(stored));
	}

	@Test
	public void anEditLocksTheCompanysKeysAndSurvivesARestart() throws Exception {
		Fixture.company();
		ActivityController<EmpresaListActivity> screen = companyListScreen();
		EmpresaListActivity list = screen.get();

		// Tapping a row opens that company in the form for editing; the edit state must then
		// survive the save and rebuild done by restoredAfterTheProcessEnds.
		listView(list).getChildAt(0).performClick();
		Fixture.idle();
		list = restoredAfterTheProcessEnds(screen);
		// In the restored edit form the CNPJ, description and vendor code stay locked while the
		// password stays editable.
		assertFalse(list.findViewById(R.id.txtCNPJ).isEnabled());
		assertFalse(list.findViewById(R.id.txtDescricao).isEnabled());
		assertFalse(list.findViewById(R.id.txtVendedorCod).isEnabled());
		assertTrue(list.findViewById(R.id.txtSenha).isEnabled());
		type(list, R.id.txtSenha, "4321");
		type(list, R.id.txtServidorPorta, "2222");
		type(list, R.id.txtServidorSenha, "nova-senha");
		list.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();

		Fixture.restart();
		// Still one company after the save: the edit replaces the stored entry instead of adding a
		// second one with the same CNPJ.
		assertEquals(1, Empresas.getInstance().size());
		Empresa stored = Empresas.getInstance().get(0);
		// The locked fields keep the fixture values, the host and FTP user keep Fixture.server()'s
		// values, and only the three typed fields change.
		assertEquals(Arrays.asList(Fixture.CNPJ, Fixture.NOME, Fixture.vendor(), "4321", Fixture.server().host, 2222,
				Fixture.FTP_USER, "nova-senha"), fields(stored));
	}

	@Test
	public void aCompanyIsDeletedOnlyOnTheConfirm() throws Exception {
		Fixture.company();
		Fixture.company(CNPJ2, "Outra Empresa", "000456", "9999", Fixture.FTP_SENHA);
		ActivityController<EmpresaListActivity> screen = companyListScreen();
		EmpresaListActivity list = screen.get();

		// Each row carries its own delete button; the first row is the fixture company, so
		// deleting it must leave only the second one.
		listView(list).getChildAt(0).findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		assertEquals(list.getString(R.string.deseja_remover_empresa), message());
		// The negative answer keeps both rows.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, Fixture.rows(listView(list)).size());

		// A question left open when the app is ended in the background is gone on return.
		listView(list).getChildAt(0).findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		// The question is still open when the screen is destroyed and rebuilt; the restored screen
		// must not show it again, and no row is removed.
		list = restoredAfterTheProcessEnds(screen);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, Fixture.rows(listView(list)).size());

		listView(list).getChildAt(0).findViewById(R.id.btnExcluir).performClick();
		Fixture.idle();
		// Only the positive answer deletes.
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("Outra Empresa | " + CNPJ2), Fixture.rows(listView(list)));
		// After a restart the store holds just the second company, so the delete reached storage.
		Fixture.restart();
		assertEquals(CNPJ2, Empresas.getInstance().get(0).getCnpj());
		assertEquals(1, Empresas.getInstance().size());
	}

	/**
	 * The form refuses, with its message and nothing stored: a CNPJ already stored, an invalid
	 * CNPJ, an empty required field.
	 */
	@Test
	public void theFormRefusesADuplicateOrInvalidCnpjAndAnEmptyField() throws Exception {
		Fixture.company();
		EmpresaListActivity list = companyList();
		list.findViewById(R.id.add_button).performClick();
		Fixture.idle();
		// The remaining text is filled first, so that each save below is refused for the CNPJ or
		// description case being tried.
		type(list, R.id.txtDescricao, "Outra Empresa");
		type(list, R.id.txtVendedorCod, "000456");
		type(list, R.id.txtServidorEndereco, "ftp.empresa.example");
		type(list, R.id.txtServidorUsuario, Fixture.FTP_USER);
		type(list, R.id.txtServidorSenha, Fixture.FTP_SENHA);

		// The fixture company's CNPJ is already stored, so this save is refused with a dialog,
		// unlike the two checks below, which report by toast.
		type(list, R.id.txtCNPJ, Fixture.CNPJ);
		list.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();
		assertEquals(list.getString(R.string.empresa_duplicada), message());
		answer(DialogInterface.BUTTON_POSITIVE);

		// This value differs from CNPJ2 only in its last digit and is refused under the CNPJ
		// field, with the same must-be-filled message as an empty field.
		type(list, R.id.txtCNPJ, "11222333000182");
		list.findViewById(R.id.btnSalvar).performClick();
		assertEquals(list.getString(R.string.o_campo_deve_ser_preenchido, list.getString(R.string.cnpj)),
				ShadowToast.getTextOfLatestToast());

		// A new and accepted CNPJ paired with an empty description isolates the description check.
		type(list, R.id.txtCNPJ, CNPJ2);
		type(list, R.id.txtDescricao, "");
		list.findViewById(R.id.btnSalvar).performClick();
		assertEquals(list.getString(R.string.o_campo_deve_ser_preenchido, list.getString(R.string.descricao)),
				ShadowToast.getTextOfLatestToast());

		// The form stays shown after the refusals, and after a restart the store still holds only
		// the fixture company.
		assertTrue(list.findViewById(R.id.txtCNPJ).isShown());
		Fixture.restart();
		assertEquals(1, Empresas.getInstance().size());
	}

	@Test
	public void loginWithTheRightPasswordOpensHomeAndStoresTheCompanysSettings() throws Exception {
		Fixture.company();
		Empresa outra = Fixture.company(CNPJ2, "Outra Empresa", "000456", "9999", "outra-senha");
		// With two companies stored, the spinner lists both, in the order they were added.
		ActivityController<LoginActivity> c = Fixture.launch(LoginActivity.class, launcher());
		LoginActivity login = c.get();
		Spinner spinner = login.findViewById(R.id.spnEmpresa);
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals(Arrays.asList(Fixture.NOME, "Outra Empresa"),
				Arrays.asList(spinner.getAdapter().getItem(0).toString(), spinner.getAdapter().getItem(1).toString()));

		// Picking the second company shows its vendor code in the label, and the password typed
		// next is the one it was created with.
		spinner.setSelection(1);
		Fixture.idle();
		assertEquals("000456", text(login, R.id.lblVendedor));
		type(login, R.id.txtSenha, "9999");
		login.findViewById(R.id.btnSalvar).performClick();
		c.pause();
		Fixture.open(HomeActivity.class);

		Fixture.restart();
		// After a restart the preferences hold the chosen company's CNPJ, vendor code and full
		// server settings, including its own FTP password.
		AppPreferences p = AppPreferences.openInstance(true);
		assertEquals(Arrays.asList(CNPJ2, "000456", outra.getServerHost(), outra.getServerPort(), Fixture.FTP_USER, "outra-senha"),
				Arrays.asList(p.empresaCnpj, p.vendedorCod, p.serverHost, p.serverPort, p.serverUser, p.serverPasswd));
		// A new launch preselects the company picked last, even though it was added second.
		login = Fixture.launch(LoginActivity.class, launcher()).get();
		assertEquals("the company picked last comes first", "000456", text(login, R.id.lblVendedor));
	}

	@Test
	public void aWrongPasswordIsRefusedAndCleared() throws Exception {
		Fixture.company();
		LoginActivity login = Fixture.launch(LoginActivity.class, launcher()).get();

		// A wrong password brings an error dialog, empties the password field and starts no
		// screen.
		type(login, R.id.txtSenha, "0000");
		login.findViewById(R.id.btnSalvar).performClick();
		Fixture.idle();

		assertEquals(login.getString(R.string.senha_incorreta_verifique_empresa), message());
		assertEquals("", text(login, R.id.txtSenha));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aboutShowsTheLogoWhichOpensTheSite() throws Exception {
		Fixture.company();
		LoginActivity login = Fixture.launch(LoginActivity.class, launcher()).get();

		login.findViewById(R.id.menu_about).performClick();
		Fixture.idle();
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The logo inside the about dialog is clickable and starts a VIEW intent for the site.
		about.findViewById(R.id.logo_about).performClick();

		Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://www.company.example"), site.getData());
	}

	/**
	 * The intent the package manager gives for the app's launcher entry, so Login starts as it
	 * would from the home screen.
	 */
	private static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/**
	 * The company list as the release of code 93 opens it.
	 */
	private static EmpresaListActivity companyList() {
		return companyListScreen().get();
	}

	private static ActivityController<EmpresaListActivity> companyListScreen() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EmpresaListActivity.class);
		// The controller keeps this intent, so restoredAfterTheProcessEnds rebuilds the screen
		// with the same flag and title extra.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra(Intent.EXTRA_TITLE, RuntimeEnvironment.getApplication().getString(R.string.cadastro_empresas));
		return Fixture.launch(EmpresaListActivity.class, i);
	}

	/**
	 * The screen rebuilt from its saved state, parcelled as when the system ends the app in the
	 * background and the user comes back.
	 */
	private static EmpresaListActivity restoredAfterTheProcessEnds(ActivityController<EmpresaListActivity> screen) {
		Bundle state = new Bundle();
		// The state is saved before the teardown, as the system does before it may end the
		// process.
		screen.saveInstanceState(state).pause().stop().destroy();
		Parcel parcel = Parcel.obtain();
		// Round-tripping through a Parcel gives a fresh Bundle, so the rebuilt screen gets only
		// what was written into the state, not object references kept from the old instance.
		state.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading; otherwise createFromParcel would start at the
		// end of the written data.
		parcel.setDataPosition(0);
		state = Bundle.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// A new controller runs the full creation lifecycle with the state, restoreInstanceState
		// included, as Android does when it recreates an activity.
		EmpresaListActivity list = Robolectric.buildActivity(EmpresaListActivity.class, screen.get().getIntent()).create(state)
				.start().restoreInstanceState(state).postCreate(state).resume().visible().get();
		Fixture.idle();
		return list;
	}

	private static ListView listView(EmpresaListActivity list) {
		return list.findViewById(android.R.id.list);
	}

	/**
	 * Boxes the eight getters into one list, so a single assertEquals compares every stored field
	 * and shows them all on failure.
	 */
	private static java.util.List<Object> fields(Empresa e) {
		return Arrays.asList(e.getCnpj(), e.getDescricao(), e.getVendedorCodigo(), e.getVendedorSenha(),
				e.getServidorEndereco(), e.getServidorPorta(), e.getServidorUsuario(), e.getServidorSenha());
	}
}
