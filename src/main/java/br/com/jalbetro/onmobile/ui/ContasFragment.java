/*
 * Lists accounts from Contas, for the client code passed in the arguments when there is one, and
 * shows three totals above the list, chosen by a spinner filter. onCreate sets up the Contas
 * loader, the adapter and any saved status, and onCreateView builds the spinner options and finds
 * the total views. atualizarLista runs from onResume and on every spinner pick, and it needs all
 * of these. The spinner listener turns the picked label into a status plus an optional day filter
 * (kind and value), and atualizarLista passes them to loadContas.
 */
package br.com.jalbetro.onmobile.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.ContasAdapter;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.Contas;
import br.com.jalbetro.onmobile.provider.Contas.ContasCursor;
import br.com.jalbetro.onmobile.provider.Contas.DiasFiltro;
import br.com.jalbetro.onmobile.provider.Contas.Status;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.util.ArrayList;
import java.util.List;

public class ContasFragment extends ListFragment {

	private Spinner spnFiltro;
	
	private TextView txtPrimeiraColuna;
	private TextView txtSegundaColuna;
	private TextView txtTerceiraColuna;
	
	private TextView lblPrimeiraColuna;
	private TextView lblSegundaColuna;
	private TextView lblTerceiraColuna;
	
	/**
	 * Default filter; replaced by the restored value in onCreate() when saved state exists.
	 */
	private Status status = Status.Abertas;
	/**
	 * The day filter kind and its value are set together by the spinner listener.
	 */
	private DiasFiltro diasFiltro = DiasFiltro.Desativado;
	private int diasFiltroValor = 0;
	/**
	 * Day threshold for the two extra overdue options; when it is 0 or less those options are not
	 * offered.
	 */
	private int diasVencimento = 0;
	
	private Contas contas;
	
	private List<String> opcoesFiltro;

	private String clienteCodigo;

	/**
	 * True when the arguments carry no client code or an empty one. It picks the spinner's closing
	 * options and is passed to the adapter.
	 */
	private boolean porCliente = false;
	
	private ContasAdapter cursorAdapter;
	private AppPreferences prefs;
	
	
	/**
	 * Queries with the current filter fields, then fills the three label/value pairs from totals
	 * read on the same Contas object after that query, and then swaps the adapter's cursor.
	 * Abertas and Vencidas share one layout: open in black, overdue in red, pending as the total.
	 */
	private void atualizarLista() {
		
		ContasCursor cursor = 
				contas.loadContas(clienteCodigo, status, diasFiltroValor, diasFiltro);

		switch (status) {
		case Abertas:
		case Vencidas:
			lblPrimeiraColuna.setText(R.string.abertas);
			txtPrimeiraColuna.setTextColor(Color.BLACK);

			lblSegundaColuna.setText(R.string.vencidas);
			txtSegundaColuna.setTextColor(Color.RED);
			
			lblTerceiraColuna.setText(R.string.total);
			
			txtPrimeiraColuna.setText(onLibrary.formatFloat(contas.getTotalAbertas()));
			txtSegundaColuna.setText(onLibrary.formatFloat(contas.getTotalVencidas()));
			txtTerceiraColuna.setText(onLibrary.formatFloat(contas.getTotalPendentes()));

			break;
		// Todas and Recebidas reuse the abertas and recebidas labels with the first value in red
		// but show different totals: Todas shows pendentes, pagas and geral, while Recebidas shows
		// devido, recebidas and pagas.
		case Todas:
			lblPrimeiraColuna.setText(R.string.abertas);
			txtPrimeiraColuna.setTextColor(Color.RED);

			lblSegundaColuna.setText(R.string.recebidas);
			txtSegundaColuna.setTextColor(Color.BLACK);
			
			lblTerceiraColuna.setText(R.string.total);
			
			txtPrimeiraColuna.setText(onLibrary.formatFloat(contas.getTotalPendentes()));
			txtSegundaColuna.setText(onLibrary.formatFloat(contas.getTotalPagas()));
			txtTerceiraColuna.setText(onLibrary.formatFloat(contas.getTotalGeral()));
			break;
		case Recebidas:
			lblPrimeiraColuna.setText(R.string.abertas);
			txtPrimeiraColuna.setTextColor(Color.RED);

			lblSegundaColuna.setText(R.string.recebidas);
			txtSegundaColuna.setTextColor(Color.BLACK);
			
			lblTerceiraColuna.setText(R.string.total);
			
			txtPrimeiraColuna.setText(onLibrary.formatFloat(contas.getTotalDevido()));
			txtSegundaColuna.setText(onLibrary.formatFloat(contas.getTotalRecebidas()));
			txtTerceiraColuna.setText(onLibrary.formatFloat(contas.getTotalPagas()));
			break;
		}
		
		// The new cursor reaches the adapter only after the totals are set, and the list then
		// scrolls back to its first row.
		cursorAdapter.changeCursor(cursor);
		
		getListView().setSelectionAfterHeaderView();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		atualizarLista();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the ordinal, which onCreate maps back through Status.values(), so reordering the
		// Status constants would restore a different filter.
		outState.putInt("crParametro", status.ordinal());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = AppPreferences.getInstance();
		
		// Sem valor específico, usa o número de dias padrão
		diasVencimento = prefs.clienteRnCrPzoBloq;
		// Example: a block period of 0 with an alert period of 5 gives diasVencimento 5, and
		// onCreateView then adds the two overdue-by-days options.
		if (prefs.clienteRnCrPzoBloq == 0) {
			diasVencimento = prefs.clienteRnCrPzoAlerta;
		}
		
		clienteCodigo = BaseActivity.bundleToIntent(getArguments()).getStringExtra("clienteCod");
		
		porCliente = TextUtils.isEmpty(clienteCodigo);
		
        contas = new Contas();

        cursorAdapter = new ContasAdapter(getActivity(), this, porCliente);

        setListAdapter(cursorAdapter);
        
        if (savedInstanceState != null) {
        	// Only the status comes back here; the day filter fields start from their initial
        	// values.
        	status = Status.values()[savedInstanceState.getInt("crParametro")];
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_contas, null);

        // Option order: abertas and vencidas, then the two day-threshold options when
        // diasVencimento is positive, then five due-date options when no client code was given,
        // otherwise recebidas and todas.
        opcoesFiltro = new ArrayList<String>();
        opcoesFiltro.add(getString(R.string.abertas));
        opcoesFiltro.add(getString(R.string.vencidas));
        
        if (diasVencimento > 0) {
        	opcoesFiltro.add(getString(R.string.vencidas_menos_dias, diasVencimento));
        	opcoesFiltro.add(getString(R.string.vencidas_mais_dias, diasVencimento));
        }
        
        if (porCliente) {
	        opcoesFiltro.add(getString(R.string.vencimento_hoje));
	        opcoesFiltro.add(getString(R.string.vencimento_em_1_dia));
	        opcoesFiltro.add(getString(R.string.vencimento_em_7_dias));
	        opcoesFiltro.add(getString(R.string.vencimento_em_15_dias));
	        opcoesFiltro.add(getString(R.string.vencimento_em_30_dias));
        } else {
	        opcoesFiltro.add(getString(R.string.recebidas));
	        opcoesFiltro.add(getString(R.string.todas));
        }
        
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        		getActivity(), android.R.layout.simple_spinner_item, opcoesFiltro);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);


        spnFiltro = (Spinner) root.findViewById(R.id.spnFiltro);
        spnFiltro.setPromptId(R.string.contas);
        spnFiltro.setAdapter(adapter);
        // The listener maps the picked option back by comparing its text with each resource
        // string, so the labels must stay distinct. The day labels are formatted with the same
        // diasVencimento that built the list, e.g. 10 on both sides.
        spnFiltro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Cleared first, so options without a day filter, such as abertas or recebidas,
				// drop any day filter left by an earlier pick.
				diasFiltro = DiasFiltro.Desativado;
				
				String filtro = opcoesFiltro.get(position);
				
				if (filtro.equalsIgnoreCase(getString(R.string.abertas))) {
					status = Status.Abertas;
				} else
				
				if (filtro.equalsIgnoreCase(getString(R.string.vencidas))) {
					status = Status.Vencidas;
				} else
				
				if (filtro.equalsIgnoreCase(getString(R.string.vencidas_menos_dias, diasVencimento))) {
					status = Status.Vencidas;
					diasFiltro = DiasFiltro.Menor;
					diasFiltroValor = diasVencimento;
				} else
				
				if (filtro.equalsIgnoreCase(getString(R.string.vencidas_mais_dias, diasVencimento))) {
					status = Status.Vencidas;
					diasFiltro = DiasFiltro.Maior;
					diasFiltroValor = diasVencimento;
				} else
				
				if (filtro.equalsIgnoreCase(getString(R.string.vencimento_hoje))) {
					status = Status.Abertas;
					diasFiltro = DiasFiltro.Igual;
					diasFiltroValor = 0;
				} else
				
				if (filtro.equalsIgnoreCase(getString(R.string.vencimento_em_1_dia))) {
					// The due-date options keep status Abertas with an Igual filter and store the
					// day count negated: 1 day gives -1, 7 gives -7, and today gives 0.
					status = Status.Abertas;
					diasFiltro = DiasFiltro.Igual;
					diasFiltroValor = -1;
				} else
				
				if (filtro.equalsIgnoreCase(getString(R.string.vencimento_em_7_dias))) {
					status = Status.Abertas;
					diasFiltro = DiasFiltro.Igual;
					diasFiltroValor = -7;
				} else
				
				if (filtro.equalsIgnoreCase(getString(R.string.vencimento_em_15_dias))) {
					status = Status.Abertas;
					diasFiltro = DiasFiltro.Igual;
					diasFiltroValor = -15;
				} else
				
				if (filtro.equalsIgnoreCase(getString(R.string.vencimento_em_30_dias))) {
					status = Status.Abertas;
					diasFiltro = DiasFiltro.Igual;
					diasFiltroValor = -30;
				} else
				
				if (filtro.equalsIgnoreCase(getString(R.string.recebidas))) {
					status = Status.Recebidas;
				} else
				
				if (filtro.equalsIgnoreCase(getString(R.string.todas))) {
					status = Status.Todas;
				}
				
				// Reloads on each pick. diasFiltroValor keeps its previous value when the new
				// option sets none.
				atualizarLista();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        // These six views must be found before atualizarLista runs from onResume or the listener,
        // since it writes to all of them.
        lblPrimeiraColuna = (TextView) root.findViewById(R.id.lblColuna1);
        lblSegundaColuna = (TextView) root.findViewById(R.id.lblColuna2);
        lblTerceiraColuna = (TextView) root.findViewById(R.id.lblColuna3);
        
        txtPrimeiraColuna = (TextView) root.findViewById(R.id.txtColuna1);
        txtSegundaColuna = (TextView) root.findViewById(R.id.txtColuna2);
        txtTerceiraColuna = (TextView) root.findViewById(R.id.txtColuna3);
		
		return root;
	}
}
