/*
 * Lists the exchange items of the current order and lets items be added while the order is not
 * sent. onCreate takes the order from Pedido.getCurrent() and wraps its exchange list in the
 * adapter. onCreateView reads that order's status to decide whether the add bar is shown.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.TrocaAdapter;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.Parametros.Frete;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.Pedido.PedidoStatus;
import br.com.jalbetro.onmobile.provider.PedidoTrocaList;
import br.com.jalbetro.onmobile.ui.phone.ProdutoActivity;

public class PedidoTrocasFragment extends ListFragment {

	private PedidoTrocaList itens;
	private TrocaAdapter trocasAdapter;
	private Pedido pedido;
	
	/**
	 * Opens product selection only when the order has an operation code and a freight type other
	 * than Nenhum, checked in that order. It shows a toast for the first one that is missing.
	 */
	private void abrirSelecaoProdutos() {

		if (TextUtils.isEmpty(pedido.getOperationCode())) {
			Toast.makeText(getActivity(), getString(R.string.escolha_operacao), Toast.LENGTH_SHORT).show();
		} else
		
		if (pedido.getFreightType() == Frete.Nenhum) {
			Toast.makeText(getActivity(), getString(R.string.escolha_frete), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(getActivity(), ProdutoActivity.class);
			intent.putExtra("go_home", false);
			intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.produtos));
			// Marks the product screen as picking for an exchange; the go_home flag set to false
			// and the title go with it.
			intent.putExtra("produtoTroca", true);
			((BaseActivity)getActivity()).startIntent(intent);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-attaches the adapter built in onCreate(), which wraps the current order's exchange list.
		setListAdapter(trocasAdapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pedido = Pedido.getCurrent();
		itens = pedido.getExchanges();
		trocasAdapter = new TrocaAdapter(getActivity(), this, itens);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_menubar, null);

		// Itens de troca só podem ser adicionados em pedidos ainda não enviados
		if (pedido.getStatus() == PedidoStatus.NaoEnviado) {
			
			ImageButton button = (ImageButton) root.findViewById(R.id.add_button);
			
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					abrirSelecaoProdutos();
				}
			});
		} else {
			// For any status other than NaoEnviado the whole menu bar is hidden, so the add button
			// can't be reached.
			root.findViewById(R.id.menubar).setVisibility(View.GONE);
		}
		
		TextView textEmpty = (TextView) root.findViewById(android.R.id.empty);
		textEmpty.setText(R.string.pedido_sem_trocas);
		
		return root;
	}
}
