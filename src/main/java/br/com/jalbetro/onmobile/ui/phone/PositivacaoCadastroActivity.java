/*
 * Hosts PositivacaoCadastroFragment as its single pane and keeps a reference so back can call the
 * fragment's cancelar instead of closing.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.PositivacaoCadastroFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class PositivacaoCadastroActivity extends SinglePaneActivity {

	private PositivacaoCadastroFragment fragment;

	@Override
	protected Fragment onCreatePane() {
		this.fragment = new PositivacaoCadastroFragment();
		return this.fragment;
	}

	@Override
	public void onBackPressed() {
		// Before onCreatePane has run, back is ignored.
		if (this.fragment != null)
			this.fragment.cancelar();
	}
}
