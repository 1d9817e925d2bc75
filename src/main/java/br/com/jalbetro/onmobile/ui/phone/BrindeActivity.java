/*
 * Hosts a GiftListFragment as its only pane and keeps a reference to it for the back key.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.GiftListFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class BrindeActivity extends SinglePaneActivity {

	private GiftListFragment fragment;

	@Override
	protected Fragment onCreatePane() {
		this.fragment = new GiftListFragment();
		return this.fragment;
	}

	@Override
	public void onBackPressed() {
		// Back only ends an active item edit through finishWithResult; otherwise the screen stays
		// open and a long toast is shown.
		if (this.fragment.editingItem) {
			this.fragment.finishWithResult();
			return;
		}
		Toast.makeText(this, R.string.selecione_brinde, Toast.LENGTH_LONG)
				.show();
	}
}
