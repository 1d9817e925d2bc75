/*
 * Shows a filterable single-choice list for one of several lookup kinds (price table, customer or
 * product group or subgroup, customer status) and returns the picked code and description to the
 * caller. The GrupoPesquisa value from the intent drives four switches: which provider and display
 * column back the adapter, which typed cursor a click reads, which saved code is preselected, and
 * which field pair the optional clear button resets. Each kind owns one code/description pair.
 * Only the pair for the current kind changes, and returnResult sends all pairs back, so codes for
 * other kinds come back as the caller passed them.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.Cliente;
import br.com.jalbetro.onmobile.provider.CustomerStatusDao;
import br.com.jalbetro.onmobile.provider.CustomerStatusDao.StatusCursor;
import br.com.jalbetro.onmobile.provider.GrupoClienteProvider;
import br.com.jalbetro.onmobile.provider.GrupoClienteProvider.GrupoClienteCursor;
import br.com.jalbetro.onmobile.provider.GrupoProdutoProvider;
import br.com.jalbetro.onmobile.provider.GrupoProdutoProvider.GrupoProdutoCursor;
import br.com.jalbetro.onmobile.provider.SubgrupoClienteProvider;
import br.com.jalbetro.onmobile.provider.SubgrupoClienteProvider.SubgrupoClienteCursor;
import br.com.jalbetro.onmobile.provider.SubgrupoProdutoProvider;
import br.com.jalbetro.onmobile.provider.SubgrupoProdutoProvider.SubgrupoProdutoCursor;
import br.com.jalbetro.onmobile.provider.TabPrecoProvider;
import br.com.jalbetro.onmobile.provider.TabPrecoProvider.TabPrecoCursor;

public class GrupoListActivity extends ListActivity {

	private TextView titleView;
	private ListView listView;
	private SimpleCursorAdapter adapter;
	private EditText searchEdit;
	
	private TabPrecoProvider tabelaPrecoProvider;
	private GrupoClienteProvider grupoClienteProvider;
	private GrupoProdutoProvider grupoProdutoProvider;
	private SubgrupoClienteProvider subgrupoClienteProvider;
	private SubgrupoProdutoProvider subgrupoProdutoProvider;
	private CustomerStatusDao clienteStatusProvider;
	
	/**
	 * Codes come from the intent, but descriptions start null and are only filled by a click or by
	 * the clear button for the active kind.
	 */
	private String titulo, tabPrecoCod, tabPrecoDescricao, grupoCod, grupoDescricao, 
		subgrupoCod, subgrupoDescricao, statusCod, statusDescricao;
	/**
	 * Selects the provider, display column, cursor type and field pair used throughout this
	 * activity. It is also echoed in the result so the caller can tell which lookup answered.
	 */
	private GrupoPesquisa pesquisa;
	private boolean showClearButton;
	private String clearButtonLabel, clearButtonResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_list_grupo);

		// Pegando parâmetros
		Intent i = getIntent();
		titulo = i.getStringExtra("titulo");
		tabPrecoCod = i.getStringExtra("tabPrecoCod");
		grupoCod = i.getStringExtra("grupoCod");
		subgrupoCod = i.getStringExtra("subgrupoCod");
		statusCod = i.getStringExtra("statusCod");
		pesquisa = (GrupoPesquisa) i.getSerializableExtra("pesquisa");
		// The clear button is shown unless the caller explicitly passes false.
		showClearButton = i.getBooleanExtra("botaoLimpar", true);
		clearButtonLabel = i.getStringExtra("botaoLimparDescricao");
		clearButtonResult = i.getStringExtra("botaoLimparRetorno");
		
		// Valores padrões da opção Limpar
		if (showClearButton && TextUtils.isEmpty(clearButtonLabel)) {
			clearButtonLabel = getString(R.string.todos);
			clearButtonResult = getString(R.string.todos);
		}

		// Inicializando widgets
		titleView = (TextView) findViewById(R.id.txtTitulo);		
		titleView.setText(titulo);
		TextView msgEmpty = (TextView) findViewById(android.R.id.empty);
		msgEmpty.setText(getString(R.string.nenhum_encontrado, titulo));

		if (showClearButton) {
			Button btnSalvar = (Button) findViewById(R.id.btnSalvar);
			btnSalvar.setText(clearButtonLabel);
			btnSalvar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Clearing sets the active kind's code to an empty string and its description
					// to clearButtonResult. The group kinds share grupoCod and the subgroup kinds
					// share subgrupoCod.
					switch (pesquisa) {
					case TabelaPreco:
						tabPrecoCod = "";
						tabPrecoDescricao = clearButtonResult;
						break;
					case GrupoCliente:
					case GrupoProduto:
						grupoCod = "";
						grupoDescricao = clearButtonResult;
						break;
					case SubgrupoCliente:
					case SubgrupoProduto:
						subgrupoCod = "";
						subgrupoDescricao = clearButtonResult;
						break;
					case Status:
						statusCod = "";
						statusDescricao = clearButtonResult;
						break;
					default:
						break;
					}
	
					returnResult();
				}
			});
		}
		else {
			// Without a clear button the whole save/cancel bar is hidden, leaving a list click as
			// the way to return a result.
			LinearLayout llSaveCancelBar = (LinearLayout) findViewById(R.id.saveCancelBar);
			llSaveCancelBar.setVisibility(View.GONE);
		}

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
				// The filter query runs right here. changeCursor closes the old cursor, and the
				// saved row's position is found again in the new one.
				adapter.changeCursor(adapter.runQueryOnBackgroundThread(s.toString()));
				// "Re-selecting"
				selectSavedItem();
			}
		});
		
		// Only the provider for the active kind is created. The filter callbacks read that same
		// field, so the full query and the filtered queries go through one provider instance.
		switch (pesquisa) {
		case TabelaPreco:
			tabelaPrecoProvider = new TabPrecoProvider();
			
			adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, 
					tabelaPrecoProvider.queryAll(), 
		                new String[] {"TABPRECO_DESCRICAO"}, new int[] {android.R.id.text1});
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					return tabelaPrecoProvider.queryByDescricao(constraint.toString());
				}
			});
			break;
		case GrupoCliente:
			grupoClienteProvider = new GrupoClienteProvider();

			adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, 
					grupoClienteProvider.findAll(), 
					new String[] {"GRUPOCLIENTE_DESCRICAO"}, 
					new int[] {android.R.id.text1});
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					return grupoClienteProvider.search(constraint.toString());
				}
			});
			break;			
		case GrupoProduto:
			grupoProdutoProvider = new GrupoProdutoProvider();

			adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, 
					grupoProdutoProvider.findAll(), 
					new String[] {"GRUPOPRODUTO_DESCRICAO"}, 
					new int[] {android.R.id.text1});
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					return grupoProdutoProvider.search(constraint.toString());
				}
			});
			break;
		case SubgrupoCliente:
			subgrupoClienteProvider = new SubgrupoClienteProvider();
			
			// Subgroups are limited to the grupoCod received from the intent, and the filter query
			// keeps that same group.
			adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, 
					subgrupoClienteProvider.queryByGrupo(grupoCod), 
				        new String[] {"SUBGRUPOCLIENTE_DESCRICAO"}, new int[] {android.R.id.text1});
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					return subgrupoClienteProvider.searchSubgrupos(grupoCod, constraint.toString());
				}
			});
			break;
		case SubgrupoProduto:
			subgrupoProdutoProvider = new SubgrupoProdutoProvider();
			
			adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, 
					subgrupoProdutoProvider.queryByGrupo(grupoCod), 
				        new String[] {"SUBGRUPOPRODUTO_DESCRICAO"}, new int[] {android.R.id.text1});
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					return subgrupoProdutoProvider.searchSubgrupos(grupoCod, constraint.toString());
				}
			});
			break;
		case Status:
			clienteStatusProvider = new CustomerStatusDao();
			
			adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, 
					clienteStatusProvider.queryAll(), 
						new String[] {"CLIENTE_STATUS_DESCRICAO"}, new int[] {android.R.id.text1});
			// Status rows are colored by the status behind each row: the row's _id is mapped
			// through Cliente.Status.fromValue, Prospect shows blue, Bloqueado red and every other
			// status black.
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					if (view.getId() == android.R.id.text1) {
						final TextView tv = (TextView) view;
						// Descrição
						String description = cursor.getString(columnIndex);						
						// Status enum
						String value = cursor.getString(cursor.getColumnIndex("_id"));
						Cliente.Status status = Cliente.Status.fromValue(value);
						
						// Colorindo de acordo com o status
						int color = Color.BLACK;
						int redColor = getResources().getColor(R.color.red);
						int blueColor = getResources().getColor(R.color.royalblue);
						switch (status) {
						case Prospect:
							color = blueColor;
							break;
						case Bloqueado:
							color = redColor;
							break;
						default:
							break;
						}
						tv.setTextColor(color);
						tv.setText(description);
						
						return true;
					}
						
					// Returning false for any other view leaves its binding to the adapter's
					// default behaviour.
					return false;
				}
			});
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					return clienteStatusProvider.queryFiltered(constraint.toString());
				}
			});
			break;
		default:
			break;
		}
		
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
		switch (pesquisa) {
		case TabelaPreco:
			TabPrecoCursor tpc = (TabPrecoCursor) cursor;
			// Price table and subgroup cursors expose their key through getCod, while group and
			// status cursors use getId.
			tabPrecoCod = tpc.getCod();
			tabPrecoDescricao = tpc.getDescricao();
			break;
		case GrupoCliente:
			GrupoClienteCursor gcc = (GrupoClienteCursor) cursor;
			grupoCod = gcc.getId();
			grupoDescricao = gcc.getDescricao();
			break;			
		case GrupoProduto:
			GrupoProdutoCursor gpc = (GrupoProdutoCursor) cursor;
			grupoCod = gpc.getId();
			grupoDescricao = gpc.getDescricao();
			break;			
		case SubgrupoCliente:
			SubgrupoClienteCursor scc = (SubgrupoClienteCursor) cursor;
			subgrupoCod = scc.getCod();
			subgrupoDescricao = scc.getDescricao();
			break;
		case SubgrupoProduto:
			SubgrupoProdutoCursor spc = (SubgrupoProdutoCursor) cursor;
			subgrupoCod = spc.getCod();
			subgrupoDescricao = spc.getDescricao();
			break;
		case Status:
			StatusCursor sc = (StatusCursor) cursor;
			statusCod = sc.getId();
			statusDescricao = sc.getDescription();
			break;
		default:
			break;
		}
		
		returnResult();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		selectSavedItem();
	}
	
	@Override
	protected void onDestroy() {
		// The adapter is only assigned in the switch branches, so this check covers a kind that
		// none of them matched.
		if (adapter != null) {
			adapter.changeCursor(null);
		}
		super.onDestroy();
	}
	
	private void returnResult() {
		Intent i = new Intent();
		// All four pairs are sent on every return, whatever the kind, so the caller can read back
		// its unchanged values alongside the updated pair.
		i.putExtra("tabPrecoCod", tabPrecoCod);
		i.putExtra("tabPrecoDescricao", tabPrecoDescricao);
		i.putExtra("grupoCod", grupoCod);
		i.putExtra("grupoDescricao", grupoDescricao);
		i.putExtra("subgrupoCod", subgrupoCod);
		i.putExtra("subgrupoDescricao", subgrupoDescricao);
		i.putExtra("statusCod", statusCod);
		i.putExtra("statusDescricao", statusDescricao);
		i.putExtra("pesquisa", pesquisa);
		setResult(Activity.RESULT_OK, i);
		
		finish();
	}
	
	private void selectSavedItem() {
		Cursor cursor = adapter.getCursor();

		// Colocando a seleção na linha salva
		int idxToSelect = -1;
		switch (pesquisa) {
		case TabelaPreco:
			TabPrecoCursor tpc = (TabPrecoCursor) cursor;			
			idxToSelect = tpc.findPositionByCod(tabPrecoCod);
			break;
		case GrupoCliente:
			GrupoClienteCursor gcc = (GrupoClienteCursor) cursor;			
			idxToSelect = gcc.findPosition(grupoCod);

			break;		
		case GrupoProduto:
			GrupoProdutoCursor gpc = (GrupoProdutoCursor) cursor;			
			idxToSelect = gpc.findPosition(grupoCod);

			break;		
		case SubgrupoCliente:
			SubgrupoClienteCursor scc = (SubgrupoClienteCursor) cursor;			
			idxToSelect = scc.findPositionByCod(subgrupoCod);

			break;
		case SubgrupoProduto:
			SubgrupoProdutoCursor spc = (SubgrupoProdutoCursor) cursor;			
			idxToSelect = spc.findPositionByCod(subgrupoCod);

			break;
		case Status:
			StatusCursor sc = (StatusCursor) cursor;
			idxToSelect = sc.findPosition(statusCod);
			
			break;
		}

		// An empty cursor or an unmatched code leaves the list unchecked. Otherwise the cursor and
		// the checked row are moved to the saved item.
		if (cursor.getCount() > 0 && idxToSelect != -1) {
			cursor.moveToPosition(idxToSelect);
			listView.setItemChecked(idxToSelect, true);
			listView.setSelection(idxToSelect);
		}
	}

}
