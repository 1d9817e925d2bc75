/*
 * Lets the user pick one address for a customer from a filterable single-choice list and hands the
 * chosen code and description back to the calling activity as its result. onCreate reads the
 * customer, current address and lookup type from the launching intent, then binds the provider's
 * address cursor to the list. Typing in the search box swaps in a filtered cursor. onResume and
 * each refilter re-check the row whose code matches enderecoCod, so enderecoCod is state shared by
 * the click, clear and preselection paths.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.Endereco;
import br.com.jalbetro.onmobile.provider.Endereco.EnderecoCursor;
import br.com.jalbetro.onmobile.provider.Endereco.EnderecoTipo;

public class EnderecoListActivity extends ListActivity {
	
	private TextView titleView;
	private ListView listView;
	private SimpleCursorAdapter adapter;
	private Endereco enderecoProvider;
	private EditText searchEdit;
	
	/**
	 * enderecoCod starts as the caller's current address, and is later overwritten by a row click
	 * or cleared to an empty string; enderecoDescricao is only set by those two paths.
	 */
	private String titulo, clienteCod, enderecoCod, enderecoDescricao;
	private EnderecoTipo pesquisa;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_list_grupo);

		// Pegando parâmetros
		Intent i = getIntent();
		titulo = i.getStringExtra("titulo");
		clienteCod = i.getStringExtra("clienteCod");
		enderecoCod = i.getStringExtra("enderecoCod");
		// The same EnderecoTipo value feeds both the full list query and the filter query, and it
		// is echoed back in the result.
		pesquisa = (EnderecoTipo) i.getSerializableExtra("pesquisa");

		// Inicializando widgets
		titleView = (TextView) findViewById(R.id.txtTitulo);		
		titleView.setText(titulo);
		TextView msgEmpty = (TextView) findViewById(android.R.id.empty);
		msgEmpty.setText(getString(R.string.nenhum_encontrado, titulo));

		Button btnSalvar = (Button) findViewById(R.id.btnSalvar);
		// The save button is reused as a clear action: the result gets an empty code and the
		// "choose address" prompt as description, which signals to the caller that no address is
		// chosen.
		btnSalvar.setText(R.string.limpar);
		btnSalvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				enderecoCod = "";
				enderecoDescricao = getString(R.string.escolha_endereco);

				returnResult();
			}
		});

		// Cancelar
		Button btnCancelar = (Button) findViewById(R.id.btnCancelar);
		btnCancelar.setVisibility(View.GONE);

		searchEdit = (EditText) findViewById(R.id.edtLocalizar);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The filter query runs right here and its cursor replaces the adapter's.
				// changeCursor closes the previous cursor, so row positions change and the saved
				// row has to be found again.
				adapter.changeCursor(adapter.runQueryOnBackgroundThread(s.toString()));
				// "Re-selecting"
				selectSavedItem();
			}
		});
		
		enderecoProvider = new Endereco();
		
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, 
				enderecoProvider.listEnderecos(clienteCod, pesquisa), 
			        new String[] {"ENDERECO_DESCRICAO"}, new int[] {android.R.id.text1});
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return enderecoProvider.searchEnderecos(clienteCod, pesquisa, constraint.toString());
			}
		});
		setListAdapter(adapter);
		listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Resize window
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Select item
		l.setItemChecked(position, true);
		l.setSelection(position);
		
		// Recupera cursor
		Cursor cursor = adapter.getCursor();
		// Move o cursor para o item clicado
		cursor.moveToPosition(position);
		EnderecoCursor ec = (EnderecoCursor) cursor;
		enderecoCod = ec.getId();
		enderecoDescricao = ec.getDescricao();
		
		returnResult();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		selectSavedItem();
	}
	
	@Override
	protected void onDestroy() {
		// Detaching with null makes the adapter close the cursor it still holds.
		adapter.changeCursor(null);
		super.onDestroy();
	}
	
	private void returnResult() {
		Intent i = new Intent();
		i.putExtra("enderecoCod", enderecoCod);
		i.putExtra("enderecoDescricao", enderecoDescricao);
		i.putExtra("pesquisa", pesquisa);
		setResult(Activity.RESULT_OK, i);
		
		finish();
	}
	
	private void selectSavedItem() {
		Cursor cursor = adapter.getCursor();

		EnderecoCursor ec = (EnderecoCursor) cursor;
		// indexOfId gives -1 when the current rows hold no matching code. For example, a filter
		// text that excludes the saved address leaves nothing checked.
		int idxToSelect = ec.indexOfId(enderecoCod);

		// An empty cursor or a missing code skips the selection, so moveToPosition is only called
		// with a real row index.
		if (cursor.getCount() > 0 && idxToSelect != -1) {
			cursor.moveToPosition(idxToSelect);
			listView.setItemChecked(idxToSelect, true);
			listView.setSelection(idxToSelect);
		}
	}
	
}
