/*
 * Binds positivacao records into list_item_positivacao rows: the type text is colored, the date is
 * joined with any order number, and the description and observation views are hidden when empty.
 * Unsent rows open PositivacaoCadastroFragment on click, Positivado rows open their order on long
 * press, and only unsent Negativado rows show the delete button, handled by DeleteClickListener.
 * The context, fragment and prefs fields are package-private so that listener can read them.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.Pedido.PedidoStatus;
import br.com.jalbetro.onmobile.provider.Positivacao.PositivacaoCursor;
import br.com.jalbetro.onmobile.provider.Positivacao.PositivacaoTipo;
import br.com.jalbetro.onmobile.ui.BaseActivity;
import br.com.jalbetro.onmobile.ui.PositivacaoCadastroFragment;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;

public class PositivacaoListAdapter extends CursorAdapter {
	
	Context context;
	private int greenColor;
	private int redColor;
	Fragment fragment;
	AppPreferences prefs;

	public PositivacaoListAdapter(Context context, Fragment fragment) {
		super(context, null);
		this.context = context;
		this.fragment = fragment;
		prefs = AppPreferences.getInstance();
		// Colors are resolved once here rather than on each bind.
		greenColor = context.getResources().getColor(R.color.green);
		redColor = context.getResources().getColor(R.color.red);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final PositivacaoCursor positivacao = (PositivacaoCursor) cursor;
		final int position = cursor.getPosition();
		final String data = positivacao.getData();
		final PositivacaoTipo positivacaoTipo = positivacao.getTipo();
		final String positivacaoTipoDescricao = positivacao.getTipoDescricao();
		final String pedidoNum = positivacao.getPedidoNum();
		final String padraoNegativacaoDescricao  = positivacao.getPadraoDescricao();
		final String positivacaoObs = positivacao.getObservacao();
		final boolean enviado = positivacao.isEnviado();
		TextView txtPositivacaoTipo = (TextView) view.findViewById(R.id.txtPositivacaoTipo);
		TextView txtPositivacaoData = (TextView) view.findViewById(R.id.txtPositivacaoData);
		TextView txtPositivacaoObsPadrao = (TextView) view.findViewById(R.id.txtPositivacaoObsPadrao);
		TextView lblPositivacaoObs = (TextView) view.findViewById(R.id.lblPositivacaoObs);
		TextView txtPositivacaoObs = (TextView) view.findViewById(R.id.txtPositivacaoObs);
		ImageButton btnExcluir = (ImageButton) view.findViewById(R.id.btnExcluir);
		ImageView imgSinc = (ImageView) view.findViewById(R.id.imgSinc);

		int sColor;
		// Only Negativado is red; Positivado and any other type fall back to green.
		switch (positivacao.getTipo()) {
		case Positivado:
			sColor = greenColor;				
			break;
		case Negativado:
			sColor = redColor;
			break;
		default:
			sColor = greenColor;
			break;
		}

		txtPositivacaoTipo.setTextColor(sColor);

		// Gives "data - pedidoNum" when an order number exists, the date alone otherwise.
		txtPositivacaoData.setText(data + 
				(!TextUtils.isEmpty(pedidoNum) ? " - " + pedidoNum : ""));
		txtPositivacaoTipo.setText(positivacaoTipoDescricao);
		txtPositivacaoObsPadrao.setText(padraoNegativacaoDescricao);
		txtPositivacaoObs.setText(positivacaoObs);

		// Visibility is set in both branches because recycled views keep the previous row's state.
		if (TextUtils.isEmpty(padraoNegativacaoDescricao))
			txtPositivacaoObsPadrao.setVisibility(View.GONE);
		else txtPositivacaoObsPadrao.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(positivacaoObs)) {
			lblPositivacaoObs.setVisibility(View.GONE);
			txtPositivacaoObs.setVisibility(View.GONE);
		} else {
			lblPositivacaoObs.setVisibility(View.VISIBLE);
			txtPositivacaoObs.setVisibility(View.VISIBLE);
		}

		// Unsent rows can be edited: the sync icon is INVISIBLE, keeping its space, and a click
		// opens the form. Sent rows show the icon and clear the click listener, which a recycled
		// view may still carry.
		if (!enviado) {
			imgSinc.setVisibility(View.INVISIBLE);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moved back to this row so the client code and date passed to the form come
					// from the tapped record.
					positivacao.moveToPosition(position);
					Fragment f = new PositivacaoCadastroFragment();
					FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
					Bundle args = new Bundle();
					args.putString("clienteCod", positivacao.getClienteCod());
					args.putString("positivacaoData", positivacao.getData());
					f.setArguments(args);
					ft.setCustomAnimations(R.anim.slide_up_in, R.anim.slide_down_out,
							R.anim.slide_up_in, R.anim.slide_down_out);
					// Replaces the tab content and adds the transaction to the back stack, so Back
					// returns to the list; the second pair of animations plays when popping.
					ft.replace(android.R.id.tabcontent, f);
					ft.addToBackStack(null);
					ft.commit();
				}
			});
		} else {
			imgSinc.setVisibility(View.VISIBLE);
			view.setOnClickListener(null);
		}

		// Only Positivado rows get the long press; every other type clears it for recycled views.
		if (positivacaoTipo == PositivacaoTipo.Positivado) {
			view.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					Pedido current = Pedido.getCurrent();
					try {
						// Uses the pedidoNum captured at bind time, so the cursor need not be
						// moved; a failed load shows a toast instead of opening the screen.
						current.loadOrder(pedidoNum);
						Intent intent = new Intent(PositivacaoListAdapter.this.context,
								PedidoDetalheActivity.class);
						if (current.getStatus() == PedidoStatus.NaoEnviado) {
							intent.putExtra("go_home", false);
							intent.putExtra(Intent.EXTRA_TITLE, PositivacaoListAdapter.this.context
									.getString(R.string.editar_pedido));
						} else {
							intent.putExtra(Intent.EXTRA_TITLE, PositivacaoListAdapter.this.context
									.getString(R.string.visualizar_pedido));
						}
						((BaseActivity) PositivacaoListAdapter.this.context).startIntent(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(PositivacaoListAdapter.this.context,
								PositivacaoListAdapter.this.context.getString(R.string.falha_ao_carregar_pedido),
								Toast.LENGTH_SHORT).show();
					}
					// The long press is consumed even when loading failed.
					return true;
				}
			});
		} else view.setOnLongClickListener(null);

		// Deletion is offered only for records that are both unsent and Negativado.
		if (!enviado && positivacaoTipo == PositivacaoTipo.Negativado) {
			btnExcluir.setVisibility(View.VISIBLE);
			btnExcluir.setOnClickListener(new DeleteClickListener(this, positivacao, position));
		} else btnExcluir.setVisibility(View.GONE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.list_item_positivacao, parent, false);
	}

}
