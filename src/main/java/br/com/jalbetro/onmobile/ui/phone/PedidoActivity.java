/*
 * Phone screen whose single pane is a PedidoListFragment.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.PedidoListFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class PedidoActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new PedidoListFragment();
	}

	/**
	 * Search scrolls the list to its first row, then lets the default search request run and
	 * returns its result.
	 */
	@Override
	public boolean onSearchRequested() {
		((PedidoListFragment) getPaneFragment()).scrollToTop();
		return super.onSearchRequested();
	}
}
