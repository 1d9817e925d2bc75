/*
 * Shows the registered companies, with an add button that opens the company form. The adapter is
 * built once in onCreate from the shared Empresas instance and attached in onResume. The list is
 * therefore reattached each time the form is popped off the back stack.
 */
package br.com.jalbetro.onmobile.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.EmpresaAdapter;
import br.com.jalbetro.onmobile.prefs.Empresas;

public class EmpresasFragment extends ListFragment {

	private EmpresaAdapter empresasAdapter;

	private void abrirCadastro() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_up_in, R.anim.slide_down_out,
				R.anim.slide_up_in, R.anim.slide_down_out);
		// No arguments are given, so the form starts in create mode. addToBackStack lets the
		// form's save and cancel pop back here, and the same slide animations play in reverse on
		// pop.
		transaction.replace(R.id.root_container, new EmpresaFragment());
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setListAdapter(empresasAdapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Empresas empresas = Empresas.getInstance();
		
		// Built once here from the shared Empresas instance and attached to the list in onResume().
		empresasAdapter = new EmpresaAdapter(getActivity(), this, empresas);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_menubar, null);
		
		View button = root.findViewById(R.id.add_button);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirCadastro();
			}
		});
		
		// Text the list shows when the adapter has no rows.
		TextView textEmpty = (TextView) root.findViewById(android.R.id.empty);
		textEmpty.setText(R.string.nenhuma_empresa_cadastrada);
		
		return root;
	}
}
