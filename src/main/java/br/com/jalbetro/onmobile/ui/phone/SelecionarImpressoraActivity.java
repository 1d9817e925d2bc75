/*
 * Single-pane phone screen that only hosts a SelecionarImpressoraFragment; all other behaviour
 * comes from SinglePaneActivity.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.SelecionarImpressoraFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class SelecionarImpressoraActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new SelecionarImpressoraFragment();
	}

}
