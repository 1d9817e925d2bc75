/*
 * Lists the visit results stored for one client and the current seller, with an add button that
 * opens PositivacaoCadastroFragment for a new entry. onCreate builds the adapter over a managed
 * cursor. onResume requeries it, so rows saved in the form appear on return. Whether the add bar
 * shows depends on the positivacao preference.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.adapter.PositivacaoListAdapter;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.Positivacao;
import br.com.jalbetro.onmobile.provider.Positivacao.PositivacaoCursor;

public class PositivacaoListFragment extends ListFragment {
	private String codigoCliente;
	private PositivacaoListAdapter cursorAdapter;

	/**
	 * Passes only clienteCod, so the form gets no positivacaoData and starts a new entry. The form
	 * replaces the tab content and is added to the back stack, which fechar pops on save.
	 */
	private void novaPositivacao() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		Fragment newFragment = new PositivacaoCadastroFragment();
		Bundle args = new Bundle();
		args.putString("clienteCod", codigoCliente);
		newFragment.setArguments(args);

        ft.setCustomAnimations(R.anim.slide_up_in, R.anim.slide_down_out, R.anim.slide_up_in, R.anim.slide_down_out);
        ft.replace(android.R.id.tabcontent, newFragment);
        ft.addToBackStack(null);
        ft.commit();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the rows on every resume, including after the form is popped, and then
		// reattaches the adapter.
		cursorAdapter.getCursor().requery();
		setListAdapter(cursorAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment arguments are read through BaseActivity.bundleToIntent.
		Intent intent = BaseActivity.bundleToIntent(getArguments());
		this.codigoCliente = intent.getStringExtra("clienteCod");

		Positivacao positivacao = new Positivacao();
		PositivacaoCursor cursor = positivacao.queryByVendedorCliente(AppPreferences
				.getInstance().vendedorCod, codigoCliente);
		// Managed by the activity, so the cursor's lifecycle follows the activity rather than this
		// fragment.
		getActivity().startManagingCursor(cursor);
		cursorAdapter = new PositivacaoListAdapter(getActivity(), this);
		cursorAdapter.changeCursor(cursor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup main = (ViewGroup) inflater.inflate(
				R.layout.fragment_list_menubar, null);

		// With the preference off, the whole menubar is hidden, not just the add button.
		if (AppPreferences.getInstance().positivacao) {
			ImageButton ibtAdd = (ImageButton) main.findViewById(R.id.add_button);
			ibtAdd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					novaPositivacao();
				}
			});
		} else {
			main.findViewById(R.id.menubar).setVisibility(View.GONE);
		}

		TextView lblEmpty = (TextView) main.findViewById(android.R.id.empty);
		lblEmpty.setText(R.string.cliente_sem_positivacao);

		return main;
	}
}
