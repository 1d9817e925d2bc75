/*
 * Single-pane phone screen whose entire content is a ContasFragment; it adds no behaviour of its
 * own.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.ContasFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class ContasReceberActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new ContasFragment();
	}

}
