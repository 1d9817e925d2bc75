/*
 * Lets the user pick one gift for a single product of the current order and stores it in the
 * order's gift list. onCreate reads the product code, description, quantity and edit flag from the
 * fragment arguments. onViewCreated queries the gifts offered for that product into a cursor that
 * backs a single-choice list, and onResume then checks the gift already stored. The checked row
 * index is kept in selectedPosition and written back by saveItem, called from the confirm button
 * and from onPause. The cursor is closed together with the view.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoBrinde;
import android.widget.SimpleCursorAdapter;

/**
 * Lista de brindes para associar a um produto.
 */
public class GiftListFragment extends ListFragment {
	
	private Pedido pedido;
	private PedidoBrinde.BrindeCursor cursor;
	private SimpleCursorAdapter listAdapter;
	private ListView listView;
	/**
	 * Row index last checked, either by restoreSelection or by a click; saveItem moves the cursor
	 * to this index to read the chosen gift.
	 */
	private int selectedPosition;
	/**
	 * When true, onPause does not save and a back button lets the user leave without saving, so
	 * only the confirm button writes the gift.
	 */
	public boolean editingItem;
	private String productCode, productDescription;
	private float productQuantity;
	
	/**
	 * Checks the row of the gift already stored for this product in the order, or row 0 if there
	 * is none. selectedPosition follows the checked row.
	 */
	private void restoreSelection(){
		
		PedidoBrinde.BrindeCursor cursor = (PedidoBrinde.BrindeCursor) listAdapter.getCursor();
		PedidoBrinde brinde = pedido.getBonusesList().findItem(pedido.getVendedorCod(), pedido.getOrderNumber(), productCode); 
		String brindeCod =  brinde!= null ? brinde.getBrindeCod() : null;
		
		// -1 means no gift is stored for this product or its gift is not among the rows; the first
		// row is checked instead.
		int position = cursor.findPosition(productCode, brindeCod);
		
		if (position == -1)
			position = 0;
		
		cursor.moveToPosition(position);
		listView.setItemChecked(position, true);
		listView.setSelection(position);
		selectedPosition = position;
	}

	/**
	 * fechar is true from the confirm button, which ends the activity after the save attempt, and
	 * false from onPause.
	 */
	private void saveItem(boolean fechar){
		
		if(!fechar && editingItem)
			return;
		
		// An index the cursor cannot reach, as with an empty list, saves nothing.
		if(!cursor.moveToPosition(selectedPosition)){
			if (fechar)
				finishWithResult();
			return;
		}
		// Looks up by the row's seller, order and product codes, so an entry already present for
		// the product is updated instead of a second one being added.
		PedidoBrinde brinde = pedido.getBonusesList().findItem(cursor.getVendedorCod(), cursor.getPedidoNum(), cursor.getProdutoCod());
		
		if(brinde!=null){
			brinde.loadFrom(cursor);
		}else{
			
			brinde = new PedidoBrinde();	
			brinde.loadFrom(cursor);
			pedido.getBonusesList().add(brinde);
		}
		
		// A failed persist is only printed; the confirm path still closes the activity afterwards.
		try {
			pedido.persist(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (fechar) 
			finishWithResult();
		
		
	}

	@Override
	public void onPause() {
		// Saving before super.onPause keeps the choice when the user leaves without confirming,
		// unless editingItem is set.
		saveItem(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Needs listAdapter and listView from onViewCreated, which runs before the fragment
		// resumes.
		restoreSelection();
	}

	@Override
	public void onDestroyView() {
		// A new cursor is queried in onViewCreated each time the view is built, so each one is
		// closed with its view.
		if (cursor != null)
			cursor.close();
		super.onDestroyView();
	}
	
	public void finishWithResult(){
		
		Intent intent =  new Intent();
		intent.putExtra("valor", "");
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = BaseActivity.bundleToIntent(getArguments());
		pedido = Pedido.getCurrent();

		productCode = intent.getStringExtra("produtoCod");
		productDescription = intent.getStringExtra("produtoDescricao");
		productQuantity = intent.getFloatExtra("produtoQtde", 0);
		editingItem = intent.getBooleanExtra("edicaoItem", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.activity_list_brinde, null);
		// Exibe descrição do produto
		((TextView)root.findViewById(R.id.txtProduto)).setText(productDescription);
		((TextView)root.findViewById(android.R.id.empty)).setText(getString(R.string.nenhum_encontrado, getString(R.string.brinde)));
		
		Button btnConfirm = (Button) root.findViewById(R.id.btnSalvar);
		btnConfirm.setText(R.string.confirmar);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveItem(true);
			}
		});
		
		Button btnCancel = (Button) root.findViewById(R.id.btnCancelar);
		// Without edit mode the cancel button is hidden, and leaving the screen saves through
		// onPause.
		if (editingItem) {
			
			btnCancel.setText(R.string.voltar);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					finishWithResult();
				}
			});
			
		} else {
			btnCancel.setVisibility(View.GONE);
		}
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		cursor = new PedidoBrinde().queryBrindes(pedido.getVendedorCod(), pedido.getOrderNumber(), productCode, productQuantity);
		// Get descriptions
		String[] from = new String[] { "BRINDE_DESCRICAO_COMPLETA" };
		// Where view should get data?
		int[] to = new int[] { R.id.txtBrinde };
		
		listAdapter = new SimpleCursorAdapter(getActivity(), 
				R.layout.list_item_brinde, cursor, from, to);


		
		setListAdapter(listAdapter);
		listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only records the choice; nothing is stored until saveItem runs.
		l.setItemChecked(position, true);
		l.setSelection(position);
		selectedPosition = position;
	}
}
