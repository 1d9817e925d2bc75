/*
 * Click handler for an order item's delete button that guards the removal done by its
 * PedidoItemAdapter. When the order's discount text parses above zero, a confirm dialog comes
 * first, and its OK passes through ConfirmRemoveListener to adapter.confirmRemove. A discount of
 * zero or less goes straight to confirmRemove, which asks again before removing anything.
 */
package app.adapter;

import android.view.View;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.PedidoItem;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

class DeleteItemListener implements View.OnClickListener {
	final PedidoItem item;
	final PedidoItemAdapter adapter;

	DeleteItemListener(PedidoItemAdapter adapter, PedidoItem item) {
		this.adapter = adapter;
		this.item = item;

	}

	@Override
	public void onClick(View v) {					
		ConfirmRemoveListener confirmRemove = new ConfirmRemoveListener(this);
		
		float percentDesto = onLibrary.parseFloat(adapter.pedido.getDiscountText());
		if (percentDesto > 0) {
			ConfirmDialogFragment dialog = new ConfirmDialogFragment(
					adapter.context.getString(R.string.confirma),
					adapter.context.getString(R.string.desconto_pedido_redigitado), 
					adapter.context.getString(R.string.ok),	
					confirmRemove,
			        adapter.context.getString(R.string.cancelar), null);
			dialog.show(adapter.fragment.getFragmentManager(),null);
		} else {
			adapter.confirmRemove(item);
		}
	}
}
