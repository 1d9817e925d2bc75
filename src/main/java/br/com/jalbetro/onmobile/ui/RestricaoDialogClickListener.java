/*
 * Opens the product detail for the code kept in its RetornoRestricaoListener when the observation
 * dialog's button is pressed.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.DialogInterface;

class RestricaoDialogClickListener implements DialogInterface.OnClickListener {
	final RetornoRestricaoListener handler; 
	
	RestricaoDialogClickListener(RetornoRestricaoListener handler) {
		this.handler = handler;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		handler.fragment.openProdutoDetalhe(handler.codigo);
	}
}
