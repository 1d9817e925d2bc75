/*
 * Phone screen whose single pane is a ClienteListFragment.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.ClienteListFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class ClienteActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new ClienteListFragment();
	}

	/**
	 * Search scrolls the pane's list to its first row before the default search request runs, and
	 * returns that request's result.
	 */
	@Override
	public boolean onSearchRequested() {
		((ClienteListFragment) getPaneFragment()).scrollToTop();
		return super.onSearchRequested();
	}
}
