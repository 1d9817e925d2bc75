/*
 * Lists products in a paged list fed by a ProdutoLoader, with a header row for the search text and
 * the group and subgroup filters. The "tabelaPreco" argument picks one of two modes: in
 * price-table mode there is no order and a table chooser is shown, while in order mode prices come
 * from the current Pedido and its totals and margin semaphore are shown. Lifecycle order matters:
 * onCreate reads the saved state and the mode, onCreateView inflates the layout, onActivityCreated
 * builds the header, scroll listener and adapter, and onResume fills the labels and restarts
 * loader 0. Filter choices return from GrupoListActivity through onActivityResult into
 * refreshData, which restarts the loader with the current fields. Item taps open the detail
 * directly, or first go through RestrictionManager with a RetornoRestricaoListener.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ProdutoListAdapter;
import app.adapter.ProdutoLoader;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros.FreteFormula;
import br.com.jalbetro.onmobile.prefs.Parametros.SubGrupo;
import br.com.jalbetro.onmobile.prefs.Parametros.TipoOrdenacao;
import br.com.jalbetro.onmobile.prefs.Parametros.UF;
import br.com.jalbetro.onmobile.provider.GrupoProdutoProvider;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.Produto;
import br.com.jalbetro.onmobile.provider.Produto.ProdutoCursor;
import br.com.jalbetro.onmobile.provider.SubgrupoProdutoProvider;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.security.Restricao.CodigoRestricao;
import br.com.jalbetro.onmobile.security.RestrictionManager;
import br.com.jalbetro.onmobile.ui.phone.ProdutoDetalheActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.ui.widget.EndlessScrollListener;
import br.com.jalbetro.onmobile.util.onLibrary;

public class ProdutoListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ProdutoCursor> {

	/**
	 * Drives paging: its LoadMoreListener stores the requested page in currentPage and restarts
	 * the loader, and refreshData(false) calls reset() to return it to the start.
	 */
	private EndlessScrollListener scrollListener;
	private ProdutoListAdapter adapter;

	private TextView pesquisarView;
	private TextView qtdeView;
	private TextView txtVrTotal, txtVrTotal2;
	private ImageView imgSemaforo;
	private TextView tabPrecoView;
	private TextView grupoView;
	private TextView subgrupoView;
	private Pedido pedido;

	/**
	 * Passed to every loader. It is stored by ordinal under "ordenacao" in the
	 * "ProdutoListFragment" preferences and read back in onResume, so reordering the enum changes
	 * what stored values mean.
	 */
	private TipoOrdenacao tipoOrdenacao = TipoOrdenacao.Nenhum;

	/**
	 * Page handed to ProdutoLoader. refreshData(false) sets it back to -1 together with
	 * scrollListener.reset(), and it survives recreation through the instance state.
	 */
	private int currentPage = -1;
	/**
	 * Holds the first visible list position and that row's top pixel offset, captured in
	 * onSaveInstanceState. They are applied once by setSelectionFromTop in onLoadFinished while
	 * restorePosition is set.
	 */
	private int currentRow = 0;
	private int currentPosition = 0;
	private boolean restorePosition = false;

	private String tabPrecoCod = "";
	private String tabPrecoDescricao;
	private String grupoCod = "";
	private String grupoDescricao;
	private String subgrupoCod = "";
	private String subgrupoDescricao;
	private String pesquisa = "";
	/**
	 * Stays 1 in price-table mode. In order mode onCreate replaces it with the order's condition
	 * factor, and it is passed to the loader.
	 */
	private float multiplicador = 1f;
	/**
	 * Package-private because RetornoRestricaoListener reads it to refuse entering exchange while
	 * in register-only mode.
	 */
	boolean produtoTroca = false;
	private boolean tabelaPrecoMode = false;

	/**
	 * Holds the order number from getOrderNumber and is handed to the adapter. It stays null in
	 * price-table mode.
	 */
	private String pedidoTabelaCod;
	private FreteFormula freteFormula;
	private UF uf;

	/**
	 * Written by RetornoRestricaoListener: it is true when the restriction result was
	 * OperacaoBloqueada. openProdutoDetalhe forwards it to the detail screen.
	 */
	boolean somenteCadastro = false;
	private Produto produto;
	/**
	 * Gates keyboard hiding. Any scroll callback with a first visible item other than 0 re-arms
	 * it, and the first such callback with the keyboard open hides the keyboard and disarms it.
	 */
	private boolean scrollPending = true;

	/**
	 * Package-private so RetornoRestricaoListener can read produtoExibirObs.
	 */
	AppPreferences preferences;

	/**
	 * Full refresh that drops the loaded pages and the scroll position, used after search or sort
	 * changes.
	 */
	private void reload() {
		refreshData(false);
	}

	/**
	 * Needs preferences from onCreate. The header becomes list position 0, which shifts every
	 * adapter position by one in onListItemClick.
	 */
	private void buildHeader() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout vgHeader = (LinearLayout) inflater.inflate(R.layout.pesquisar_grupo_subgrupo, null);

		// These locals are the header containers and shadow the TextView fields of the same names
		// that are assigned below.
		LinearLayout grupoView = (LinearLayout) vgHeader.findViewById(R.id.grupo);
		LinearLayout subgrupoView = (LinearLayout) vgHeader.findViewById(R.id.subgrupo);

		// verifica se existe grupo
		if (GrupoProdutoProvider.countGrupoProdutos() == 0) {
			grupoView.setVisibility(View.GONE);
			// sem grupo, o subgrupo hierárquico também não é exibido
			if (preferences.produtoSubgrupo == SubGrupo.Hierarquico)
				subgrupoView.setVisibility(View.GONE);
		}

		// verifica se existe subgrupo
		if (SubgrupoProdutoProvider.countSubgrupos() == 0) {
			subgrupoView.setVisibility(View.GONE);
		}

		TextView tvLabel = (TextView) vgHeader.findViewById(R.id.lblGrupo);
		tvLabel.setText(preferences.produtoGrupoDescr);
		this.grupoView = (TextView) vgHeader.findViewById(R.id.txtGrupo);
		// The chosen group comes back in onActivityResult tagged GrupoProduto.
		this.grupoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), GrupoListActivity.class);
				i.putExtra("titulo", preferences.produtoGrupoDescr);
				i.putExtra("grupoCod", grupoCod);
				i.putExtra("pesquisa", GrupoPesquisa.GrupoProduto);
				startActivityForResult(i, 0);
			}
		});

		tvLabel = (TextView) vgHeader.findViewById(R.id.lblSubgrupo);
		tvLabel.setText(preferences.produtoSubgrupoDescr);
		this.subgrupoView = (TextView) vgHeader.findViewById(R.id.txtSubgrupo);
		this.subgrupoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), GrupoListActivity.class);
				i.putExtra("titulo", preferences.produtoSubgrupoDescr);

				// A hierarchical subgroup is limited to the current group, while an independent
				// one gets an empty group code. Any other mode adds no grupoCod extra at all.
				switch (preferences.produtoSubgrupo) {
				case Hierarquico:
					i.putExtra("grupoCod", grupoCod);
					break;
				case Independente:
					i.putExtra("grupoCod", "");
					break;
				}
				i.putExtra("subgrupoCod", subgrupoCod);
				i.putExtra("pesquisa", GrupoPesquisa.SubgrupoProduto);
				startActivityForResult(i, 0);
			}
		});

		pesquisarView = (TextView) vgHeader.findViewById(R.id.pesquisar);
		pesquisarView.setText(pesquisa);
		pesquisarView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every keystroke stores the text, updates the adapter filter and reloads from the
				// first page.
				pesquisa = pesquisarView.getText().toString();
				adapter.setFilter(pesquisa);
				reload();
			}
		});
		pesquisarView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final String[] items = getResources().getStringArray(R.array.teclados);

				// Maps the current input type to a dialog index: text gives 0, number gives 1, and
				// any other type leaves 0 selected.
				int checked = 0;
				if (pesquisarView.getInputType() == InputType.TYPE_CLASS_TEXT) {
					checked = 0;
				} else if (pesquisarView.getInputType() == InputType.TYPE_CLASS_NUMBER) {
					checked = 1;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Dialog));
				builder.setTitle(R.string.tipo_teclado);
				builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The dialog index is turned back into an input type, saved under
						// "input_type", and reapplied in onResume.
						int inputType = InputType.TYPE_CLASS_TEXT;
						switch (item) {
						case 0:
							inputType = InputType.TYPE_CLASS_TEXT;
							break;
						case 1:
							inputType = InputType.TYPE_CLASS_NUMBER;
							break;
						}

						pesquisarView.setInputType(inputType);

						// save preference
						SharedPreferences pref = getActivity().getSharedPreferences("ProdutoListFragment", android.content.Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("input_type", inputType);
						editor.commit();

						dialog.dismiss();
					}
				});

				builder.show();
				return true;
			}
		});

		// onActivityCreated calls buildHeader before setListAdapter. On older Android versions,
		// addHeaderView is not allowed after an adapter has been set.
		ListView listView = getListView();
		listView.addHeaderView(vgHeader);
		listView.setHeaderDividersEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-arms keyboard hiding each time the screen returns.
		scrollPending = true;

		// recover preference
		SharedPreferences pref = getActivity().getSharedPreferences("ProdutoListFragment", android.content.Context.MODE_PRIVATE);
		pesquisarView.setInputType(pref.getInt("input_type", InputType.TYPE_CLASS_TEXT));

		// Reads the saved ordinal, with Nenhum as the default, and indexes the enum values with
		// it.
		tipoOrdenacao = TipoOrdenacao.values()[pref.getInt("ordenacao", TipoOrdenacao.Nenhum.ordinal())];

		// Makes the next load jump back to currentRow and currentPosition.
		restorePosition = true;

		tabPrecoView.setText(tabPrecoDescricao);
		grupoView.setText(grupoDescricao);
		subgrupoView.setText(subgrupoDescricao);

		// Only order mode has a pedido. For example, the total reads "A/B" when hasExtraValue is
		// true and just "A" otherwise.
		if (!tabelaPrecoMode) {
			qtdeView.setText(pedido.getTotalQuantityText());
			txtVrTotal.setText(pedido.getPayValueFormatted() + (pedido.hasExtraValue() ? "/" + pedido.getPayValueReturnFormatted() : ""));
			txtVrTotal2.setText(pedido.getPayValue2Formatted());
			imgSemaforo.setImageResource(pedido.isMarginOk() ? R.drawable.ic_semaforo_green : R.drawable.ic_semaforo_red);
		}

		// Syncs the listener with the page already loaded, so further paging continues from there.
		this.scrollListener.setPage(currentPage);
		this.adapter.setFilter(pesquisa);

		// start/restart loader
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Posted so it runs after pending layout work. Position 0 is the search header.
	 */
	public void scrollToTop() {
		final ListView listView = getListView();
		listView.post(new Runnable() {
			public void run() {
				listView.clearFocus();
				listView.setSelection(0);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// preferences must be set here, because onCreateView and buildHeader read it later.
		preferences = AppPreferences.getInstance();

		// Every key read here is written in onSaveInstanceState(outState).
		if (savedInstanceState != null) {
			tabPrecoCod = savedInstanceState.getString("tabpreco_cod");
			tabPrecoDescricao = savedInstanceState.getString("tabpreco_descricao");
			grupoCod = savedInstanceState.getString("grupo_cod");
			grupoDescricao = savedInstanceState.getString("grupo_descricao");
			subgrupoCod = savedInstanceState.getString("subgrupo_cod");
			subgrupoDescricao = savedInstanceState.getString("subgrupo_descricao");
			pesquisa = savedInstanceState.getString("pesquisar");

			currentPage = savedInstanceState.getInt("current_page");
			currentRow = savedInstanceState.getInt("current_row");
			currentPosition = savedInstanceState.getInt("current_position");
		} else {
			tabPrecoDescricao = getString(R.string.escolha_tabela_preco);
			grupoDescricao = getString(R.string.todos);
			subgrupoDescricao = getString(R.string.todos);
		}

		// The arguments hold the launching intent's extras, as packed by
		// MultiFragmentActivity.startIntent through intentToBundle, and are turned back into an
		// Intent here.
		Intent intent = BaseActivity.bundleToIntent(getArguments());
		tabelaPrecoMode = intent.getBooleanExtra("tabelaPreco", false);
		// Price-table mode uses a fixed freight formula and the company's state, keeps
		// multiplicador at 1 and leaves pedido null.
		if (tabelaPrecoMode) {
			freteFormula = FreteFormula.PrecoVsCondicao;
			uf = preferences.empresaUf;
		} else {
			pedido = Pedido.getCurrent();
			pedidoTabelaCod = pedido.getOrderNumber();
			// In order mode the price table always comes from the order, which overrides any
			// restored tabPrecoCod.
			tabPrecoCod = pedido.getPriceTableCode();
			multiplicador = pedido.getConditionFactor();
			freteFormula = pedido.getFreightFormula();
			uf = pedido.getState();
			produtoTroca = intent.getBooleanExtra("produtoTroca", false);
		}

		produto = new Produto();

		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Records the scroll position to save: the first visible position and its child's top
		// offset, or 0 when there are no children.
		ListView listView = getListView();
		currentRow = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		currentPosition = (v == null) ? 0 : v.getTop();

		outState.putString("tabpreco_cod", this.tabPrecoCod);
		outState.putString("tabpreco_descricao", this.tabPrecoDescricao);
		outState.putString("grupo_cod", this.grupoCod);
		outState.putString("grupo_descricao", this.grupoDescricao);
		outState.putString("subgrupo_cod", this.subgrupoCod);
		outState.putString("subgrupo_descricao", this.subgrupoDescricao);
		outState.putString("pesquisar", this.pesquisa);

		outState.putInt("current_page", this.currentPage);
		outState.putInt("current_row", this.currentRow);
		outState.putInt("current_position", this.currentPosition);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		buildHeader();

		// assign endless scroll listener to listview
		this.scrollListener = new EndlessScrollListener();
		scrollListener.setLoadMoreListener(new EndlessScrollListener.LoadMoreListener() {
			@Override
			public void onLoadMore(int page) {
				currentPage = page;
				getLoaderManager().restartLoader(0, null, ProdutoListFragment.this);
			}
		});

		scrollListener.setScrollListener(new EndlessScrollListener.ScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem != 0) {
					scrollPending = true;
				}

				if (onLibrary.isKeyboardOpen(pesquisarView) && scrollPending) {
					scrollPending = false;
					onLibrary.hideKeyboard(pesquisarView);
				}
			}
		});

		ListView listView = getListView();
		listView.setOnScrollListener(this.scrollListener);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// assign adapter to listview
		adapter = new ProdutoListAdapter(getActivity(), pedidoTabelaCod);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_produto, null);
		LinearLayout layoutTabela = (LinearLayout) view.findViewById(R.id.tabela);
		LinearLayout layoutTotais = (LinearLayout) view.findViewById(R.id.totais);
		tabPrecoView = (TextView) view.findViewById(R.id.txtTabPreco);

		// Price-table mode shows the table chooser and hides the totals, and order mode does the
		// reverse.
		if (tabelaPrecoMode) {
			layoutTabela.setVisibility(View.VISIBLE);
			layoutTotais.setVisibility(View.GONE);

			// The chooser returns TabelaPreco. botaoLimpar is false because a table must stay
			// selected.
			tabPrecoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), GrupoListActivity.class);
					i.putExtra("titulo", getString(R.string.tabela_preco));
					i.putExtra("tabPrecoCod", tabPrecoCod);
					i.putExtra("pesquisa", GrupoPesquisa.TabelaPreco);
					i.putExtra("botaoLimpar", false);
					startActivityForResult(i, 0);
				}
			});
		} else {
			layoutTabela.setVisibility(View.GONE);
			layoutTotais.setVisibility(View.VISIBLE);
		}

		LinearLayout totais_vrtotal2 = (LinearLayout) view.findViewById(R.id.totais_vrtotal2);
		TextView lblVrTotal2 = (TextView) view.findViewById(R.id.lblVrTotal2);
		View divisao = view.findViewById(R.id.totais_divisao);
		lblVrTotal2.setText(preferences.pedidoVrTotTitulo);

		qtdeView = (TextView) view.findViewById(R.id.txtQtde);
		txtVrTotal = (TextView) view.findViewById(R.id.txtVrTotal);
		txtVrTotal2 = (TextView) view.findViewById(R.id.txtVrTotal2);
		// The second total and its divider appear only when produtoSubtAlt is set.
		if (!preferences.produtoSubtAlt) {
			totais_vrtotal2.setVisibility(View.GONE);
			divisao.setVisibility(View.GONE);
		}

		imgSemaforo = (ImageView) view.findViewById(R.id.img_semaforo);
		// The short-circuit keeps pedido, which is null in tabela mode, from being touched. The
		// semaphore shows only for markup orders.
		if (tabelaPrecoMode || !pedido.isUsaMarkup()) {
			view.findViewById(R.id.semaforo).setVisibility(View.GONE);
			view.findViewById(R.id.semaforo_divisao).setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_ordenacao:
			// The dialog preselects the current ordinal, and the switch maps index 0, 1 and 2 to
			// Nenhum, Codigo and Descricao.
			final String[] items = getResources().getStringArray(R.array.ordenacoes);

			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Dialog));
			builder.setTitle(R.string.ordenacao);
			builder.setSingleChoiceItems(items, tipoOrdenacao.ordinal(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						tipoOrdenacao = TipoOrdenacao.Nenhum;
						break;
					case 1:
						tipoOrdenacao = TipoOrdenacao.Codigo;
						break;
					case 2:
						tipoOrdenacao = TipoOrdenacao.Descricao;
						break;
					}

					// save preference
					SharedPreferences pref = getActivity().getSharedPreferences("ProdutoListFragment", android.content.Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt("ordenacao", tipoOrdenacao.ordinal());
					editor.commit();

					// The new order is saved before reloading from the first page.
					reload();

					dialog.dismiss();
				}
			});

			builder.show();
			break;

		case R.id.menu_pesquisar:
			// Opens the keyboard and scrolls to the search header.
			onLibrary.showKeyboard();
			scrollToTop();
			break;
		}

		// Returns the superclass result even when this method handled the item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * With true, such as after a price-table change, it keeps the page, row and offset and
	 * restores them after loading. With false it goes back to the first page. isAdded guards
	 * restartLoader when the fragment is detached.
	 */
	private void refreshData(boolean changeTabPreco) {
		tabPrecoView.setText(tabPrecoDescricao);
		grupoView.setText(grupoDescricao);
		subgrupoView.setText(subgrupoDescricao);

		if (changeTabPreco) {
			// mantém a posição atual da lista
			restorePosition = true;
		} else {
			currentPage = -1;
			currentRow = 0;
			currentPosition = 0;
			this.scrollListener.reset();
		}

		if (isAdded())
			getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * In exchange mode the detail starts for a result tagged ProdutoTroca, which finishes the host
	 * activity in onActivityResult. Otherwise BaseActivity.startIntent is used, which a
	 * MultiFragmentActivity host can turn into a fragment swap.
	 */
	void openProdutoDetalhe(String codigo) {
		Intent intent = new Intent(getActivity(), ProdutoDetalheActivity.class);
		intent.putExtra("go_home", tabelaPrecoMode);
		intent.putExtra(Intent.EXTRA_TITLE, produtoTroca ? getString(R.string.troca) : getString(R.string.produto));
		intent.putExtra("produtoCod", codigo);
		intent.putExtra("produtoTroca", this.produtoTroca);
		intent.putExtra("tabelaPreco", this.tabelaPrecoMode);
		intent.putExtra("tabPrecoCod", this.tabPrecoCod);
		intent.putExtra("somenteCadastro", somenteCadastro);

		if (produtoTroca) {
			intent.putExtra("pesquisa", GrupoPesquisa.ProdutoTroca);
			startActivityForResult(intent, 0);
		} else {
			((BaseActivity) getActivity()).startIntent(intent);
		}
	}

	@Override
	public void onListItemClick(final ListView listView, View view, int position, long id) {
		listView.setItemChecked(position, true);

		// a posição 0 é o cabeçalho de pesquisa
		if (position < 1)
			return;
		// Subtracts one for the header: tapping position 3 reads adapter item 2.
		final ProdutoCursor cursor = (ProdutoCursor) adapter.getItem(position - 1);
		final String codigo = cursor.getCodigo();
		final String observacao = cursor.getObservacao();

		// Price-table mode skips restriction checks and can only show the observation before
		// opening the detail.
		if (tabelaPrecoMode) {
			if (preferences.produtoExibirObs && !TextUtils.isEmpty(observacao)) {
				DialogInterface.OnClickListener buttonOnclickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openProdutoDetalhe(codigo);
					}
				};

				ConfirmDialogFragment dialog = new ConfirmDialogFragment(getString(R.string.status), Html.fromHtml(observacao), getString(R.string.ok), buttonOnclickListener);
				dialog.show(getFragmentManager(), null);
			} else {
				openProdutoDetalhe(codigo);
			}
		} else {
			Pedido pedido = Pedido.getCurrent();
			Produto produto = new Produto();
			
			Restricao restriction = new Restricao();
			
			// The cost and restriction checks run only for products not yet in the order, matched
			// by seller, order number and code, or during an exchange. Otherwise the fresh
			// Restricao is passed on unchanged.
			if (pedido.getItems().findItem(pedido.getVendedorCod(), pedido.getOrderNumber(), codigo) == null || produtoTroca) {
				if(!produtoTroca && pedido.isUsaMarkup()) {
					// Markup orders need a final cost above 0. With packaging, the pack cost
					// must also be above 0. A zero cost cancels the operation.
					boolean custoValido = cursor.getVrCustoFinal() > 0;
					if (!custoValido) {
						restriction.code = CodigoRestricao.ProcedimentoCancelado;
						restriction.message = String.format("%s\n\n%s", 
								getString(R.string.custo_nao_cadastrado_produto, cursor.getDescricao()), 
								getString(R.string.procedimento_cancelado));
					} else if(preferences.produtoPack) {
						// se tem embalagem, deve-se validar o valor custo com embalagem
						custoValido = (cursor.getPackVrCustoFinal() > 0);
						if (!custoValido) {
							restriction.code = CodigoRestricao.ProcedimentoCancelado;
							restriction.message = String.format("%s\n\n%s", 
									getString(R.string.custo_nao_cadastrado_produto, cursor.getDescricao()), 
									getString(R.string.procedimento_cancelado));
						}
					}
				}
				
				// checkRestricao runs only if no cost restriction was set, so a cancellation is
				// never overwritten.
				if( restriction.code == CodigoRestricao.SemRestricao) {
					restriction = produto.checkRestricao(cursor, produtoTroca);
				}
			}
			
			// verifica acesso
			RestrictionManager mgr = RestrictionManager.getInstance();
			// The manager is given the restriction and the listener, and verifyAccess leads to
			// RetornoRestricaoListener.onResult.
			mgr.setRestriction(restriction);
			mgr.setListener(new RetornoRestricaoListener(this, observacao, codigo));
			mgr.verifyAccess();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.produto_list_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled, and each one is expected to carry a "pesquisa" extra.
		if (resultCode == Activity.RESULT_OK) {
			GrupoPesquisa pesquisar = (GrupoPesquisa) data.getSerializableExtra("pesquisa");
			boolean changeTabPreco = false;

			switch (pesquisar) {
			case GrupoProduto:
				grupoCod = data.getStringExtra("grupoCod");
				grupoDescricao = data.getStringExtra("grupoDescricao");

				if (preferences.produtoSubgrupo == SubGrupo.Hierarquico) {
					subgrupoCod = "";
					subgrupoDescricao = getString(R.string.todos);
				}
				break;
			case SubgrupoProduto:
				subgrupoCod = data.getStringExtra("subgrupoCod");
				subgrupoDescricao = data.getStringExtra("subgrupoDescricao");
				break;
			case TabelaPreco:
				tabPrecoCod = data.getStringExtra("tabPrecoCod");
				tabPrecoDescricao = data.getStringExtra("tabPrecoDescricao");
				changeTabPreco = true;
				break;
			case ProdutoTroca:
				// Finishes the host activity, although refreshData still runs afterward.
				getActivity().finish();
				break;
			}

			refreshData(changeTabPreco);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Loader<ProdutoCursor> onCreateLoader(int id, Bundle args) {
		// create a new loader with the following query parameters
		int defaultPageSize = 50;
		return new ProdutoLoader(getActivity(), produto, grupoCod, subgrupoCod, pesquisa, tabPrecoCod, multiplicador, freteFormula, uf, tipoOrdenacao,
				defaultPageSize, currentPage);
	}

	@Override
	public void onLoadFinished(Loader<ProdutoCursor> loader, ProdutoCursor data) {
		adapter.changeCursor(data);

		// The restore is one-shot: the flag is cleared so later pages do not jump back.
		if (restorePosition) {
			restorePosition = false;
			getListView().setSelectionFromTop(currentRow, currentPosition);
		}
	}

	@Override
	public void onLoaderReset(Loader<ProdutoCursor> loader) {
		// Remove any references to the old data by replacing it with a null Cursor.
		adapter.changeCursor(null);
	}

}
