/*
 * Lets the user pick one of the registered companies and type that company's seller password
 * before entering the app. The company list comes from the Empresas singleton; when it is empty
 * the screen hands over to ManageSpaceActivity and closes. The chosen company is saved by CNPJ on
 * pause and reselected on resume, and choosing a company swaps the logo, shows its seller code and
 * clears the password. A matching password copies the company's seller and server settings into
 * AppPreferences, tags error reports with the company and opens HomeActivity.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Empresa;
import br.com.jalbetro.onmobile.prefs.Empresas;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.util.onLibrary;

import org.acra.ACRA;

/**
 * A login activity that presents a login form to authenticate the user
 * 
 */
public class LoginActivity extends BaseActivity {
	
	/**
	 * Holds the screen's widgets, filled in onCreate after the layout is set.
	 */
	private static class LoginViews {
		TextView versionView;
		ImageView logoView;
		Spinner empresaSpinner;
		TextView vendedorLabel;
		EditText senhaInput;
		Button salvarButton;
		Button cancelarButton;
	}
	
	
	private LoginViews views;
	private Empresa selectedEmpresa;
	private Empresas empresas;
	private ArrayAdapter<Empresa> empresaAdapter;
	

	/**
	 * Clears activities above ManageSpaceActivity, starts it and finishes this screen, so going
	 * back does not return to a login with no companies.
	 */
	private void openCompanyListChecked() {
		Intent intent = new Intent(this, ManageSpaceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		empresas = Empresas.getInstance();

		// Returns before setContentView, so no views are built when the list is empty.
		if (empresas.isEmpty()) {
			openCompanyListChecked();
			return;
		}
		
		setContentView(R.layout.activity_login);
    	getMenuHelper().setActionBar(getString(R.string.app_name), false, true);
		
		empresaAdapter = new ArrayAdapter<Empresa>(this, android.R.layout.simple_spinner_item,
				android.R.id.text1, empresas);
		empresaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		views = new LoginViews();
		
		views.versionView = (TextView) findViewById(R.id.txtVersao);
		views.versionView.setText(onLibrary.getAppVersionName());
		
		views.logoView = (ImageView) findViewById(R.id.imgLogo);
		
		views.empresaSpinner = (Spinner) findViewById(R.id.spnEmpresa);
		views.empresaSpinner.setPromptId(R.string.empresas);
		// The listener reads vendedorLabel and senhaInput, which are assigned further down; this
		// works because the adapter is only attached in onResume, so no selection can be reported
		// before they exist.
		views.empresaSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
						selectedEmpresa = empresaAdapter.getItem(pos);
						
						// With no stored logo for the CNPJ, the bundled default logo is shown.
						Drawable logo = onLibrary.loadLogoDrawable(selectedEmpresa.getCnpj());
						if (logo != null)
							views.logoView.setImageDrawable(logo);
						else
							views.logoView.setImageResource(R.drawable.logo);
						
						onLibrary.scaleImageToScreen(views.logoView);

						views.vendedorLabel.setText(selectedEmpresa.getVendedorCod());
						// Any password typed for the previous company is discarded.
						views.senhaInput.setText("");
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing.
					}
				});
		
		views.vendedorLabel = (TextView) findViewById(R.id.lblVendedor);
		
		views.senhaInput = (EditText) findViewById(R.id.txtSenha);
		
		views.salvarButton = (Button) findViewById(R.id.btnSalvar);
		views.salvarButton.setText(R.string.confirmar);
		views.salvarButton.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					login();
				}
			});
		
		views.cancelarButton = (Button) findViewById(R.id.btnCancelar);
		views.cancelarButton.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause() {
		// Stores the chosen company's CNPJ under empresaPadrao in the private LoginActivity
		// preferences; commit writes it before the pause continues.
		if (selectedEmpresa != null) {
			SharedPreferences preferences = getSharedPreferences("LoginActivity", MODE_PRIVATE);
			SharedPreferences.Editor e = preferences.edit();
			
			e.putString("empresaPadrao", selectedEmpresa.getCnpj());
			e.commit();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Reattaching the adapter and then selecting the stored CNPJ makes the spinner report a
		// selection, which fills in the seller code and logo; with nothing stored the lookup gets
		// an empty string.
		views.empresaSpinner.setAdapter(empresaAdapter);
		
		SharedPreferences preferences = getSharedPreferences("LoginActivity", MODE_PRIVATE);
		String empresaCodigo = preferences.getString("empresaPadrao", "");
		views.empresaSpinner.setSelection(empresas.indexOfCnpj(empresaCodigo));
	}
	
	private void login() {
        AlertDialog ad;
        String pwdInformada = views.senhaInput.getText().toString();
        
        // Plain string comparison against the company's seller password; on a mismatch the field
        // is cleared, an OK-only dialog is shown and nothing else changes.
        if (!selectedEmpresa.getVendedorPwd().equals(pwdInformada)) {
        	views.senhaInput.setText("");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog));
			builder.setTitle(R.string.senha)
					.setMessage(R.string.senha_incorreta_verifique_empresa)
					.setPositiveButton(R.string.ok, null);

			ad = builder.create();
			ad.show();
			return;
        }
        
        // From here the company becomes current, and its seller and server settings are copied
        // into AppPreferences and saved before the database analysis and the move to HomeActivity.
        empresas.setCurrent(selectedEmpresa);
        
        AppPreferences p = AppPreferences.openInstance(true);

        p.empresaCnpj = selectedEmpresa.getCnpj();
        p.vendedorCod = selectedEmpresa.getVendedorCod();
        p.vendedorPwd = selectedEmpresa.getVendedorPwd();
        p.serverHost = selectedEmpresa.getServerHost();
        p.serverPort = selectedEmpresa.getServerPort();
        p.serverUser = selectedEmpresa.getServerUser();
        p.serverPasswd = selectedEmpresa.getServerPasswd();
        p.save();

        AppDatabase.analyzeDatabase();
        
        ACRA.getErrorReporter().putCustomData("EMPRESA_CNPJ", selectedEmpresa.getCnpj());
        ACRA.getErrorReporter().putCustomData("EMPRESA_DESCRICAO", selectedEmpresa.getDescricao());
        // Reports at most the first four characters of the server user; a shorter one is
        // reported whole.
        String serverUser = selectedEmpresa.getServerUser();
        ACRA.getErrorReporter().putCustomData("EMPRESA_ID", serverUser.substring(0, Math.min(4, serverUser.length())));
        ACRA.getErrorReporter().putCustomData("VENDEDOR_COD", selectedEmpresa.getVendedorCod());
        // vendedorNome is not assigned here, so the report carries whatever value AppPreferences
        // already held.
        ACRA.getErrorReporter().putCustomData("VENDEDOR_NOME", p.vendedorNome);
        
        Intent intent = new Intent(this, HomeActivity.class);
        startIntent(intent);
	}
	
}
