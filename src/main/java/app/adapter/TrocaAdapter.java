/*
 * Feeds a list view with the exchange items of a PedidoTrocaList and reuses row views through a
 * ViewHolder stored as each row's tag. Each row shows the product code and description, quantity,
 * unit, unit price and reason, plus a note block that appears only when the item has a note. When
 * the current order's status is NaoEnviado, tapping a row opens ProdutoDetalheActivity for that
 * item. In that case a delete button also asks for confirmation, then removes the item from the
 * shared list and refreshes the view. For any other status the delete button is hidden.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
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
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoTrocaItem;
import br.com.jalbetro.onmobile.provider.PedidoTrocaList;
import br.com.jalbetro.onmobile.ui.BaseActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoDetalheActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;

public class TrocaAdapter extends BaseAdapter {
	private Context context;
	private Fragment fragment;
	private LayoutInflater inflater;
	private PedidoTrocaList items;
	/**
	 * Fetched once in the constructor, and getView reads its status again for every row it binds.
	 */
	private Pedido pedido;
	private AppPreferences prefs;

	/**
	 * Keeps the child views of one row so that a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView codeView;
		TextView descriptionView;
		TextView quantityView;
		TextView unitView;
		TextView unitPriceView;
		TextView reasonView;
		TextView noteView;
		LinearLayout noteLayout;
		ImageButton deleteButton;
	}

	public TrocaAdapter(Context context, Fragment fragment,
			PedidoTrocaList items) {
		this.context = context;
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.pedido = Pedido.getCurrent();
		this.prefs = AppPreferences.getInstance();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id shifts when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// The row is inflated with attachToRoot false because the list view attaches the returned
		// row itself.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_troca, parent,
					false);
			holder = new ViewHolder();
			holder.codeView = (TextView) convertView
					.findViewById(R.id.txtCodigo);
			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.txtDescricao);
			holder.quantityView = (TextView) convertView
					.findViewById(R.id.txtQuantidade);
			holder.unitView = (TextView) convertView
					.findViewById(R.id.txtUnidade);
			holder.unitPriceView = (TextView) convertView
					.findViewById(R.id.txtVrUnit);
			holder.reasonView = (TextView) convertView
					.findViewById(R.id.txtMotivoDescricao);
			holder.noteView = (TextView) convertView
					.findViewById(R.id.txtObservacao);
			holder.noteLayout = (LinearLayout) convertView
					.findViewById(R.id.observacao);
			holder.deleteButton = (ImageButton) convertView
					.findViewById(R.id.btnExcluir);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Declared final so that the anonymous click listeners below can capture this row's item.
		final PedidoTrocaItem item = items.get(position);
		String code = item.getProdutoCod();
		String description = item.getProdutoDescricao();
		String quantity = item.getQuantidade();
		String unit = item.getUnidade();
		String unitPrice = item.getValorUnitario();
		String reason = item.getMotivoDescricao();
		String note = item.getObservacao();

		holder.codeView.setText(code);
		holder.descriptionView.setText(description);
		holder.quantityView.setText(quantity);
		holder.unitView.setText(unit);
		holder.unitPriceView.setText(unitPrice);
		holder.reasonView.setText(reason);
		holder.noteView.setText(note);

		// TextUtils.isEmpty is true for both null and an empty string, and either one hides the
		// whole note block.
		if (TextUtils.isEmpty(note)) {
			holder.noteLayout.setVisibility(View.GONE);
		} else {
			holder.noteLayout.setVisibility(View.VISIBLE);
		}

		if (pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							ProdutoDetalheActivity.class);
					intent.putExtra("go_home", false);
					intent.putExtra(Intent.EXTRA_TITLE,
							context.getString(R.string.troca));
					// The extras mark the detail screen as an exchange entry and pass the item's
					// product code and item number.
					intent.putExtra("produtoTroca", true);
					intent.putExtra("produtoCod", item.getProdutoCod());
					intent.putExtra("numItem", item.getNumItem());
					((BaseActivity) context).startIntent(intent);
				}
			});

			// This is set to visible explicitly because a recycled row may have been hidden by the
			// else branch.
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the item from the same list that getCount and getView read,
							// so the refresh drops the row.
							items.remove(item);
							notifyDataSetChanged();
						}
					};

					// The No button gets a null listener, so choosing it leaves the list
					// untouched; the duplaConfirmacao preference is passed through to the dialog.
					ConfirmDialogFragment dialog = new ConfirmDialogFragment(
							context.getString(R.string.confirma),
							context.getString(R.string.deseja_remover_troca),
							context.getString(R.string.sim), listener,
							context.getString(R.string.nao), null,
							prefs.duplaConfirmacao);
					dialog.show(fragment.getFragmentManager(), null);
				}
			});
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}

		return convertView;
	}
}
