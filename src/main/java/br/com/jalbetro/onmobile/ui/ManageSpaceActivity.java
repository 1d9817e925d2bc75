/*
 * Shows no screen of its own: it asks RestrictionManager to check the SistemaAlterarDados
 * restriction and, when the answer is OperacaoLiberada, opens EmpresaListActivity with the
 * company-registration title; for every answer it then finishes itself.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.security.OnRetornoListener;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.security.RestrictionManager;
import br.com.jalbetro.onmobile.ui.phone.EmpresaListActivity;

public class ManageSpaceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		OnRetornoListener listener = new OnRetornoListener() {
			
			@Override
			public void onResult(OnRetornoListener.Retorno retorno, Restricao restricao) {
				if (retorno == OnRetornoListener.Retorno.OperacaoLiberada) {
					Intent i = new Intent(getBaseContext(), EmpresaListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra(Intent.EXTRA_TITLE, getString(R.string.cadastro_empresas));
					
					startActivity(i);
				}
				
				finish();
			}
			
		};
		
		Restricao restricao = new Restricao();
		restricao.code = Restricao.CodigoRestricao.SistemaAlterarDados;
		
		// Restriction and listener are set on the shared manager before verifyAccess, because the
		// result is delivered through that listener.
		RestrictionManager rm = RestrictionManager.getInstance();
		rm.setRestriction(restricao);
		rm.setListener(listener);
		rm.verifyAccess();
	}
}
