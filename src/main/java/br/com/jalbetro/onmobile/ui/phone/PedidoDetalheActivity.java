/*
 * Phone screen holding a PedidoTabsFragment; back is handed to the fragment's cancelarPedido
 * instead of closing the activity.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.PedidoTabsFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class PedidoDetalheActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		Fragment fragment = new PedidoTabsFragment();
		// Retained so the same fragment object survives configuration changes.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onBackPressed() {
		((PedidoTabsFragment) getPaneFragment()).cancelarPedido();
	}

}
