package app.adapter;

import android.content.DialogInterface;

import br.com.jalbetro.onmobile.provider.Positivacao;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

	final DeleteClickListener clickListener;
	
	DeleteConfirmListener(DeleteClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The cursor is moved back first, so loadFrom reads the tapped record and not the
		// last one bound. The requery then removes the deleted row.
		clickListener.cursor.moveToPosition(clickListener.position);
		Positivacao positivacao = new Positivacao();
		positivacao.loadFrom(clickListener.cursor);
		positivacao.deleteByClienteData();
		clickListener.cursor.requery();			
	}

}
