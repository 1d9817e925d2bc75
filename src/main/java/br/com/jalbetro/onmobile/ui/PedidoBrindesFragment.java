/*
 * Lists the bonus items of the current order and shows an empty-list text when there are none. The
 * adapter is built once in onCreate over the order's bonus list and is attached on each resume.
 * Tapping a bonus on an unsent order finds the order item with the same product and opens
 * BrindeActivity for it. The product code, description and quantity are passed as extras, and the
 * launch goes through the host BaseActivity.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.BrindeAdapter;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoBrinde;
import br.com.jalbetro.onmobile.provider.PedidoBrindeList;
import br.com.jalbetro.onmobile.provider.PedidoItem;
import br.com.jalbetro.onmobile.ui.phone.BrindeActivity;
import br.com.jalbetro.onmobile.util.onLibrary;

public class PedidoBrindesFragment extends ListFragment {

	private AppPreferences preferencias;
	private Pedido pedido;
	private PedidoBrindeList brindes;
	private BrindeAdapter brindesAdapter;

	@Override
	public void onResume() {
		super.onResume();
		// The same adapter instance is attached again on every resume.
		setListAdapter(brindesAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_list_empty, null);

		TextView txtEmpty = (TextView) view.findViewById(android.R.id.empty);
		txtEmpty.setText(R.string.pedido_sem_brindes);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferencias = AppPreferences.getInstance();
		pedido = Pedido.getCurrent();
		// Taken once when the fragment is created; the adapter and onListItemClick both read this
		// instance.
		brindes = pedido.getBonusesList();
		brindesAdapter = new BrindeAdapter(getActivity(), brindes);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Taps on orders that are no longer NaoEnviado are ignored.
		if (pedido.getStatus() != Pedido.PedidoStatus.NaoEnviado) {
			return;
		}

		PedidoBrinde brinde = brindes.get(position);

		// busca o item do pedido pelo produto do brinde
		PedidoItem pedidoItem = pedido.getItems().findItem(pedido.getVendedorCod(), pedido.getOrderNumber(), brinde.getProdutoCod());

		// abre a tela de escolher o brinde
		Intent intent = new Intent(getActivity(), BrindeActivity.class);
		intent.putExtra("go_home", false);
		intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.selecione_brinde));

		// pedidoItem is used without a check, so the bonus's product must match an item of this
		// order for the order's seller and number.
		intent.putExtra("produtoCod", pedidoItem.getProdutoCod());
		intent.putExtra("produtoDescricao", pedidoItem.getProdutoDescricao());
		// The item quantity is held as localized text and is parsed back to a float using the
		// configured number of quantity decimals.
		intent.putExtra("produtoQtde",
		                onLibrary.parseLocalizedFloat(pedidoItem.getQtdeText(), preferencias.produtoQtdeDec));
		// The launch goes through BaseActivity.startIntent, so the host activity must be a
		// BaseActivity or the cast fails.
		intent.putExtra("edicaoItem", true);
		((BaseActivity) getActivity()).startIntent(intent);
	}
}
