/*
 * Phone screen whose single pane is a ProdutoListFragment.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.ProdutoListFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class ProdutoActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new ProdutoListFragment();
	}

	/**
	 * Search scrolls the list to its first row, then lets the default search request run and
	 * returns its result.
	 */
	@Override
	public boolean onSearchRequested() {
		((ProdutoListFragment) getPaneFragment()).scrollToTop();
		return super.onSearchRequested();
	}
}
