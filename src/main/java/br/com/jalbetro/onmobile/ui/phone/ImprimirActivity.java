/*
 * Single-pane phone screen that only hosts an ImprimirBoletoFragment, with default back and search
 * behaviour.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.ImprimirBoletoFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class ImprimirActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new ImprimirBoletoFragment();
	}

}
