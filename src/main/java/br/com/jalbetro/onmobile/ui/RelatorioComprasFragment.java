/*
 * Shows a purchases report as a list whose header holds the filters: a date range, an operation
 * type, a grouping (clients, products, product groups or subgroups) and a choice between orders
 * and invoices. The filter state lives in the fields, is seeded or restored in onCreate and saved
 * in onSaveInstanceState. Lifecycle order matters: onCreateView binds the total views,
 * onActivityCreated builds the header, and onResume runs the first refreshReport. Every filter
 * listener writes its field and calls refreshReport, which queries SalesReportQueries, fills the
 * totals and swaps in a new cursor adapter.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.RelatorioClienteAdapter;
import app.adapter.RelatorioClienteComprasAdapter;
import app.adapter.RelatorioGrupoProdutoAdapter;
import app.adapter.RelatorioGrupoProdutoComprasAdapter;
import app.adapter.RelatorioProdutoAdapter;
import app.adapter.RelatorioProdutoComprasAdapter;
import app.adapter.RelatorioSubgrupoProdutoAdapter;
import app.adapter.RelatorioSubgrupoProdutoComprasAdapter;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.OperationTypeDao;
import br.com.jalbetro.onmobile.provider.SalesReportQueries;
import br.com.jalbetro.onmobile.provider.SalesReportQueries.ClientInvoiceReport;
import br.com.jalbetro.onmobile.provider.SalesReportQueries.ClientOrderReport;
import br.com.jalbetro.onmobile.provider.SalesReportQueries.GroupInvoiceReport;
import br.com.jalbetro.onmobile.provider.SalesReportQueries.GroupOrderReport;
import br.com.jalbetro.onmobile.provider.SalesReportQueries.ProductInvoiceReport;
import br.com.jalbetro.onmobile.provider.SalesReportQueries.ProductOrderReport;
import br.com.jalbetro.onmobile.provider.SalesReportQueries.SubgroupInvoiceReport;
import br.com.jalbetro.onmobile.provider.SalesReportQueries.SubgroupOrderReport;
import br.com.jalbetro.onmobile.ui.widget.DatePickerFragment;
import br.com.jalbetro.onmobile.util.onLibrary;
import br.com.jalbetro.onmobile.util.onLibrary.DateFormatTo;

import java.util.Calendar;
import java.util.Date;

public class RelatorioComprasFragment extends android.support.v4.app.ListFragment {
	private enum TipoRelatorio {
		/**
		 * Each label is read from string resources when the enum class is first loaded, so it
		 * follows the locale at that moment; this same text is what the spinner shows and what the
		 * saved state stores.
		 */
		Clientes(onLibrary.getContext().getString(R.string.clientes)), 
		Produtos(onLibrary.getContext().getString(R.string.produtos)), 
		GrupoProduto(onLibrary.getContext().getString(R.string.grupo_de_produtos)), 
		SubgrupoProduto(onLibrary.getContext().getString(R.string.subgrupo_de_produtos));
		
		private String value;
		TipoRelatorio(String val) {
			value = val;
		}
		
		/**
		 * Procura o tipo de relatório através do texto correspondente. Se não localizar retorna nulo.
		 * @param label texto do tipo de relatório
		 */
		public static TipoRelatorio findByLabel(String label) {
			for (TipoRelatorio tipo : values()) {
				// Compares against toString, that is the localized label, so a label saved under
				// another locale matches nothing and the method returns null.
				if (tipo.toString().equals(label)) return tipo;
			}
			return null;
		}
		
		/**
		 * ArrayAdapter displays items through toString, so the report spinner shows this label.
		 */
		@Override
		public String toString() {
			return value;
		}
	}
	/**
	 * Runs every report query; it is created in onCreate, so refreshReport cannot run before that.
	 */
	private SalesReportQueries provider;
	private Date dataInicial;
	private Date dataFinal;
	/**
	 * Operation type code passed to every query; an empty string on a fresh start.
	 */
	private String operacao;
	/**
	 * True picks the order queries and adapters, false the invoice ones; the two radio buttons
	 * keep it in step.
	 */
	private boolean relatorioPedido;
	private TipoRelatorio tipoRelatorio;
	/**
	 * Both total views are bound in onCreateView and rewritten by each refreshReport call.
	 */
	private TextView txtQtdeTotal;
	private TextView txtVrTotal;
	private TextView textToUpdate; //Qual Textview que devemos atualizar a data selecionada.

	/**
	 * Rebuilds the list for the current filters: one query per combination of tipoRelatorio and
	 * relatorioPedido, eight in all, then totals and a fresh adapter bound to the new cursor.
	 * Needs onCreate and onCreateView to have run, since it uses provider and the total views.
	 */
	private void refreshReport() {
		// The old adapter is kept so its cursor is closed only after the new adapter replaces it;
		// closing it first would leave the list reading a closed cursor.
		final ListAdapter anterior = getListAdapter();
		switch (tipoRelatorio) {
		case Clientes:
			if (relatorioPedido) {
				final ClientOrderReport report = provider.getClientOrderSummary(dataInicial, dataFinal, operacao);
				// The activity manages the new cursor until the next refresh releases it below.
				getActivity().startManagingCursor(report.getCursor());
				txtQtdeTotal.setText(report.getTotalQuantity());
				txtVrTotal.setText(report.getTotalValue());
				RelatorioClienteAdapter adapter = new RelatorioClienteAdapter(getActivity(), this, report.getTotalValue());
				adapter.changeCursor(report.getCursor());
				this.setListAdapter(adapter);
			} else {
				final ClientInvoiceReport report = provider.getClientInvoiceSummary(dataInicial, dataFinal, operacao);
				getActivity().startManagingCursor(report.getCursor());
				txtQtdeTotal.setText(report.getTotalQuantity());
				txtVrTotal.setText(report.getTotalValue());
				RelatorioClienteComprasAdapter adapter = new RelatorioClienteComprasAdapter(getActivity(), this, report.getTotalValue());
				adapter.changeCursor(report.getCursor());
				this.setListAdapter(adapter);
			}
			break;
		case Produtos:
			if (relatorioPedido) {
				final ProductOrderReport report = provider.getProductOrderSummary(dataInicial, dataFinal, operacao);
				getActivity().startManagingCursor(report.getCursor());
				txtQtdeTotal.setText(report.getTotalQuantity());
				txtVrTotal.setText(report.getTotalValue());
				RelatorioProdutoAdapter adapter = new RelatorioProdutoAdapter(getActivity(), report.getTotalValue());
				adapter.changeCursor(report.getCursor());
				this.setListAdapter(adapter);
			} else {
				final ProductInvoiceReport report = provider.getProductInvoiceSummary(dataInicial, dataFinal, operacao);
				getActivity().startManagingCursor(report.getCursor());
				txtQtdeTotal.setText(report.getTotalQuantity());
				txtVrTotal.setText(report.getTotalValue());
				RelatorioProdutoComprasAdapter adapter = new RelatorioProdutoComprasAdapter(getActivity(), report.getTotalValue());
				adapter.changeCursor(report.getCursor());
				this.setListAdapter(adapter);
			}

			break;
		case GrupoProduto:
			if (relatorioPedido) {
				final GroupOrderReport report = provider.getGroupOrderSummary(dataInicial, dataFinal, operacao);
				getActivity().startManagingCursor(report.getCursor());
				txtQtdeTotal.setText(report.getTotalQuantity());
				txtVrTotal.setText(report.getTotalValue());
				RelatorioGrupoProdutoAdapter adapter = new RelatorioGrupoProdutoAdapter(getActivity(), report.getTotalValue());
				adapter.changeCursor(report.getCursor());
				this.setListAdapter(adapter);
			} else {
				final GroupInvoiceReport report = provider.getGroupInvoiceSummary(dataInicial, dataFinal, operacao);
				getActivity().startManagingCursor(report.getCursor());
				txtQtdeTotal.setText(report.getTotalQuantity());
				txtVrTotal.setText(report.getTotalValue());
				RelatorioGrupoProdutoComprasAdapter adapter = new RelatorioGrupoProdutoComprasAdapter(getActivity(), report.getTotalValue());
				adapter.changeCursor(report.getCursor());
				this.setListAdapter(adapter);
			}
			break;
		case SubgrupoProduto:
			if (relatorioPedido) {
				final SubgroupOrderReport report = provider.getSubgroupOrderSummary(dataInicial, dataFinal, operacao);
				getActivity().startManagingCursor(report.getCursor());
				txtQtdeTotal.setText(report.getTotalQuantity());
				txtVrTotal.setText(report.getTotalValue());
				RelatorioSubgrupoProdutoAdapter adapter = new RelatorioSubgrupoProdutoAdapter(getActivity(), report.getTotalValue());
				adapter.changeCursor(report.getCursor());
				this.setListAdapter(adapter);
			} else {
				final SubgroupInvoiceReport report = provider.getSubgroupInvoiceSummary(dataInicial, dataFinal, operacao);
				getActivity().startManagingCursor(report.getCursor());
				txtQtdeTotal.setText(report.getTotalQuantity());
				txtVrTotal.setText(report.getTotalValue());
				RelatorioSubgrupoProdutoComprasAdapter adapter = new RelatorioSubgrupoProdutoComprasAdapter(getActivity(), report.getTotalValue());
				adapter.changeCursor(report.getCursor());
				this.setListAdapter(adapter);
			}
			break;
		}
		// Only a CursorAdapter with a cursor has anything to release; on the first call the list
		// has no adapter and this is skipped. The cursor leaves the activity's managed set before
		// it is closed so the activity no longer handles it.
		if (anterior instanceof CursorAdapter && ((CursorAdapter) anterior).getCursor() != null) {
			final Cursor cursorAnterior = ((CursorAdapter) anterior).getCursor();
			getActivity().stopManagingCursor(cursorAnterior);
			cursorAnterior.close();
		}
	}
	/**
	 * Cria a tela de filtros dos relatórios
	 */
	private void setupFilters() {
		// Inflated without a parent because it becomes a list header, added at the end of this
		// method.
		LinearLayout filters = (LinearLayout) getActivity().getLayoutInflater().inflate(
				R.layout.pesquisar_relatorio_compras, null);
		// Data Inicial
		final TextView txtDataInicial = (TextView) filters.findViewById(R.id.txtDataInicial);
		txtDataInicial.setText(onLibrary.formatDate(dataInicial, DateFormatTo.Date));
		// Data Final
		final TextView txtDataFinal = (TextView) filters.findViewById(R.id.txtDataFinal);
		txtDataFinal.setText(onLibrary.formatDate(dataFinal, DateFormatTo.Date));
		// Função que será chamada pelo Dialog quando o usuário selecionar a nova data
		final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				try {
					// DatePicker and Calendar both count months from zero, so monthOfYear passes
					// through unchanged; fields not set keep the current time of day.
					final Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					final Date datetime = cal.getTime();
					
					// The field's previous date is kept so it can be put back if the new range is
					// invalid.
					final Date datetimeOld = onLibrary.parseDate(textToUpdate.getText().toString(), DateFormatTo.Date);
					textToUpdate.setText(onLibrary.formatDate(datetime, DateFormatTo.Date));
					// Both bounds are read back from the text fields, so the one not being edited
					// keeps its shown value; these locals shadow the fields, hence the qualified
					// assignments below.
					final Date dataInicial = onLibrary.parseDate(txtDataInicial.getText().toString(), DateFormatTo.Date);
					final Date dataFinal = onLibrary.parseDate(txtDataFinal.getText().toString(), DateFormatTo.Date);
					// For example, with the final date on the 5th, picking the 10th as initial
					// date puts initial after final: a toast is shown, the old text restored, and
					// the report is left as it was. Equal dates are accepted.
					if (dataInicial.after(dataFinal)) {
						Toast.makeText(getActivity(), getString(R.string.data_inicial_maior_data_final), Toast.LENGTH_SHORT).show();
						textToUpdate.setText(onLibrary.formatDate(datetimeOld, DateFormatTo.Date));
					} else {
						// The fields change only for a valid range, and the report is rebuilt from
						// them.
						RelatorioComprasFragment.this.dataInicial = dataInicial;
						RelatorioComprasFragment.this.dataFinal = dataFinal;
						refreshReport();
						textToUpdate.setText(onLibrary.formatDate(datetime, DateFormatTo.Date));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		// Botão Data Inicial
		filters.findViewById(R.id.data_inicial).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Chama o Dialog para seleção da data
				textToUpdate = txtDataInicial;
				final DatePickerFragment picker = new DatePickerFragment(textToUpdate.getText().toString(), listener);
				picker.show(getFragmentManager(), null);
			}
		});
		// Botão Data Final
		filters.findViewById(R.id.data_final).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Chama o Dialog para seleção da data
				textToUpdate = txtDataFinal;
				final DatePickerFragment picker = new DatePickerFragment(textToUpdate.getText().toString(), listener);
				picker.show(getFragmentManager(), null);
			}
		});
		// Cria um adapter com os tipos de operação padrão
		final OperationTypeDao.OperationTypeCursor operacoes = new OperationTypeDao().queryOperations(true);
		getActivity().startManagingCursor(operacoes);
		// Each row shows the TIPOOPERACAO_DESCRICAO column; SimpleCursorAdapter needs the cursor
		// to carry an _id column.
		final SimpleCursorAdapter adapterOperacao = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_spinner_item, operacoes, new String[] { "TIPOOPERACAO_DESCRICAO" },
				new int[] { android.R.id.text1 });
		adapterOperacao.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final Spinner spnOperacao = (Spinner) filters.findViewById(R.id.spnOperacao);
		spnOperacao.setPromptId(R.string.operacao);
		spnOperacao.setAdapter(adapterOperacao);
		// Preselects the row whose id equals the saved operacao; with the default empty string no
		// row matches and the spinner stays on its first row. If several rows matched, the last
		// one would win.
		for (int i = 0; i < operacoes.getCount(); i++) {
			operacoes.moveToPosition(i);
			if (operacao != null && operacao.equals(operacoes.getId())) spnOperacao.setSelection(i);
		}
		spnOperacao.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The shared cursor is repositioned to read the selected row's id, so its position
				// changes with every selection.
				operacoes.moveToPosition(pos);
				operacao = operacoes.getId();
				refreshReport();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Tipo de Relatório
		final ArrayAdapter<TipoRelatorio> adapterRelatorioTipo = new ArrayAdapter<TipoRelatorio>(getActivity(),
				android.R.layout.simple_spinner_item, TipoRelatorio.values());
		adapterRelatorioTipo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final Spinner spnRelatorio = (Spinner) filters.findViewById(R.id.spnRelatorio);
		spnRelatorio.setPromptId(R.string.relatorios);
		spnRelatorio.setAdapter(adapterRelatorioTipo);
		// getPosition matches by equals, so the enum constant itself locates its row.
		spnRelatorio.setSelection(adapterRelatorioTipo.getPosition(tipoRelatorio));
		spnRelatorio.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				tipoRelatorio = adapterRelatorioTipo.getItem(pos);
				refreshReport();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Inicializa os RadioButtons de Pedido ou Compras
		final RadioButton rbPedidos = (RadioButton) filters.findViewById(R.id.rbPedidos);
		rbPedidos.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each radio button reacts only when it becomes checked, so switching between them
				// triggers one refresh, not two.
				if (isChecked) {
					relatorioPedido = true;
					refreshReport();
				}
			}
		});
		final RadioButton rbCompras = (RadioButton) filters.findViewById(R.id.rbCompras);
		// Checked before its listener is attached, so restoring the invoice choice does not
		// refresh during setup; nothing here checks rbPedidos.
		if (!relatorioPedido) rbCompras.setChecked(true);
		rbCompras.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					relatorioPedido = false;
					refreshReport();
				}
			}
		});

		// The filters become the list's first header, which scrollToTop relies on; this runs from
		// onActivityCreated, before onResume sets any adapter, as older ListView versions require
		// headers to be added before setAdapter.
		final ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.addHeaderView(filters);		
	}
	/**
	 * Faz refresh da tela quando retorna
	 */
    @Override
    public void onResume() {
        super.onResume();
        // Requerying on each resume picks up data changed while the screen was away; it is also
        // the first refresh once the header exists.
        refreshReport();
    } 
	
	/**
	 * Move a lista para o inicio. Para poder acessar os filtros da pesquisa.
	 */
	public void scrollToTop() {
		// Position 0 is the filters header.
		final ListView list = getListView();
		list.clearFocus();
		// Posted so setSelection runs on a later pass of the UI thread, after clearFocus has taken
		// effect.
		list.post(new Runnable() {
			@Override
			public void run() {
				list.setSelection(0);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored values come from onSaveInstanceState: dates as formatted text, the report type
		// by its label.
		if (savedInstanceState != null) {
			dataInicial = onLibrary.parseDate(savedInstanceState.getString("data_inicial"),
					DateFormatTo.Date);
			dataFinal = onLibrary.parseDate(savedInstanceState.getString("data_final"), DateFormatTo.Date);
			operacao = savedInstanceState.getString("tipooperacao_cod");
			tipoRelatorio = TipoRelatorio.findByLabel(savedInstanceState.getString("tipo_relatorio"));
			// A label from another locale or a missing key yields null, which falls back to the
			// client report.
			if (tipoRelatorio == null) tipoRelatorio = TipoRelatorio.Clientes;
			// Defaults to orders when the key is absent.
			relatorioPedido = savedInstanceState.getBoolean("pedido_efetuado", true);
		} else {
			// Fresh start: a range from seven days ago to now, no operation code, the client
			// report of orders.
			dataInicial = onLibrary.addDays(new Date(), -7);
			dataFinal = new Date();
			operacao = "";
			tipoRelatorio = TipoRelatorio.Clientes;
			relatorioPedido = true;
		}
		this.provider = new SalesReportQueries();
		this.setHasOptionsMenu(true); // Seta que o Fragmento possui Menu
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Dates are saved as formatted text, so only what that format keeps survives a restore.
		outState.putString("data_inicial", onLibrary.formatDate(dataInicial, DateFormatTo.Date));
		outState.putString("data_final", onLibrary.formatDate(dataFinal, DateFormatTo.Date));
		outState.putString("tipooperacao_cod", operacao);
		// Stores the localized label, which findByLabel reads back in onCreate.
		outState.putString("tipo_relatorio", tipoRelatorio.toString());
		outState.putBoolean("pedido_efetuado", relatorioPedido);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built here rather than in onCreateView because getListView needs the fragment's view to
		// exist and the setup needs the activity for its inflater and cursors.
		this.setupFilters();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_pesquisar:
			// The search item vibrates and scrolls back to the filters header; the event still
			// goes on to super, whose result is returned.
			onLibrary.vibrateShort();
			scrollToTop();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must supply the list the ListFragment uses as well as both total views; it is
		// inflated without attaching to container.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_relatorio_compras, null);

		// Inicializa o TextView dos totais.
		txtQtdeTotal = (TextView) root.findViewById(R.id.txtQtdeTotal);
		txtVrTotal = (TextView) root.findViewById(R.id.txtVrTotal);
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the menu holding menu_pesquisar, which onOptionsItemSelected handles.
		inflater.inflate(R.menu.relatorio_compras_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

}
