/*
 * Dialog click handler that ignores which button was pressed and hands the item of the
 * DeleteItemListener it holds to that listener's adapter through confirmRemove.
 */
package app.adapter;

import android.content.DialogInterface;

class ConfirmRemoveListener implements DialogInterface.OnClickListener {
	final DeleteItemListener deleteItemListener;
	
	ConfirmRemoveListener(DeleteItemListener deleteItemListener) {
		this.deleteItemListener = deleteItemListener;
	}		
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		deleteItemListener.adapter.confirmRemove(deleteItemListener.item);
	}
}
