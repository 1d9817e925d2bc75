/*
 * Single-pane phone screen that only hosts a new ProdutoDetalheFragment; it overrides no other
 * behaviour.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.ProdutoDetalheFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class ProdutoDetalheActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new ProdutoDetalheFragment();
	}

}
