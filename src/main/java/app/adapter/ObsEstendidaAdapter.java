/*
 * Displays the observation fields of the current order as list rows whose visible sections depend
 * on each field's domain: a plain value, a range with an optional end, or two labelled values.
 * Labels come from the field's options array or from a string resource. While the order captured
 * at construction is unsent, tapping a row opens ObsEstendidasFragment for that field in the tab
 * content area. In that state a delete button also removes the field from the shared list after
 * confirmation; otherwise the button is hidden.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.ObsCampo;
import br.com.jalbetro.onmobile.provider.ObsPadrao;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoObsList;
import br.com.jalbetro.onmobile.ui.ObsEstendidasFragment;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

public class ObsEstendidaAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	/**
	 * Held by reference, so removals made here change the list object the caller passed in.
	 */
	private PedidoObsList obsList;
	private Context context;
	private Fragment fragment;
	/**
	 * Taken once from Pedido.getCurrent() at construction; its status decides whether rows can be
	 * edited and deleted.
	 */
	private Pedido pedido;
	private AppPreferences prefs;

	public ObsEstendidaAdapter(Context context, Fragment fragment, PedidoObsList obsList) {
		this.context = context;
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
		this.obsList = obsList;	
		pedido = Pedido.getCurrent();
		prefs = AppPreferences.getInstance();
	}

	@Override
	public int getCount() {
		return obsList.size();
	}

	@Override
	public Object getItem(int position) {
		return obsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ObsEstendidaViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_obs_estendidas, parent, false);
			holder = new ObsEstendidaViewHolder();
			holder.observacoes = (TextView) convertView.findViewById(R.id.txtObservacoes);
			holder.faixaLayout = (LinearLayout) convertView.findViewById(R.id.view_faixa);
			holder.faixaLabel = (TextView) convertView.findViewById(R.id.lblObsFaixa);
			holder.faixaText = (TextView) convertView.findViewById(R.id.txtObsFaixa);	
			holder.faixaComplLayout = (LinearLayout) convertView.findViewById(R.id.view_faixa_compl);
			holder.faixaComplText = (TextView) convertView.findViewById(R.id.txtFaixaCompl);			
			holder.valorDescricaoLayout = (LinearLayout) convertView.findViewById(R.id.view_valor_descricao);
			holder.valorLabel1 = (TextView) convertView.findViewById(R.id.lblValor1);
			holder.valorLabel2 = (TextView) convertView.findViewById(R.id.lblValor2);
			holder.valorLayout = (LinearLayout) convertView.findViewById(R.id.view_valor);
			holder.valorText1 = (TextView) convertView.findViewById(R.id.txtValor1);
			holder.valorText2 = (TextView) convertView.findViewById(R.id.txtValor2);
			holder.deleteButton = (ImageButton) convertView.findViewById(R.id.btnExcluir);
			convertView.setTag(holder);
		} else {
			holder = (ObsEstendidaViewHolder) convertView.getTag();
		}
		
		final ObsCampo obsCampo = obsList.get(position);	
		// Empty by default, so domains that set no label, such as Faixa, show blank labels.
		String valor1Label = "", valor2Label = "";
		
		// Visibility is set here on each bind because recycled rows keep the settings of the field
		// shown before.
		switch (obsCampo.getDominio()) {
			case Padrao: {
					holder.faixaLayout.setVisibility(View.GONE);
					// The value section shows only when the complement is not disabled and a value
					// is present; a disabled complement hides it even when a value exists.
					if (obsCampo.getTipoComplemento() == ObsPadrao.ComplementoTipo.Desativado || TextUtils.isEmpty(obsCampo.getValor())) {
						holder.valorDescricaoLayout.setVisibility(View.GONE);
						holder.valorLayout.setVisibility(View.GONE);
					} else {
						holder.valorDescricaoLayout.setVisibility(View.VISIBLE);
						holder.valorLayout.setVisibility(View.VISIBLE);
						holder.valorLabel2.setVisibility(View.GONE);
						holder.valorText2.setVisibility(View.GONE);			
					}
					valor1Label = onLibrary.getStringRes(R.string.complemento);
				}
				break;
			case Alfanumerico:
			case Numerico:
			case Data:
			case Hora:
			case DataHora:
			case Telefone:
				holder.faixaLayout.setVisibility(View.GONE);
				holder.valorDescricaoLayout.setVisibility(View.VISIBLE);
				holder.valorLayout.setVisibility(View.VISIBLE);
				holder.valorLabel2.setVisibility(View.GONE);
				holder.valorText2.setVisibility(View.GONE);			
				// Single-value domains take their label from the first option, so getOpcoes() must
				// have at least one entry.
				valor1Label = obsCampo.getOpcoes()[0];
				break;
			case Faixa: {
					holder.faixaLayout.setVisibility(View.VISIBLE);
					holder.valorDescricaoLayout.setVisibility(View.GONE);
					holder.valorLayout.setVisibility(View.GONE);
					// The end-of-range line appears only when an end value exists.
					if (TextUtils.isEmpty(obsCampo.getFaixaFim())) {
						holder.faixaComplLayout.setVisibility(View.GONE);
					} else {
						holder.faixaComplLayout.setVisibility(View.VISIBLE);
					}
				}
				break;
			case FaixaAlfanumerico:
			case FaixaNumerico:
			case FaixaData:
			case FaixaHora:
			case FaixaDataHora: {
					holder.faixaLayout.setVisibility(View.VISIBLE);
					holder.valorDescricaoLayout.setVisibility(View.VISIBLE);
					holder.valorLayout.setVisibility(View.VISIBLE);
					holder.valorLabel2.setVisibility(View.GONE);
					holder.valorText2.setVisibility(View.GONE);
					// Range-with-value domains label the value with the second option, so their
					// options need at least two entries.
					valor1Label = obsCampo.getOpcoes()[1];
					if (TextUtils.isEmpty(obsCampo.getFaixaFim())) {
						holder.faixaComplLayout.setVisibility(View.GONE);
					} else {
						holder.faixaComplLayout.setVisibility(View.VISIBLE);
					}
				}
				break;
			case DataAlfanumerico:
			// Both values are shown, labelled by the first and second options in that order.
			case DataNumerico: {
					holder.faixaLayout.setVisibility(View.GONE);
					holder.valorDescricaoLayout.setVisibility(View.VISIBLE);
					holder.valorLayout.setVisibility(View.VISIBLE);
					holder.valorLabel2.setVisibility(View.VISIBLE);
					holder.valorText2.setVisibility(View.VISIBLE);
					valor1Label = obsCampo.getOpcoes()[0];
					valor2Label = obsCampo.getOpcoes()[1];					
				}
				break;
		}

		// All texts are filled regardless of which sections are visible, and the range label below
		// reads the first option for every domain, so every field needs a non-empty options array.
		holder.observacoes.setText(obsCampo.getValorPadrao());
		holder.faixaLabel.setText(obsCampo.getOpcoes()[0]);
		holder.faixaText.setText(obsCampo.getDescricaoInicio());
		holder.faixaComplText.setText(obsCampo.getFaixaFim());
		holder.valorLabel1.setText(valor1Label);
		holder.valorLabel2.setText(valor2Label);
		holder.valorText1.setText(obsCampo.getValor());
		holder.valorText2.setText(obsCampo.getValorSegundo());
		
		// Row clicks and deletion are offered only while the order is NaoEnviado.
		if (pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
					ObsEstendidasFragment details = new ObsEstendidasFragment();
                    
					Bundle args = new Bundle();
					// The field's sequence value is passed to the fragment under the key
					// obsPadraoCod.
					args.putString("obsPadraoCod", obsCampo.getSequencia());
					details.setArguments(args);
					
					ft.setCustomAnimations(R.anim.slide_up_in, R.anim.slide_down_out, R.anim.slide_up_in, R.anim.slide_down_out);
					ft.replace(android.R.id.tabcontent, details);
					// Added to the back stack so Back returns to this list, using the pop
					// animations given above.
					ft.addToBackStack(null);

					ft.commit();				
				}
			});
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the field by object from the shared list, then
							// notifyDataSetChanged redraws the rows.
							obsList.remove(obsCampo);
							notifyDataSetChanged();
						}
					};					
					
					// The No button gets no listener, so it only closes the dialog;
					// prefs.duplaConfirmacao is passed on to the dialog.
					ConfirmDialogFragment dialog = new ConfirmDialogFragment(
							context.getString(R.string.confirma), context.getString(R.string.deseja_remover_observacao),
							context.getString(R.string.sim), listener,
					        context.getString(R.string.nao), null, prefs.duplaConfirmacao);	
					dialog.show(fragment.getFragmentManager(),null);
				}
			});
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}	
		
		return convertView;
	}


	private static class ObsEstendidaViewHolder {
		public TextView observacoes;
		public LinearLayout faixaLayout;
		public TextView faixaLabel;
		public TextView faixaText;
		public LinearLayout faixaComplLayout;
		public TextView faixaComplText;
		public LinearLayout valorDescricaoLayout;
		public TextView valorLabel1;
		public TextView valorLabel2;
		public LinearLayout valorLayout;
		public TextView valorText1;
		public TextView valorText2;
		public ImageButton deleteButton;
	}
}
