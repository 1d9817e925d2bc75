/*
 * Yes-button handler for the read-confirmation dialog of StatusClickListener: it moves the shared
 * cursor back to the tapped row, hands it to statusProvider, then requeries.
 */
package app.adapter;

import android.content.DialogInterface;

class ConfirmReadListener implements DialogInterface.OnClickListener {

	final StatusClickListener clickListener;

	ConfirmReadListener(StatusClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		clickListener.cursor.moveToPosition(clickListener.position);
		clickListener.adapter.statusProvider.updatePedidoStatus(clickListener.cursor);
		clickListener.cursor.requery();
	}

}
