/*
 * Phone screen whose single pane is a RelatorioComprasFragment.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.RelatorioComprasFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class RelatorioComprasActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new RelatorioComprasFragment();
	}

	/**
	 * Search scrolls the report list to its first row, then lets the default search request run
	 * and returns its result.
	 */
	@Override
	public boolean onSearchRequested() {
		((RelatorioComprasFragment) getPaneFragment()).scrollToTop();
		return super.onSearchRequested();
	}
}
