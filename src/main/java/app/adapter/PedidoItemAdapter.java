/*
 * Shows the items of the current order as list rows with code, description, quantity, prices,
 * margin, an optional discount and a traffic-light icon when the order uses markup. Several
 * preference flags decide which price and quantity extras are appended. Tapping a row opens the
 * product detail screen. While the order is unsent, a delete button hands off to
 * DeleteItemListener, which calls back into confirmRemove to drop the item and its matching bonus
 * after confirmation. The order is read once from Pedido.getCurrent() at construction.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoBrinde;
import br.com.jalbetro.onmobile.provider.PedidoItem;
import br.com.jalbetro.onmobile.provider.PedidoItemList;
import br.com.jalbetro.onmobile.ui.BaseActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoDetalheActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

public class PedidoItemAdapter extends BaseAdapter {
	/**
	 * Package-private, like pedido and fragment, so DeleteItemListener can read them.
	 */
	Context context;

	private LayoutInflater inflater;
	/**
	 * Held by reference; confirmRemove removes from this same list the caller passed in.
	 */
	private PedidoItemList items;
	private AppPreferences prefs;
	Pedido pedido;
	Fragment fragment;

	public PedidoItemAdapter(Context context, Fragment fragment, PedidoItemList items) {
		this.context = context;
		prefs = AppPreferences.getInstance();
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.pedido = Pedido.getCurrent();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PedidoItemViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_pedido_item, parent, false);			
			holder = new PedidoItemViewHolder();
			holder.trafficLight = (ImageView) convertView.findViewById(R.id.imgSemaforo);
			holder.codigo = (TextView) convertView.findViewById(R.id.txtCodigo);
			holder.descricao = (TextView) convertView.findViewById(R.id.txtDescricao);
			holder.quantidade = (TextView) convertView.findViewById(R.id.txtQuantidade);
			holder.descontoLayout = (LinearLayout) convertView.findViewById(R.id.desconto);
			holder.descontoText = (TextView) convertView.findViewById(R.id.txtDesconto);
			holder.margemLucro = (TextView) convertView.findViewById(R.id.txtMargemLucro);
			holder.vrVenda = (TextView) convertView.findViewById(R.id.txtVrVenda);
			holder.subtotal = (TextView) convertView.findViewById(R.id.txtSubtotal);
			holder.deleteButton = (ImageButton) convertView.findViewById(R.id.btnExcluir);
			convertView.setTag(holder);
		} else {
			holder = (PedidoItemViewHolder) convertView.getTag();
		}
		
		final PedidoItem item = items.get(position);
		// With pedidoContarItem set, the code is the item number passed through onLibrary.padLeft
		// with width 3 and '0', then " - " and the product code; otherwise it is the product code
		// alone.
		String codigo = prefs.pedidoContarItem
				? onLibrary.padLeft(item.getNumItemText(), 3, '0') + " - " + item.getProdutoCod()
				: item.getProdutoCod();
		String descricao = item.getProdutoDescricao();
		String vrVenda = item.getVrUnitText();
		String desconto = item.getDescontoText();
		final Pedido.PedidoStatus status = pedido.getStatus();
		String qtde = item.getQtdeText();
		String subtotal = item.getSubtotalText();
		String margemLucro = item.getMargemLucroText();
		
		// A positive return total adds a second line to both the unit price and the subtotal.
		if (item.getTotalRetorno() > 0) {
			vrVenda = vrVenda + "\n" + item.getVrUnitRetornoText();
			subtotal = subtotal + "\n" + item.getSubtotalRetornoText();
		}
		
		// Only the first matching branch applies, so pack settings win over both alternate-price
		// settings. With produtoVrAltSt on, the second unit price is appended only for a Revenda
		// client and an ST product, and produtoVrAlt is checked only when produtoVrAltSt is off.
		// For example, produtoVrAltSt on with a non-Revenda client appends nothing.
		if (prefs.produtoPack) {
			qtde = qtde + "/" + item.getPackQtdeText();
			vrVenda = vrVenda + "/" + item.getVrPackUnitText();
		} else if (prefs.produtoVrAltSt && pedido.getClientType() == Parametros.ClienteTipo.Revenda && item.isProdutoST()) {
			vrVenda = vrVenda + "/" + item.getVrUnit2Text();
		} else if (!prefs.produtoVrAltSt && prefs.produtoVrAlt) {
			vrVenda = vrVenda + "/" + item.getVrUnit2Text();
		}
		
		if (pedido.isUsaMarkup()) {
			int imagem;
			// Verde and Amarelo get their own icons; any other value falls to the red one.
			switch (item.getSemaforo()) {
				case Verde:
					imagem = R.drawable.ic_semaforo_pequeno_verde;
					break;
				case Amarelo:
					imagem = R.drawable.ic_semaforo_pequeno_amarelo;
					break;
				default:
					imagem = R.drawable.ic_semaforo_pequeno_vermelho;
					break;
			}
			holder.trafficLight.setImageResource(imagem);
			holder.trafficLight.setVisibility(View.VISIBLE);
		} else {
			holder.trafficLight.setVisibility(View.GONE);
		}
		
		holder.codigo.setText(codigo);
		holder.descricao.setText(descricao);
		holder.quantidade.setText(qtde);
		holder.margemLucro.setText(margemLucro);
		holder.vrVenda.setText(vrVenda);
		holder.subtotal.setText(subtotal);
		
		if (prefs.descontoProduto) {
			holder.descontoLayout.setVisibility(View.VISIBLE);
			holder.descontoText.setText(desconto);
		} else {
			holder.descontoLayout.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProdutoDetalheActivity.class);
				// go_home is put only for an unsent order; for any other status the extra is
				// absent.
				if (status == Pedido.PedidoStatus.NaoEnviado) {
					intent.putExtra("go_home", false);
				}
				intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.produto));
				intent.putExtra("produtoCod", item.getProdutoCod());
				((BaseActivity) context).startIntent(intent);
			}
		});
		
		if (status == Pedido.PedidoStatus.NaoEnviado) {			
			holder.deleteButton.setVisibility(View.VISIBLE);		
			// A new listener on each bind ties the button to the item now shown, since the row
			// view may be reused for another item.
			holder.deleteButton.setOnClickListener(new DeleteItemListener(this, item));
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}	
		
		return convertView;
	}
	
	@Override
	public PedidoItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Asks for confirmation, passing prefs.duplaConfirmacao on to the dialog, and removes the item
	 * only on Yes. DeleteItemListener calls it either directly or through ConfirmRemoveListener
	 * after its discount dialog.
	 */
	final void confirmRemove(final PedidoItem item) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A confirmed removal sets the order discount from "0"; DeleteItemListener shows
				// its extra dialog only when that discount is above zero.
				pedido.setDiscountFromString("0");
				items.remove(item);
				// The bonus entry is matched by the removed item's seller code, order number and
				// product code, then removed from the order's bonus list.
				PedidoBrinde pb = pedido.getBonusesList().findItem(
						item.getVendedorCod(),
						item.getPedidoNum(),
						item.getProdutoCod());
				
				pedido.getBonusesList().remove(pb);
				
				notifyDataSetChanged();
			}
		};
		
		ConfirmDialogFragment dialog = new ConfirmDialogFragment(
				context.getString(R.string.confirma),
				context.getString(R.string.deseja_remover_produto),				
				context.getString(R.string.sim), 
				listener,
		        context.getString(R.string.nao), null, prefs.duplaConfirmacao);
		dialog.show(fragment.getFragmentManager(),null);		
	}

	private static class PedidoItemViewHolder {
		public ImageView trafficLight;
		public TextView codigo;
		public TextView descricao;
		public TextView quantidade;
		public LinearLayout descontoLayout;
		public TextView descontoText;
		public TextView margemLucro;
		public TextView vrVenda;
		public TextView subtotal;
		public ImageButton deleteButton;
	}	
}
