/*
 * Phone screen holding a retained ClienteTabFragment; back closes the activity directly.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.ClienteTabFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class ClienteDetalheActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		Fragment fragment = new ClienteTabFragment();
		// Retaining keeps the same fragment object across configuration changes such as rotation
		// instead of rebuilding it.
		fragment.setRetainInstance(true);
		return fragment;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

}
