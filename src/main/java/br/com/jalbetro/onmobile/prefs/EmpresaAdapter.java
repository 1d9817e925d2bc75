/*
 * Shows a list of companies from an Empresas collection as rows with their CNPJ and name, and
 * reuses row views through a holder kept in each view's tag. Tapping a row swaps an
 * EmpresaFragment into the root container and adds the swap to the back stack. The fragment gets
 * the row position as "empresaIndex". The delete button asks for confirmation first. On yes it
 * removes the company, saves with the static Empresas.gravar(), shows a toast with the outcome and
 * refreshes the list.
 */
package br.com.jalbetro.onmobile.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.EmpresaFragment;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;

public class EmpresaAdapter extends BaseAdapter {

	private Context context;
	private Empresas empresas;
	private LayoutInflater inflater;
	private Fragment fragment;

	public EmpresaAdapter(Context context, Fragment fragment, Empresas empresas) {
		this.context = context;
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
		this.empresas = empresas;
	}

	@Override
	public int getCount() {
		return empresas.size();
	}

	@Override
	public Object getItem(int i) {
		return empresas.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is only the position, so ids shift after a removal.
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_empresa, viewgroup, false);
			holder = new ViewHolder();

			holder.cnpj = (TextView) view.findViewById(R.id.txtCNPJ);
			holder.name = (TextView) view.findViewById(R.id.txtEmpresa);
			holder.deleteButton = (ImageButton) view.findViewById(R.id.btnExcluir);
			view.setTag(holder);
		} else {
			// Both listeners below are set again on every bind, so a recycled row acts on its
			// current position and company.
			holder = (ViewHolder) view.getTag();
		}

		final Empresa empresa = empresas.get(position);
		String cnpj = empresa.getCnpj();
		String name = empresa.getNome();

		holder.cnpj.setText(cnpj);
		holder.name.setText(name);

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
				
				Fragment f = new EmpresaFragment();
				Bundle bundle = new Bundle();
				// Only the index is passed, so it points to the same company only while the list
				// order stays unchanged.
				bundle.putInt("empresaIndex", position);
				f.setArguments(bundle);

				ft.setCustomAnimations(R.anim.slide_up_in, R.anim.slide_down_out, R.anim.slide_up_in, R.anim.slide_down_out);
				ft.replace(R.id.root_container, f);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		
		holder.deleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The removal happens before saving, so if the save fails the entry stays
						// removed in memory and only the failure toast differs.
						empresas.remove(empresa);
						
						if (Empresas.gravar()) {
							Toast.makeText(context, context.getString(R.string.alteracoes_gravadas_com_sucesso),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, context.getString(R.string.falha_gravar_alteracoes),
									Toast.LENGTH_SHORT).show();
						}
						
						EmpresaAdapter.this.notifyDataSetChanged();
					}
				};
				ConfirmDialogFragment alert =
						new ConfirmDialogFragment(context.getString(R.string.confirma),
								context.getString(R.string.deseja_remover_empresa),
								context.getString(R.string.sim), listener, context.getString(R.string.nao), null);
				alert.show(fragment.getFragmentManager(), null);
			}});

		return view;
	}

	/**
	 * Keeps the row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder {
		TextView cnpj;
		TextView name;
		ImageButton deleteButton;
	}

}
