/*
 * Edits one exchange item of the current order, either loading an existing item by its number from
 * the order's exchange list or building a new one from the product's data and price. onCreateView
 * fills the fields and binds two cursor-backed spinners, one for packaging unit and one for
 * reason, which write each selection straight into itemPedido; a text watcher does the same for
 * the observation. The quantity is typed in InputNumberActivity and applied in onActivityResult.
 * Confirm validates the item in a fixed order, appends a new item to the list, returns RESULT_OK
 * and closes. Cancel closes without appending.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.MotivoTrocaProvider;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoTrocaItem;
import br.com.jalbetro.onmobile.provider.PedidoTrocaList;
import br.com.jalbetro.onmobile.provider.Produto;
import br.com.jalbetro.onmobile.provider.ProdutoUnidadeProvider;
import br.com.jalbetro.onmobile.util.onLibrary;

public class TrocaFragment
extends Fragment
{
	private String vendedorCod;
	private String pedidoNum;
	private String produtoCod;
	private int itemNumero;
	private PedidoTrocaItem itemPedido;
	/**
	 * Set true by the constructor and cleared in onCreate when no item number is given. It decides
	 * both how the item is obtained and whether confirm appends it to the list.
	 */
	private boolean trocaExistente;
	private PedidoTrocaList trocas;
	private Pedido pedido;

	private TextView quantidadeView;

	public TrocaFragment()
	{
		trocaExistente = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The seller code, order number and exchange list are read once from the current order and
		// used for lookup, duplicate checks and saving.
		pedido = Pedido.getCurrent();
		vendedorCod = pedido.getVendedorCod();
		pedidoNum = pedido.getOrderNumber();
		trocas = pedido.getExchanges();
		// A missing "numItem" gives -1, which selects the new-item path.
		itemNumero = BaseActivity.bundleToIntent(getArguments()).getIntExtra("numItem", -1);
		produtoCod = BaseActivity.bundleToIntent(getArguments()).getStringExtra("produtoCod");
		// trocaExistente ends up true when an item number was passed; that loads the existing item.
		// Without one (-1), a new item is built from the product's data.
		if (itemNumero == -1)
			trocaExistente = false;
		if (trocaExistente) // Editar troca existente
			itemPedido = trocas.findItem(vendedorCod, pedidoNum, itemNumero);
		else // Nova troca
		{
			itemPedido = new PedidoTrocaItem();
			itemPedido.setVendedorCod(vendedorCod);
			itemPedido.setPedidoNum(pedidoNum);
			itemPedido.setProdutoCod(produtoCod);
			// The product is loaded with the order's price table, condition factor, freight
			// formula and state; its limited value becomes the unit price, formatted as text.
			Produto.ProdutoCursor c = new Produto().loadProduto(pedido.getPriceTableCode(),
					produtoCod, pedido.getConditionFactor(), pedido.getFreightFormula(), pedido.getState());
			itemPedido.setProdutoDescricao(c.getDescricao());
			itemPedido.setProdutoUnidade(c.getUnidade());
			itemPedido.setValorUnitario(onLibrary.formatFloat(c.getVrLimitado()));
			// Closed once description, unit and price have been copied into the item.
			c.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_troca, null);

		TextView codigoView = (TextView) view.findViewById(R.id.txtCodigo);
		TextView produtoView = (TextView) view.findViewById(R.id.txtProduto);
		TextView unidadeView = (TextView) view.findViewById(R.id.txtUnidade);
		TextView valorView = (TextView) view.findViewById(R.id.txtValor);
		Spinner unidadeSpinner = (Spinner) view.findViewById(R.id.spnUnidade);
		LinearLayout quantidadeLayout = (LinearLayout) view.findViewById(R.id.viewQuantidade);
		quantidadeView = (TextView) view.findViewById(R.id.txtQuantidade);
		Spinner motivoSpinner = (Spinner) view.findViewById(R.id.spnMotivo);
		EditText observacaoEdit = (EditText) view.findViewById(R.id.edtObservacao);
		Button salvarButton = (Button) view.findViewById(R.id.btnSalvar);
		Button cancelarButton = (Button) view.findViewById(R.id.btnCancelar);

		codigoView.setText(itemPedido.getProdutoCod());
		produtoView.setText(itemPedido.getProdutoDescricao());
		unidadeView.setText(itemPedido.getProdutoUnidade());
		valorView.setText(itemPedido.getValorUnitario());
		// All fields show the item's stored strings, so an edited item shows its saved values.
		quantidadeView.setText(itemPedido.getQuantidade());
		observacaoEdit.setText(itemPedido.getObservacao());

		// Coloca as unidades na combo de embalagem
		final ProdutoUnidadeProvider.ProdutoUnidadeCursor unidadeCursor = new ProdutoUnidadeProvider()
		.queryByProdutoCod(produtoCod);
		getActivity().startManagingCursor(unidadeCursor); // O ciclo de vida do cursor fica
											// a cargo da activity

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				getActivity(),
				android.R.layout.simple_spinner_item,
				unidadeCursor,
				new String[]{"UNIDADE"},
				new int[]{android.R.id.text1});
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		unidadeSpinner.setPromptId(R.string.embalagem);
		unidadeSpinner.setAdapter(adapter);
		// Preselects the row that matches the item's product and unit, so an edited item shows its
		// saved packaging.
		unidadeSpinner.setSelection(unidadeCursor.findPositionByCodAndUnidade(itemPedido.getProdutoCod(), itemPedido.getUnidade()));
		unidadeSpinner.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent,
						View view, int position, long id) {
					// Leaves the cursor on the chosen row; the confirm handler reads the unit from
					// this same cursor for the duplicate check.
					unidadeCursor.moveToPosition(position);
					itemPedido.setUnidade(unidadeCursor.getUnidade());
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		// Coloca os Motivos na combo de motivo
		final MotivoTrocaProvider.MotivoTrocaCursor motivoCursor = new MotivoTrocaProvider().findAll();
		getActivity().startManagingCursor(motivoCursor); // O ciclo de vida do cursor fica
											// a cargo da activity

		SimpleCursorAdapter adapterMotivo = new SimpleCursorAdapter(
				getActivity(),
				android.R.layout.simple_spinner_item,
				motivoCursor,
				new String[]{"MOTIVOTROCA_DESCRICAO"},
				new int[]{android.R.id.text1});
		adapterMotivo.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		motivoSpinner.setPromptId(R.string.motivo);
		motivoSpinner.setAdapter(adapterMotivo);
		// Preselects the item's saved reason code in the same way.
		motivoSpinner.setSelection(motivoCursor.findPosition(itemPedido.getMotivoCod()));
		motivoSpinner.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent,
						View view, int position, long id) {
					motivoCursor.moveToPosition(position);
					// Both the reason code and its description are stored, and confirm requires
					// the code to be non-empty.
					itemPedido.setMotivoCod(motivoCursor.getId());
					itemPedido.setMotivoDescricao(motivoCursor.getDescricao());
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		// Tapping the quantity row opens numeric input with up to 5 integer and 2 decimal places
		// under request code 0, showing the current text as the present value.
		quantidadeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				abrirInputNumero(getString(R.string.quantidade), null,
						quantidadeView.getText().toString(), 5, 2, 0);
			}
		});

		// Observation input is limited by a Latin-1 filter, and the watcher keeps itemPedido's
		// observation in step with each edit.
		onLibrary.addFilter(observacaoEdit, onLibrary.createLatin1Filter());
		observacaoEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				itemPedido.setObservacao(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		salvarButton.setText(R.string.confirmar);
		salvarButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The duplicate check uses product plus the unit at the cursor's current
					// position. It blocks only items built here from the product (trocaExistente
					// false); an item loaded for editing may keep its own product and unit.
					PedidoTrocaItem item = trocas.findItemByProduto(
							vendedorCod, pedidoNum, produtoCod, unidadeCursor.getUnidade());
					// Checks run in order (duplicate, unit, reason, quantity), and the first
					// failure shows its toast and keeps the screen open; a quantity that parses to
					// 0 blocks saving.
					if ((item != null) && !trocaExistente)
						Toast.makeText(getActivity().getBaseContext(), getString(R.string.troca_incluida_pedido), Toast.LENGTH_SHORT).show();
					else if (TextUtils.isEmpty(itemPedido.getUnidade()))
						Toast.makeText(getActivity().getBaseContext(), getString(R.string.selecione_embalagem), Toast.LENGTH_SHORT).show();
					else if (TextUtils.isEmpty(itemPedido.getMotivoCod()))
						Toast.makeText(getActivity().getBaseContext(), getString(R.string.selecione_motivo), Toast.LENGTH_SHORT).show();
					else if (onLibrary.parseFloat(itemPedido.getQuantidade()) == 0f)
						Toast.makeText(getActivity().getBaseContext(), getString(R.string.preencha_quantidade), Toast.LENGTH_SHORT).show();
					else
					{
						// Copies the final text once more before saving, alongside what the
						// watcher already stored.
						itemPedido.setObservacao(observacaoEdit.getText().toString());
						// Only a new item is appended; an item loaded for editing is not added
						// again.
						if (!trocaExistente)
							trocas.add(itemPedido);
						// The activity's own intent is returned as the result data before closing.
						getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
						((BaseActivity)getActivity()).close();
					}
				}
			}
		);

		cancelarButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((BaseActivity)getActivity()).close();
				}
			}
		);

		return view;
	}

	/**
	 * The current value appears only inside the description text; the "valor" extra is sent empty,
	 * so the input starts blank.
	 */
	private void abrirInputNumero(String nomeCampo, String titulo, String valor,
			int casasInteiro, int casasDecimais, int requestCode) {
		Intent i = new Intent(getActivity(), InputNumberActivity.class);
		i.putExtra("campoNome", nomeCampo);
		i.putExtra("campoDescricao", getString(R.string.valor_atual, valor));
		i.putExtra("valor", "");
		i.putExtra("inteiro", casasInteiro);
		i.putExtra("decimal", casasDecimais);
		startActivityForResult(i, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This fragment launches only one request, so every OK result is treated as a quantity.
		if (resultCode == Activity.RESULT_OK)
		{
			String quantidade;
			String val = data.getStringExtra("valor");
			// An empty reply keeps the current quantity. Either way the value is parsed and
			// reformatted, so the view and the item hold the same normalized string.
			if (TextUtils.isEmpty(val))
				quantidade = itemPedido.getQuantidade();
			else
				quantidade = val;
			val = onLibrary.formatFloat(onLibrary.parseFloat(quantidade));
			quantidadeView.setText(val);
			itemPedido.setQuantidade(val);
		}
	}

}
