/*
 * Tablet order screen built from layout activity_pedido; findFragmentEntry maps only
 * PedidoDetalheActivity's class name to a PedidoTabsFragment tagged pedido_detalhe in the detail
 * container, and returns null for any other name.
 */
package br.com.jalbetro.onmobile.ui.tablet;

import android.os.Bundle;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.MultiFragmentActivity;
import br.com.jalbetro.onmobile.ui.PedidoTabsFragment;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;

public class PedidoMultiPaneActivity extends MultiFragmentActivity {


	@Override
	protected FragmentEntry findFragmentEntry(String resolvedActivityName) {

		if(PedidoDetalheActivity.class.getName().equals(resolvedActivityName)){
			return new FragmentEntry(PedidoTabsFragment.class,
					"pedido_detalhe",
					R.id.fragment_container_detail);
		}

		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedido);
	}


}
