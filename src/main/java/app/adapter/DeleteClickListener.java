/*
 * Handles the delete button of a positivacao row. When the negativacaoPermiteExcluir preference
 * allows it, a confirmation dialog opens whose yes button runs DeleteConfirmListener, which reads
 * this listener's adapter, cursor and position; the no button gets a null listener. Otherwise only
 * a toast is shown.
 */
package app.adapter;

import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.Positivacao.PositivacaoCursor;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;

class DeleteClickListener implements OnClickListener {
	
	final PositivacaoListAdapter adapter;
	final PositivacaoCursor cursor;
	/**
	 * Row index taken at bind time; the confirm handler moves the shared cursor back to it, since
	 * the cursor may point elsewhere by then.
	 */
	final int position;

	DeleteClickListener(PositivacaoListAdapter adapter,
			PositivacaoCursor cursor, int position) {
		this.adapter = adapter;
		this.cursor = cursor;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		if (adapter.prefs.negativacaoPermiteExcluir) {
			DialogInterface.OnClickListener yesListener = new DeleteConfirmListener(this);
			new ConfirmDialogFragment(adapter.context.getString(R.string.confirma),
					adapter.context.getString(R.string.deseja_excluir_positivacao),
					adapter.context.getString(R.string.sim), 
					yesListener,
					adapter.context.getString(R.string.nao),
					null,
					adapter.prefs.duplaConfirmacao)
			.show(adapter.fragment.getFragmentManager(), null);
		} else Toast.makeText(adapter.context, R.string.nao_permitido_excluir_registro, Toast.LENGTH_SHORT).show();
	}

}
