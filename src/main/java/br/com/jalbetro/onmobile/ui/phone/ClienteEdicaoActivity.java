/*
 * Phone screen wrapping ClienteEdicaoFragment; back never leaves directly but hands control to the
 * fragment's confirmCancel.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.ClienteEdicaoFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class ClienteEdicaoActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new ClienteEdicaoFragment();
	}

	@Override
	public void onBackPressed() {
		((ClienteEdicaoFragment) getPaneFragment()).confirmCancel();
	}
}
