/*
 * Tablet client screen built from layout activity_cliente. findFragmentEntry maps an activity
 * class name resolved by the superclass to the fragment class, tag and container to use, and
 * prepareTransaction is given each transaction together with its fragment so it can adjust it.
 */
package br.com.jalbetro.onmobile.ui.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.ClienteTabFragment;
import br.com.jalbetro.onmobile.ui.MultiFragmentActivity;
import br.com.jalbetro.onmobile.ui.PedidoTabsFragment;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;

public class ClienteMultiPaneActivity extends MultiFragmentActivity {

	@Override
	protected void prepareTransaction(FragmentManager fragmentManager,
			FragmentTransaction transaction, Fragment fragment) {

		// Only a fragment whose getTag() equals "conta_detalhe" gets the extra addToBackStack(null) call; all others
		// pass through unchanged.
		if (fragment.getTag().equals("conta_detalhe")) {
			// With a back-stack entry, the back key reverts this transaction before leaving the
			// activity.
			transaction.addToBackStack(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cliente);
	}

	@Override
	protected FragmentEntry findFragmentEntry(String resolvedActivityName) {

		// Matching uses full class names; both detail screens target
		// R.id.fragment_container_detail under different tags, and any other name yields null.
		if (ClienteDetalheActivity.class.getName().equals(resolvedActivityName)) {

			return new FragmentEntry(ClienteTabFragment.class,
					"cliente_detalhe",
					R.id.fragment_container_detail);
		}

		else if(PedidoDetalheActivity.class.getName().equals(resolvedActivityName)){
			return new FragmentEntry(PedidoTabsFragment.class,
					"pedido_detalhe",
					R.id.fragment_container_detail);
		}

		return null;
	}
}
