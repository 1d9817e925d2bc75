/*
 * Shows the customer list page by page under a filter header, which holds the group, subgroup and
 * status pickers and a search field, added as the ListView's header row. Each picker opens
 * GrupoListActivity for a result. onActivityResult stores the chosen code and description, then
 * reload() rewinds paging and restarts loader 0. onCreateLoader builds a ClienteLoader from the
 * filter fields, sort order and currentPage, and EndlessScrollListener raises currentPage and
 * restarts the same loader. onActivityCreated must build the header and paginador before onResume,
 * which reapplies the keyboard type and sort order from the "ClienteListFragment" prefs file and
 * asks for a load that restores the scroll position.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ClienteCursorAdapter;
import app.adapter.ClienteLoader;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.prefs.Parametros.SubGrupo;
import br.com.jalbetro.onmobile.prefs.Parametros.TipoOrdenacao;
import br.com.jalbetro.onmobile.provider.Cliente;
import br.com.jalbetro.onmobile.provider.GrupoClienteProvider;
import br.com.jalbetro.onmobile.provider.SubgrupoClienteProvider;
import br.com.jalbetro.onmobile.ui.phone.ClienteEdicaoActivity;
import br.com.jalbetro.onmobile.ui.widget.EndlessScrollListener;
import br.com.jalbetro.onmobile.util.onLibrary;

/**
 * Lists customers in pages of 50 rows, filtered by group, subgroup, status and a search term, with
 * a filter header placed above the rows. All filter state lives in these fields and is written to
 * the saved-state bundle in onSaveInstanceState.
 */
public class ClienteListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cliente.ClienteCursor>
{
	/**
	 * Set back to true on resume and whenever the first visible row is not 0, and cleared once the
	 * keyboard is shown. The keyboard therefore pops up once each time the search field scrolls
	 * back into view.
	 */
	private boolean keyboardHidden = true;
	/**
	 * Page index handed to ClienteLoader. reload() sets it to -1, and onLoadMore replaces it with
	 * the page number reported by EndlessScrollListener.
	 */
	private int currentPage = -1;
	/**
	 * This holds the first visible row and its top offset in pixels, captured in onSaveInstanceState. They are
	 * applied once after the next load, and only while restorePosition is set.
	 */
	private int currentRow = 0;
	private int currentPosition = 0;
	/**
	 * Only onResume sets this, so loads caused by scrolling or by filter changes never jump the
	 * list back to the saved row.
	 */
	private boolean restorePosition = false;

	private boolean novoPedido;
	private String grupoCod = "";
	private String grupoDescricao;
	private String subgrupoCod = "";
	private String subgrupoDescricao;
	private String statusCod = "";
	private String statusDescricao;
	private String pesquisar = "";

	private Cliente cliente;
	private TextView grupoTextView;
	private TextView subgrupoTextView;
	private TextView statusTextView;
	private TextView pesquisarTextView;
	private ClienteCursorAdapter clienteAdapter;
	private EndlessScrollListener paginador;
	private AppPreferences preferencias;
	/**
	 * Overwritten in onResume from the prefs file, so this default only holds until the first
	 * resume.
	 */
	private Parametros.TipoOrdenacao ordenacao = Parametros.TipoOrdenacao.Nenhum;

	/**
	 * Refreshes the three labels, rewinds paging, then restarts loader 0 so onCreateLoader reads
	 * the current filter fields and starts again from page -1.
	 */
	private void reload()
	{
		grupoTextView.setText(grupoDescricao);
		subgrupoTextView.setText(subgrupoDescricao);
		statusTextView.setText(statusDescricao);

		currentPage = -1;
		currentRow = 0;
		currentPosition = 0;
		// Keeps the scroll listener's page count in step with currentPage, so the next load-more
		// starts counting from the beginning again.
		paginador.reset();

		// Skips the restart while the fragment is not attached, for example when the text watcher
		// fires early; onResume restarts the loader in any case.
		if(this.isAdded()) this.getLoaderManager().restartLoader(0, null, this);
	}

	private void addFilterHeader()
	{
		LayoutInflater i = this.getActivity().getLayoutInflater();
		LinearLayout header = (LinearLayout)i.inflate(R.layout.pesquisar_grupo_subgrupo_status, null);

		LinearLayout grupoLayout = (LinearLayout)header.findViewById(R.id.grupo);
		LinearLayout subgrupoLayout = (LinearLayout)header.findViewById(R.id.subgrupo);

		// With no customer groups the group picker is hidden. In hierarchical mode the subgroup
		// picker is hidden too, because its choices are narrowed by the group.
		if(GrupoClienteProvider.countGrupoClientes() == 0)
		{
			grupoLayout.setVisibility(View.GONE);
			if(this.preferencias.clienteSubgrupo == Parametros.SubGrupo.Hierarquico)subgrupoLayout.setVisibility(View.GONE);
		}

		if(SubgrupoClienteProvider.countSubgrupos() == 0)subgrupoLayout.setVisibility(View.GONE);

		TextView grupoLabelTextView = (TextView)header.findViewById(R.id.lblGrupo);
		grupoLabelTextView.setText(this.preferencias.clienteGrupoDescr);
		grupoTextView = (TextView)header.findViewById(R.id.txtGrupo);
		grupoTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), GrupoListActivity.class);
				i.putExtra("titulo", preferencias.clienteGrupoDescr);
				i.putExtra("grupoCod", grupoCod);
				i.putExtra("pesquisa", GrupoPesquisa.GrupoCliente);
				startActivityForResult(i, 0);
			}
		});

		TextView subgrupoLabelTextView = (TextView)header.findViewById(R.id.lblSubgrupo);
		subgrupoLabelTextView.setText(this.preferencias.clienteSubgrupoDescr);
		subgrupoTextView = (TextView)header.findViewById(R.id.txtSubgrupo);
		subgrupoTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), GrupoListActivity.class);
				i.putExtra("titulo", preferencias.clienteSubgrupoDescr);

				// Hierarchical mode sends the current group code so the picker can narrow to it,
				// and Independente sends an empty group code. Any other mode adds no grupoCod
				// extra.
				switch(preferencias.clienteSubgrupo)
				{
				case Hierarquico:
					i.putExtra("grupoCod", grupoCod);
					break;
				case Independente:
					i.putExtra("grupoCod", "");
					break;
				}

				i.putExtra("subgrupoCod", subgrupoCod);
				i.putExtra("pesquisa", GrupoPesquisa.SubgrupoCliente);
				startActivityForResult(i, 0);
			}
		});

		statusTextView = (TextView)header.findViewById(R.id.txtStatus);
		statusTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), GrupoListActivity.class);
				i.putExtra("titulo", getString(R.string.status));
				i.putExtra("statusCod", statusCod);
				i.putExtra("pesquisa", GrupoPesquisa.Status);
				startActivityForResult(i, 0);
			}
		});

		pesquisarTextView = (TextView)header.findViewById(R.id.pesquisar);
		// The saved term is set before the watcher is attached, so restoring it does not trigger
		// reload().
		pesquisarTextView.setText(pesquisar);
		pesquisarTextView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Runs on every edit: it stores the term, hands it to the adapter and reloads from
				// the first page with the new term.
				pesquisar = pesquisarTextView.getText().toString();
				clienteAdapter.setTermoBusca(pesquisar);
				reload();
			}
		});
		pesquisarTextView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				String[] itens = getResources().getStringArray(R.array.teclados);
				int itemAtual = 0;

				// Maps the current input type to the checked item. Only exactly TYPE_CLASS_NUMBER
				// shows item 1; any other type, flagged variants included, shows item 0.
				switch(pesquisarTextView.getInputType())
				{
				case InputType.TYPE_CLASS_TEXT:
					itemAtual = 0;
					break;
				case InputType.TYPE_CLASS_NUMBER:
					itemAtual = 1;
					break;
				default:
					itemAtual = 0;
					break;
				}

				AlertDialog.Builder b =
						new AlertDialog.Builder(new ContextThemeWrapper(ClienteListFragment.this.getActivity(), R.style.Dialog));
				b.setTitle(R.string.tipo_teclado);
				b.setSingleChoiceItems(itens, itemAtual, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// A choice other than 0 or 1 falls back to plain text. The value is stored
						// under "input_type" in the same prefs file that onResume reads back.
						int type = InputType.TYPE_CLASS_TEXT;
						switch(which)
						{
						case 0:
							type = InputType.TYPE_CLASS_TEXT;
							break;
						case 1:
							type = InputType.TYPE_CLASS_NUMBER;
							break;
						}

						pesquisarTextView.setInputType(type);

						SharedPreferences ps = getActivity().getSharedPreferences("ClienteListFragment", Context.MODE_PRIVATE);
						SharedPreferences.Editor e = ps.edit();
						e.putInt("input_type", type);
						e.commit();

						dialog.dismiss();
					}
				});
				b.show();
				// Returning true consumes the long press, so the field's own long-press handling
				// does not also run.
				return true;
			}
		});

		// addHeaderView is called here, before onActivityCreated calls setListAdapter. The header
		// takes list position 0, so each cursor row sits one position lower in the ListView.
		ListView lv = this.getListView();
		lv.addHeaderView(header);
		lv.setHeaderDividersEnabled(false);
	}

	private void openNovoCliente()
	{
		Intent i = new Intent(this.getActivity(), ClienteEdicaoActivity.class);
		i.putExtra("go_home", false);
		i.putExtra(Intent.EXTRA_TITLE, this.getString(R.string.novo_cliente));
		((BaseActivity)this.getActivity()).startIntent(i);
	}

	public void scrollToTop()
	{
		final ListView lv = this.getListView();
		// Posting defers the jump until after any pending layout. Selecting position 0 brings the
		// filter header with the search field into view, and the scroll listener then shows the
		// keyboard.
		lv.post(new Runnable()
		{
			@Override
			public void run()
			{
				lv.clearFocus();
				lv.setSelection(0);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-arms the keyboard so that it pops up again when the list is shown at its top.
		keyboardHidden = true;

		SharedPreferences ps = this.getActivity().getSharedPreferences("ClienteListFragment", Context.MODE_PRIVATE);
		pesquisarTextView.setInputType(ps.getInt("input_type", InputType.TYPE_CLASS_TEXT));

		// The stored value is an ordinal that indexes values(). Reordering
		// Parametros.TipoOrdenacao would change what saved preferences mean.
		ordenacao = Parametros.TipoOrdenacao.values()[ps.getInt("ordenacao", Parametros.TipoOrdenacao.Nenhum.ordinal())];

		// The next onLoadFinished will apply currentRow and currentPosition once, whether they
		// were restored from the bundle or kept in the fields.
		restorePosition = true;
		grupoTextView.setText(grupoDescricao);
		subgrupoTextView.setText(subgrupoDescricao);
		statusTextView.setText(statusDescricao);
		// Hands the restored page count to the scroll listener, so load-more continues from that
		// page instead of starting over.
		paginador.setPage(currentPage);
		clienteAdapter.setTermoBusca(pesquisar);
		// restartLoader throws away any existing loader, so the list is loaded again with the
		// filters and sort order that are current now.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The header must be added before setListAdapter below.
		this.addFilterHeader();

		this.paginador = new EndlessScrollListener();
		paginador.setLoadMoreListener(new EndlessScrollListener.LoadMoreListener()
		{
			@Override
			public void onLoadMore(int page)
			{
				currentPage = page;
				getLoaderManager().restartLoader(0, null, ClienteListFragment.this);
			}
		});
		paginador.setScrollListener(new EndlessScrollListener.ScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Scrolling away from the top re-arms keyboardHidden. When the header returns, the
				// keyboard is shown once more.
				if(firstVisibleItem != 0)
				{
					keyboardHidden = true;
				}

				if(onLibrary.isViewVisible(pesquisarTextView))
				{
					if(keyboardHidden)
					{
						keyboardHidden = false;
						onLibrary.showKeyboard(pesquisarTextView);
					}
				}
			}
		});

		ListView lv = this.getListView();
		lv.setOnScrollListener(paginador);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// novoPedido is already set, because onCreate runs before onActivityCreated.
		clienteAdapter = new ClienteCursorAdapter(this.getActivity(), this, novoPedido);
		this.setListAdapter(clienteAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.preferencias = AppPreferences.getInstance();

		// Restores the filters and scroll state saved by onSaveInstanceState, using the same keys.
		if(savedInstanceState != null)
		{
			grupoCod = savedInstanceState.getString("grupo_cod");
			grupoDescricao = savedInstanceState.getString("grupo_descricao");
			subgrupoCod = savedInstanceState.getString("subgrupo_cod");
			subgrupoDescricao = savedInstanceState.getString("subgrupo_descricao");
			statusCod = savedInstanceState.getString("status_cod");
			statusDescricao = savedInstanceState.getString("status_descricao");
			pesquisar = savedInstanceState.getString("pesquisar");
			currentPage = savedInstanceState.getInt("current_page");
			currentRow = savedInstanceState.getInt("current_row");
			currentPosition = savedInstanceState.getInt("current_position");
		}
		else
		{
			grupoDescricao = getString(R.string.todos);
			subgrupoDescricao = getString(R.string.todos);
			statusDescricao = getString(R.string.todos);
		}

		// The fragment arguments are turned into an Intent so that its extras can be read.
		Intent i = BaseActivity.bundleToIntent(this.getArguments());
		novoPedido = i.getBooleanExtra("novoPedido", false);

		cliente = new Cliente();

		this.setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		ListView lv = this.getListView();
		// Example: if list position 12 is first and its top is 30 px above the list, currentRow
		// becomes 12 and currentPosition becomes -30, and setSelectionFromTop(12, -30) puts it
		// back. Position 0 is the header.
		currentRow = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		currentPosition = (v == null) ? 0 : v.getTop();

		outState.putString("grupo_cod", grupoCod);
		outState.putString("grupo_descricao", grupoDescricao);
		outState.putString("subgrupo_cod", subgrupoCod);
		outState.putString("subgrupo_descricao", subgrupoDescricao);
		outState.putString("status_cod", statusCod);
		outState.putString("status_descricao", statusDescricao);
		outState.putString("pesquisar", pesquisar);
		outState.putInt("current_page", currentPage);
		outState.putInt("current_row", currentRow);
		outState.putInt("current_position", currentPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_list_pesquisar, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.cliente_list_menu_items, menu);
		// The new-customer item is enabled only when customer registration is active in the
		// preferences.
		menu.findItem(R.id.menu_novo_cliente).setEnabled(preferencias.cadcliAtivo);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result other than OK, such as backing out of the picker, leaves the filters
		// unchanged and skips the reload.
		if(resultCode == Activity.RESULT_OK)
		{
			GrupoPesquisa pesquisa = (GrupoPesquisa)data.getSerializableExtra("pesquisa");
			switch(pesquisa)
			{
			case GrupoCliente:
				grupoCod = data.getStringExtra("grupoCod");
				grupoDescricao = data.getStringExtra("grupoDescricao");

				if(preferencias.clienteSubgrupo == Parametros.SubGrupo.Hierarquico)
				{
					subgrupoCod = "";
					subgrupoDescricao = this.getString(R.string.todos);
				}
				break;
			case SubgrupoCliente:
				subgrupoCod = data.getStringExtra("subgrupoCod");
				subgrupoDescricao = data.getStringExtra("subgrupoDescricao");
				break;
			case Status:
				statusCod = data.getStringExtra("statusCod");
				statusDescricao = data.getStringExtra("statusDescricao");
				break;
			}

			this.reload();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.menu_novo_cliente:
			openNovoCliente();
			break;
		case R.id.menu_pesquisar:
			onLibrary.vibrateShort();
			// Scrolling to the top brings the search field into view, and the scroll listener may
			// then show the keyboard.
			scrollToTop();
			break;
		case R.id.menu_ordenacao:
			String[] itens = getResources().getStringArray(R.array.ordenacoes);
			// The checked item is the enum ordinal, so the ordenacoes array must list its entries
			// in TipoOrdenacao order.
			int itemAtual = ordenacao.ordinal();

			AlertDialog.Builder b =
					new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(), R.style.Dialog));
			b.setTitle(R.string.ordenacao);
			b.setSingleChoiceItems(itens, itemAtual, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// A choice outside 0..2 keeps the previous ordenacao but still saves it and
					// reloads.
					switch(which)
					{
					case 0:
						ordenacao = Parametros.TipoOrdenacao.Nenhum;
						break;
					case 1:
						ordenacao = Parametros.TipoOrdenacao.Codigo;
						break;
					case 2:
						ordenacao = Parametros.TipoOrdenacao.Descricao;
						break;
					}

					SharedPreferences ps = ClienteListFragment.this.getActivity().getSharedPreferences("ClienteListFragment", Context.MODE_PRIVATE);
					SharedPreferences.Editor e = ps.edit();
					e.putInt("ordenacao", ordenacao.ordinal());
					e.commit();

					reload();
					dialog.dismiss();
				}
			});
			b.show();
			break;
		}
		// The superclass result is returned even for the items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Cliente.ClienteCursor> onCreateLoader(int id, Bundle args)
	{
		// Asks for 50 rows of the page in currentPage, and passes the same Cliente instance on
		// every load.
		return new ClienteLoader(
				this.getActivity(), cliente, grupoCod, subgrupoCod, statusCod, pesquisar, ordenacao, 50, currentPage);
	}

	@Override
	public void onLoadFinished(Loader<Cliente.ClienteCursor> loader, Cliente.ClienteCursor data)
	{
		// changeCursor closes the previous cursor.
		clienteAdapter.changeCursor(data);

		if(restorePosition)
		{
			restorePosition = false;
			// Cleared before it is applied, so later page loads keep the user's scroll position.
			this.getListView().setSelectionFromTop(currentRow, currentPosition);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cliente.ClienteCursor> loader)
	{
		// Releases the adapter's cursor when the loader's data is no longer valid.
		clienteAdapter.changeCursor(null);
	}
}
