/*
 * Shows the boletos of one NFe as a list, with a header built from the fragment arguments, and
 * sends boletos on to printer selection. onCreate reads the arguments and creates the list and
 * adapter. onResume reloads the list by the NFe code on every return to the screen. Tapping a row
 * prints that one boleto. The print menu item prints every boleto, repeated by its quantity. Both
 * paths go through printBoletos, which passes the chosen list to SelecionarImpressoraActivity.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.NFeBoletoAdapter;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.NFeBoleto;
import br.com.jalbetro.onmobile.provider.NFeBoletoList;
import br.com.jalbetro.onmobile.ui.phone.SelecionarImpressoraActivity;
import br.com.jalbetro.onmobile.util.SerializableHolder;

public class ImprimirBoletoFragment extends ListFragment {

	/**
	 * Created once in onCreate and refilled on each onResume; the adapter holds this same
	 * instance, so list positions in onListItemClick index straight into it.
	 */
	private NFeBoletoList boletos;
	private NFeBoletoAdapter boletoAdapter;

	private String nfeCod;
	private String dataEnvioCod;
	private String cliente;
	private String operacao;
	private String condicao;
	private String vrTotal;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent; the ListFragment host attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_list_imprimir, null);

		TextView txtCodigoDataEnvio = (TextView) view.findViewById(R.id.txtCodigoDataEnvio);
		TextView txtCliente = (TextView) view.findViewById(R.id.txtCliente);
		TextView txtOperacao = (TextView) view.findViewById(R.id.txtOperacao);
		TextView txtCondicao = (TextView) view.findViewById(R.id.txtCondicao);
		TextView txtVrTotal = (TextView) view.findViewById(R.id.txtVrTotal);

		// These fields were filled from the arguments in onCreate, which always runs before
		// onCreateView; a missing argument key leaves the field null.
		txtCodigoDataEnvio.setText(dataEnvioCod);
		txtCliente.setText(cliente);
		txtOperacao.setText(operacao);
		txtCondicao.setText(condicao);
		txtVrTotal.setText(vrTotal);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Only the print item is handled here; any other item goes straight to super.
		if (itemId == R.id.menu_imprimir) {

			NFeBoletoList boletosImprimir = new NFeBoletoList();
			// Each boleto is added getQuantidade() times, so one with quantity 3 appears three
			// times in the print list, and one with quantity 0 is not printed.
			for (NFeBoleto boleto : boletos) {
				for (int i = 0; i < boleto.getQuantidade(); i++) {
					boletosImprimir.add(boleto);
        }
    		}

			printBoletos(boletosImprimir);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments every header field and nfeCod stay null, and onResume then loads with
		// a null code.
		Bundle args = this.getArguments();
		if (args != null) {
			nfeCod = args.getString("codNFe");
			dataEnvioCod = args.getString("codigoDataEnvio");
			cliente = args.getString("cliente");
			operacao = args.getString("operacao");
			condicao = args.getString("condicao");
			vrTotal = args.getString("vrTotal");
		}

		// Starts empty; it is filled only in onResume.
		boletos = new NFeBoletoList();
		boletoAdapter = new NFeBoletoAdapter(getActivity());
		setListAdapter(boletoAdapter);
		
		// Without this, onCreateOptionsMenu is never called and the print item does not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Atualiza a lista de boletos.
		boletos.load(nfeCod);
		// Because the reload runs on every resume, returning from the printer screen shows fresh
		// data.
		boletoAdapter.setBoletos(boletos);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// A tap prints a single copy of the tapped boleto and ignores its quantity.
		NFeBoletoList boletosImprimir = new NFeBoletoList();
		boletosImprimir.add(boletos.get(position));
		printBoletos(boletosImprimir);
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.imprimir_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void printBoletos(NFeBoletoList boletosImprimir) {
		// The list is wrapped in a SerializableHolder under "filesToPrint", the key the printer
		// activity must read; the title extra is the localized "select printer" prompt.
		Intent intent = new Intent(getActivity(), SelecionarImpressoraActivity.class);
		intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.selecionar_impressora));

		SerializableHolder holder = new SerializableHolder(boletosImprimir);
		intent.putExtra("filesToPrint", holder);

		startActivity(intent);
	}

}
