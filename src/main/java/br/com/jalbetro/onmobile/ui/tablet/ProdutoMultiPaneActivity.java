/*
 * Tablet product screen: onCreate puts a ProdutoListFragment in the list container, and
 * findFragmentEntry maps ProdutoDetalheActivity's class name to a ProdutoDetalheFragment in the
 * detail container, returning null for any other name.
 */
package br.com.jalbetro.onmobile.ui.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.BaseActivity;
import br.com.jalbetro.onmobile.ui.MultiFragmentActivity;
import br.com.jalbetro.onmobile.ui.ProdutoDetalheFragment;
import br.com.jalbetro.onmobile.ui.ProdutoListFragment;
import br.com.jalbetro.onmobile.ui.phone.ProdutoDetalheActivity;

public class ProdutoMultiPaneActivity extends MultiFragmentActivity {


	@Override
	protected FragmentEntry findFragmentEntry(String resolvedActivityName) {

		if (ProdutoDetalheActivity.class.getName().equals(resolvedActivityName)) {

			return new FragmentEntry(ProdutoDetalheFragment.class,
					"produto_detalhe",
					R.id.fragment_container_detail);
		}

		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_produto);
		// On recreation the fragment manager restores the list fragment itself, so adding it again
		// would leave two lists.
		if (savedInstanceState != null) {
			return;
		}

		Fragment newFragment = new ProdutoListFragment();
		// The list gets the launching intent, converted to a Bundle, as its arguments.
		newFragment.setArguments(BaseActivity.intentToBundle(getIntent()));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.add(R.id.fragment_container_list, newFragment, null);
		transaction.commit();

	}

}
