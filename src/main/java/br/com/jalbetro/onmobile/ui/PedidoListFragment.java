/*
 * Lists orders filtered by client code, a date range and a send status, loading them page by page
 * through PedidoLoader. A header inside the list holds two date fields and a status spinner; any
 * accepted change resets paging and restarts loader 0, which builds a new PedidoLoader from the
 * current fields. An EndlessScrollListener raises the page number as the user scrolls. Filters,
 * page and scroll offset survive recreation through the saved-state bundle and are reapplied on
 * the first load after onResume. The new-order menu item runs an access check before opening
 * client selection.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.PedidoListAdapter;
import app.adapter.PedidoLoader;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.Pedido.PedidoCursor;
import br.com.jalbetro.onmobile.provider.Pedido.PedidoStatus;
import br.com.jalbetro.onmobile.security.OnRetornoListener;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.security.RestrictionChecker;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;
import br.com.jalbetro.onmobile.ui.widget.DatePickerFragment;
import br.com.jalbetro.onmobile.ui.widget.EndlessScrollListener;
import br.com.jalbetro.onmobile.util.onLibrary;
import br.com.jalbetro.onmobile.util.onLibrary.DateFormatTo;

import java.util.Calendar;
import java.util.Date;

public class PedidoListFragment extends ListFragment 
		implements LoaderManager.LoaderCallbacks<PedidoCursor> {
	
	/**
	 * Shared RestrictionChecker; openClienteSelection replaces its listener on each use.
	 */
	private RestrictionChecker accessController;
	private EndlessScrollListener scrollListener;
	private Pedido pedido;
	private PedidoListAdapter pedidoAdapter;
	
	/**
	 * Empty when no client argument is given; then the options menu is enabled, and the adapter is
	 * told whether a client filter applies.
	 */
	private String clienteCod;
	private Date dataInicial;
	private Date dataFinal;
	private PedidoStatus status;
	// Campo de data em edição no filtro de busca.
	private TextView dateField;
	// Controle da página de registro carregada da base de dados.
	private int currentPage = -1;
	/**
	 * currentRow is the first visible list position and currentPosition is that row's top in
	 * pixels; both are captured in onSaveInstanceState and applied by setSelectionFromTop.
	 */
	private int currentRow = 0;
	private int currentPosition = 0;
	/**
	 * Set in onResume so that only the next finished load restores the scroll position; later page
	 * loads leave scrolling to the user.
	 */
	private boolean pendingRestore = false;
	
	/**
	 * Reload list cursor adapter.
	 */
	private void reloadList() {
		// Returns to the first state: page -1, top of the list, and the scroll listener's page
		// count cleared. restartLoader is needed because the filters are only read when
		// onCreateLoader builds the loader.
		currentPage = -1;
		currentRow = 0;
		currentPosition = 0;
		scrollListener.reset();
		
		getLoaderManager().restartLoader(0, null, this);
	}
	
	private void addFilterHeader() {
		// Inflated with no parent because it becomes a list header; onActivityCreated calls this
		// before setListAdapter, which older ListView versions require for headers.
		LinearLayout parent = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.pesquisar_pedido, null);
		
		final TextView dataInicialText = (TextView) parent.findViewById(R.id.txtDataInicial);
		dataInicialText.setText(onLibrary.formatDate(dataInicial, DateFormatTo.Date));
		
		final TextView dataFinalText = (TextView) parent.findViewById(R.id.txtDataFinal);
		dataFinalText.setText(onLibrary.formatDate(dataFinal, DateFormatTo.Date));
		
		// One listener serves both date fields and writes into dateField, the one clicked last. It
		// keeps the field's old date, writes the new one, then rereads both fields. If the start
		// would fall after the end, a toast is shown and the old date is put back; otherwise the
		// fields become the filter and the list reloads. For example, with the end field on day
		// 12, picking day 15 as the start restores the previous start.
		final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				try {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, monthOfYear);
					c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					
					Date selectedDate = c.getTime();
					Date lastDate = onLibrary.parseDate(dateField.getText().toString(), DateFormatTo.Date);
					
					dateField.setText(onLibrary.formatDate(selectedDate, DateFormatTo.Date));
					
					Date dataInicial = onLibrary.parseDate(dataInicialText.getText().toString(), DateFormatTo.Date);
					Date dataFinal = onLibrary.parseDate(dataFinalText.getText().toString(), DateFormatTo.Date);
					
					if (dataInicial.after(dataFinal)) {
						Toast.makeText(getActivity(), getString(R.string.data_inicial_maior_data_final), 
								Toast.LENGTH_SHORT).show();
						selectedDate = lastDate;
					} else {
						PedidoListFragment.this.dataInicial = dataInicial;
						PedidoListFragment.this.dataFinal = dataFinal;
						
						reloadList();
					}

					dateField.setText(onLibrary.formatDate(selectedDate, DateFormatTo.Date));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		View.OnClickListener onClickData = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dateField must be set before the picker opens, so the shared listener knows
				// which field to change.
				dateField = dataInicialText;
				new DatePickerFragment(dateField.getText().toString(), dateListener)
						.show(getFragmentManager(), null);
			}
		};
		
		parent.findViewById(R.id.data_inicial).setOnClickListener(onClickData);
		
		onClickData = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dateField = dataFinalText;
				new DatePickerFragment(dateField.getText().toString(), dateListener)
						.show(getFragmentManager(), null);
			}
		};
		
		parent.findViewById(R.id.data_final).setOnClickListener(onClickData);;
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, 
						 getResources().getStringArray(R.array.pedido_status_filtro));
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		int index = 3;
		
		Spinner spinner = (Spinner) parent.findViewById(R.id.spnStatus);
		spinner.setPromptId(R.string.status);
		spinner.setAdapter(adapter);
		
		switch(status) {
		case Enviado:    index = 1; break;
		case NaoEnviado: index = 2; break;
		case Status:     index = 3; break;
		default:         index = 0; break;
		}
		
		spinner.setSelection(index);
		spinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
						PedidoStatus previous = status;
						switch(pos) {
						case 0: status = PedidoStatus.Todos; break;
						case 1: status = PedidoStatus.Enviado; break;
						case 2: status = PedidoStatus.NaoEnviado; break;
						case 3: status = PedidoStatus.Status; break;
						}
						
						// A spinner reports its selection once it is laid out; because that
						// matches the current status, no reload follows.
						if (status != previous)
							reloadList();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// Nothing to be done here.
					}
				});
		
		ListView list = getListView();
		list.addHeaderView(parent);
		list.setHeaderDividersEnabled(false);
	}
	
	/**
	 * Opens the client selection screen once access is granted.
	 */
	private void openClienteSelection() {
		OnRetornoListener listener = new OnRetornoListener() {
			
			@Override
			public void onResult(OnRetornoListener.Retorno retorno, Restricao restricao) {
				if (retorno == OnRetornoListener.Retorno.OperacaoLiberada) {
					Intent i = new Intent(getActivity(), ClienteActivity.class);
			        i.putExtra(Intent.EXTRA_TITLE, getString(R.string.clientes));
			        ((BaseActivity) getActivity()).startIntent(i);
				}
			}
		};
		
		// The listener only acts on OperacaoLiberada; startIntent comes from BaseActivity, so the
		// host activity must be one.
		accessController.setListener(listener);
		accessController.verifyRestrictions();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The page goes back to the scroll listener so further loading continues after it, and the
		// flag makes the coming load restore the row and offset.
		pendingRestore = true;
		scrollListener.setPage(currentPage);
		
		getLoaderManager().restartLoader(0, null, this);
	}
	
	public void scrollToTop() {
		final ListView listView = getListView();
		listView.clearFocus();
		// Posting defers the selection to the list's message queue, after any pending layout.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(0);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null)
			clienteCod = args.getString("clienteCod");
		else
			clienteCod = "";
		
		// Saved state overrides the argument, clienteCod included; dates come back by parsing the
		// text written in onSaveInstanceState.
		if (savedInstanceState != null) {
			clienteCod = savedInstanceState.getString("cliente_cod");
			dataInicial = onLibrary.parseDate(
					savedInstanceState.getString("data_inicial"), DateFormatTo.Date);
			
			dataFinal = onLibrary.parseDate(
					savedInstanceState.getString("data_final"), DateFormatTo.Date);
			
			status = PedidoStatus.fromValue(savedInstanceState.getString("status_envio"));
			
			currentPage = savedInstanceState.getInt("current_page");
			currentRow = savedInstanceState.getInt("current_row");
			currentPosition = savedInstanceState.getInt("current_position");
		
		} else {
			// Período inicial: dos últimos 7 dias até hoje.
			dataInicial = onLibrary.addDays(new Date(), -7);
			dataFinal = new Date();
			status = PedidoStatus.Todos;
		}
		
		accessController = RestrictionChecker.getInstance();
		
		pedido = Pedido.getCurrent();
		
		// The options menu, and so onOptionsItemSelected, is enabled only for the list without a
		// client filter.
		if(TextUtils.isEmpty(clienteCod)){
			setHasOptionsMenu(true);
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Atualiza estado do posicionamento na lista de registros.
		ListView list = getListView();
		
		// Positions count the header as 0. A row scrolled partly off the top gives a negative
		// offset: first visible row 12 shifted up by 30 px saves 12 and -30, and
		// setSelectionFromTop(12, -30) puts it back.
		currentRow = list.getFirstVisiblePosition();
		
		View vw = list.getChildAt(0);
		currentPosition = 0;
		if (vw != null)
			currentPosition = vw.getTop();
		
		outState.putString("cliente_cod", clienteCod);
		outState.putString("data_inicial", onLibrary.formatDate(dataInicial, DateFormatTo.Date));
		outState.putString("data_final", onLibrary.formatDate(dataFinal, DateFormatTo.Date));
		outState.putString("status_envio", status.toString());
		
		outState.putInt("current_page", currentPage);
		outState.putInt("current_row", currentRow);
		outState.putInt("current_position", currentPosition);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// List infinite scroll listener.
		scrollListener = new EndlessScrollListener();
		// The page must be stored before restartLoader, because onCreateLoader reads currentPage.
		scrollListener.setLoadMoreListener(new EndlessScrollListener.LoadMoreListener() {
			
			@Override
			public void onLoadMore(int page) {
				currentPage = page;
				
				getLoaderManager().restartLoader(0, null, PedidoListFragment.this);
			}
		});
		
		ListView list = getListView();
		list.setOnScrollListener(scrollListener);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		addFilterHeader();
		
		pedidoAdapter = new PedidoListAdapter(getActivity(), this, 
				!TextUtils.isEmpty(clienteCod));
		
		setListAdapter(pedidoAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_list_pesquisar, null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.pedido_list_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public Loader<PedidoCursor> onCreateLoader(int id, Bundle args) {
		// Pages hold 50 rows; every filter and the page are fixed into the loader when it is
		// built.
		return new PedidoLoader(getActivity(), pedido, 
				clienteCod, dataInicial, dataFinal, 
				status, 50, currentPage);
	}

	@Override
	public void onLoadFinished(Loader<PedidoCursor> loader, PedidoCursor data) {
		pedidoAdapter.changeCursor(data);

		// Cleared before restoring, so page loads triggered by scrolling do not jump back.
		if (pendingRestore) {
			// Restores position.
			pendingRestore = false;
			getListView().setSelectionFromTop(currentRow, currentPosition);
		}
	}

	@Override
	public void onLoaderReset(Loader<PedidoCursor> loader) {
		// Drops the cursor so the adapter no longer refers to the loader's data.
		pedidoAdapter.changeCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.menu_novo_pedido:
			openClienteSelection();
			break;
			
		case R.id.menu_pesquisar:
			// Search only vibrates and scrolls to the top, where the filter header sits.
			onLibrary.vibrateShort();
			scrollToTop();
			break;
		}
		
		// Returns the superclass result even for the items handled above.
		return super.onOptionsItemSelected(item);
	}
}
