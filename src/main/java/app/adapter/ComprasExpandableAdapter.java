package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.InvoiceDao.InvoiceCursor;
import br.com.jalbetro.onmobile.provider.InvoiceItemDao;
import br.com.jalbetro.onmobile.provider.InvoiceItemDao.InvoiceItemCursor;

/**
 * Adapter para Compras usando ExpandableListAdapter
 * 
 */
public class ComprasExpandableAdapter extends BaseExpandableListAdapter {
	/**
	 * Groups are invoices read from groupCursor. Children are items queried again for the group on
	 * every child call. At most one child cursor is open, because each new query closes the
	 * previous one.
	 */
	private LayoutInflater inflater;
	private InvoiceCursor groupCursor;
	private InvoiceItemCursor childCursor;
	private InvoiceItemDao itemQuery;
	private AppPreferences preferencias;

	public ComprasExpandableAdapter(Context c) {
		this.itemQuery = new InvoiceItemDao();
		this.inflater = LayoutInflater.from(c);
		this.preferencias = AppPreferences.getInstance();
	}

	/**
	 * The adapter owns the cursors it is given and closes both before taking the new group cursor.
	 * Passing the cursor already held would close it.
	 */
	public void setGroupCursor(InvoiceCursor cursor) {
		closeCursors();
		this.groupCursor = cursor;
		notifyDataSetChanged();
	}

	private void setChildCursor(InvoiceItemCursor cursor) {
		closeChildCursor();
		this.childCursor = cursor;
	}

	/**
	 * The field keeps pointing at the closed cursor until setChildCursor replaces it.
	 */
	private final void closeChildCursor() {
		if (childCursor != null && !childCursor.isClosed()) {
			childCursor.close();
		}
	}

	private final void closeCursors() {
		if (childCursor != null && !childCursor.isClosed()) {
			childCursor.close();
		}
		if (groupCursor != null && !groupCursor.isClosed()) {
			groupCursor.close();
		}
	}

	@Override
	public InvoiceItemCursor getChild(int groupPosition, int childPosition) {
		// The returned cursor is positioned on the child row. It is closed by the next call that
		// queries items, so read it at once.
		groupCursor.moveToPosition(groupPosition);
		setChildCursor(itemQuery.queryItems(groupCursor.getInvoiceNumber()));
		childCursor.moveToPosition(childPosition);
		return childCursor;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition,
			final int childPosition, boolean isLastChild, final View convertView,
			final ViewGroup parent) {
		View retView = convertView;
		ItemHolder vh = null;

		groupCursor.moveToPosition(groupPosition);
		// This is a fresh item query for every child view, and it closes the cursor returned by
		// any earlier getChild.
		setChildCursor(itemQuery.queryItems(groupCursor.getInvoiceNumber()));
		childCursor.moveToPosition(childPosition);

		final String codigo = childCursor.getInvoiceNumber();
		final String produtoCod = childCursor.getProductCode();
		final String produtoDesc = childCursor.getProductDescription();
		final String qtdePed = childCursor.getQuantityOrdered();
		final String qtdeAtd = childCursor.getQuantityDelivered();
		final String valorUnit1 = childCursor.getUnitPrice();
		final String valorTotal1 = childCursor.getTotal();
		final String valorUnit2 = childCursor.getUnitPriceWithTax();
		final String valorTotal2 = childCursor.getTotalWithTax();
		final String obs = childCursor.getNotes();

		// The holder is stored under the R.id.holder key because the view also carries an
		// R.id.nfNum tag.
		if (convertView == null) {
			retView = inflater.inflate(R.layout.list_item_compras_item, null);

			vh = new ItemHolder();
			vh.codigo = (TextView) retView.findViewById(R.id.txtCodigo);
			vh.descricao = (TextView) retView.findViewById(R.id.txtDescricao);
			vh.qtdePedida = (TextView) retView.findViewById(R.id.txtQtdePed);
			vh.qtdeAtendida = (TextView) retView.findViewById(R.id.txtQtdeAtd);
			vh.valorUnit = (TextView) retView.findViewById(R.id.txtVrUnit);
			vh.valorTotal = (TextView) retView.findViewById(R.id.txtVrTotal);
			vh.viewValorUnit2 = (LinearLayout)retView.findViewById(R.id.view_vrunit2);
			vh.lblValorUnit2 = (TextView)retView.findViewById(R.id.lblVrUnit2);
			vh.valorUnit2 = (TextView) retView.findViewById(R.id.txtVrUnit2);
			vh.viewSubtotal2 = (LinearLayout)retView.findViewById(R.id.view_subtotal2);
			vh.lblValorTotal2 = (TextView)retView.findViewById(R.id.lblVrTotal2);
			vh.valorTotal2 = (TextView) retView.findViewById(R.id.txtVrTotal2);
			vh.observacao = (TextView) retView.findViewById(R.id.txtObservacao);

			// Labels and visibility come from preferences only when a view is inflated. Recycled
			// views keep the values they had.
			vh.lblValorUnit2.setText(preferencias.nfitVrAltDesc);
			vh.lblValorTotal2.setText(preferencias.nfitSubtAltDesc);
			vh.viewValorUnit2.setVisibility(preferencias.nfitVrAlt ? View.VISIBLE : View.GONE);
			vh.viewSubtotal2.setVisibility(preferencias.nfitSubtAlt ? View.VISIBLE : View.GONE);
			
			retView.setTag(R.id.holder, vh);
		} else {
			vh = (ItemHolder) convertView.getTag(R.id.holder);
		}

		vh.codigo.setText(produtoCod);
		vh.descricao.setText(produtoDesc);
		vh.qtdePedida.setText(qtdePed);
		vh.qtdeAtendida.setText(qtdeAtd);
		vh.valorUnit.setText(valorUnit1);
		vh.valorTotal.setText(valorTotal1);
		vh.valorUnit2.setText(valorUnit2);
		vh.valorTotal2.setText(valorTotal2);
		vh.observacao.setText(obs);
		// Visibility is set on every bind because recycled views may still be hidden from an
		// earlier row.
		vh.observacao.setVisibility(TextUtils.isEmpty(obs) ? View.GONE : View.VISIBLE);
		
		// The invoice number is kept on the row view so code holding the view can read it.
		retView.setTag(R.id.nfNum, codigo);
		return retView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		groupCursor.moveToPosition(groupPosition);
		setChildCursor(itemQuery.queryItems(groupCursor.getInvoiceNumber()));
		return (childCursor != null ? childCursor.getCount() : 0);
	}

	/**
	 * This returns the shared cursor moved to the group row, not a copy. Any later move changes
	 * what it reads.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		groupCursor.moveToPosition(groupPosition);
		return groupCursor;
	}

	@Override
	public int getGroupCount() {
		return (groupCursor != null ? groupCursor.getCount() : 0);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View retView = convertView;
		CompraHolder compra = null;

		groupCursor.moveToPosition(groupPosition);

		final String numero = groupCursor.getInvoiceNumber();
		final String pedido = groupCursor.getOrderNumber();
		final String operacao = groupCursor.getOperationDescription();
		final String clienteCod = groupCursor.getClientId();
		final String condicao = groupCursor.getConditionDescription();
		final String data = groupCursor.getDate();
		final String valor = groupCursor.getItemsTotal();
		final String pago = groupCursor.getAmountDue();
		final String observacao = groupCursor.getNotes();

		if (convertView == null) {
			retView = inflater.inflate(R.layout.list_item_compras, null);

			compra = new CompraHolder();
			compra.nfNum = (TextView) retView.findViewById(R.id.txtNFNum);
			compra.numero = (TextView) retView.findViewById(R.id.txtNum);
			compra.operacao = (TextView) retView.findViewById(R.id.txtOperacao);
			compra.data = (TextView) retView.findViewById(R.id.txtData);
			compra.condicao = (TextView) retView.findViewById(R.id.txtCondicao);
			compra.valorItens = (TextView) retView.findViewById(R.id.txtVrItens);
			compra.valorPago = (TextView) retView.findViewById(R.id.txtVrPago);
			compra.observacao = (TextView) retView.findViewById(R.id.txtObs);

			retView.setTag(R.id.holder, compra);
		} else {
			compra = (CompraHolder) convertView.getTag(R.id.holder);
		}

		compra.nfNum.setText(numero);
		compra.numero.setText(pedido);
		compra.operacao.setText(operacao);
		compra.data.setText(data);
		compra.condicao.setText(condicao);
		compra.valorItens.setText(valor);
		compra.valorPago.setText(pago);
		compra.observacao.setText(observacao);
		
		// The client code is kept on the row view under R.id.clienteCod.
		retView.setTag(R.id.clienteCod, clienteCod);

		return retView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	private static final class CompraHolder {
		TextView nfNum;
		TextView numero;
		TextView operacao;
		TextView data;
		TextView condicao;
		TextView valorItens;
		TextView valorPago;
		TextView observacao;
	}

	private static final class ItemHolder {
		TextView codigo;
		TextView descricao;
		TextView qtdePedida;
		TextView qtdeAtendida;
		TextView valorUnit;
		TextView valorTotal;
		LinearLayout viewValorUnit2;
		TextView lblValorUnit2;
		TextView valorUnit2;
		LinearLayout viewSubtotal2;
		TextView lblValorTotal2;
		TextView valorTotal2;
		TextView observacao;
	}
}
