/*
 * Handles a tap on a status row with a confirmation dialog; its yes button runs
 * ConfirmReadListener, which reads this listener's adapter, cursor and position, and no does
 * nothing. The position is kept because the shared cursor must be moved back to it when confirmed.
 */
package app.adapter;

import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.PedidoStatusProvider.PedidoStatusCursor;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;

class StatusClickListener implements OnClickListener {

	final StatusListAdapter adapter;
	final int position;
	final PedidoStatusCursor cursor;

	StatusClickListener(StatusListAdapter adapter,
			PedidoStatusCursor cursor, int position) {
		this.adapter = adapter;
		this.cursor = cursor;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		final DialogInterface.OnClickListener yesListener = new ConfirmReadListener(this);
		new ConfirmDialogFragment(adapter.context.getString(R.string.status),
				adapter.context.getString(R.string.confirmar_leitura),
				adapter.context.getString(R.string.sim), yesListener,
				adapter.context.getString(R.string.nao),
				null)
		.show(adapter.fragment.getFragmentManager(), null);
	}

}
