/*
 * Lists the extended observations of the current order. The add button is wired only while the
 * order is NaoEnviado; otherwise the menu bar is hidden. Adding needs an operation code on the
 * order. When one is set, an ObsEstendidasFragment replaces the tab content and goes on the back
 * stack, so Back returns to this list.
 */
package br.com.jalbetro.onmobile.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.ObsEstendidaAdapter;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoObsList;

public class PedidoObservacoesFragment extends ListFragment {

	private Pedido pedido;
	private PedidoObsList pedidoObservacoesList;
	private ObsEstendidaAdapter observacoesAdapter;

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is attached again on every resume.
		setListAdapter(observacoesAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pedido = Pedido.getCurrent();
		pedidoObservacoesList = pedido.getObservations();
		// The adapter also receives this fragment.
		observacoesAdapter = new ObsEstendidaAdapter(getActivity(), this,
				pedidoObservacoesList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_list_menubar, null);
		LinearLayout menubar = (LinearLayout) view.findViewById(R.id.menubar);

		// Status is checked only when the view is built, so the add button reflects the status at
		// that moment.
		if (pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado) {
			ImageButton btn = (ImageButton) view.findViewById(R.id.add_button);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adicionarObservacao();
				}
			});
		} else {
			menubar.setVisibility(View.GONE);
		}

		TextView txtEmpty = (TextView) view.findViewById(android.R.id.empty);
		txtEmpty.setText(R.string.pedido_sem_observacoes);

		return view;
	}

	// ações solicitadas pelo 'add_button'
	private void adicionarObservacao() {

		// Without an operation code a toast asks the user to choose one, and no form opens.
		if (TextUtils.isEmpty(pedido.getOperationCode())) {
			Toast.makeText(getActivity(),
					getString(R.string.escolha_operacao), Toast.LENGTH_SHORT)
					.show();
		} else {
			Bundle args = new Bundle();
			args.putString("obsPadraoCod", "");
			Fragment form = new ObsEstendidasFragment();
			form.setArguments(args);
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			// The slide animations are given in enter, exit, pop-enter, pop-exit order, so going
			// back reverses the transition.
			transaction.setCustomAnimations(R.anim.slide_up_in,
					R.anim.slide_down_out, R.anim.slide_up_in,
					R.anim.slide_down_out);
			// The host layout must contain android.R.id.tabcontent; addToBackStack lets Back pop
			// the form and restore this list.
			transaction.replace(android.R.id.tabcontent, form);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
}
