package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.PedidoStatusProvider;
import br.com.jalbetro.onmobile.provider.PedidoStatusProvider.PedidoStatusCursor;

/**
 * Lists order status messages. Unread messages are bold and can be tapped to confirm reading. The
 * fields are package-visible because StatusClickListener and ConfirmReadListener read them.
 */
public class StatusListAdapter extends CursorAdapter {

	Context context;
	Fragment fragment;
	PedidoStatusProvider statusProvider;

	public StatusListAdapter(Context context, Fragment fragment,
			PedidoStatusProvider statusProvider) {
		super(context, null);
		this.context = context;
		this.fragment = fragment;
		this.statusProvider = statusProvider;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final PedidoStatusProvider.PedidoStatusCursor statusCursor = (PedidoStatusCursor) cursor;
		final int position = cursor.getPosition();
		final boolean alerta = statusCursor.isAlerta();
		final String lido = statusCursor.getPedidoStatusLido();
		final String data = statusCursor.getPedidoStatusData();
		final String descricao = statusCursor.getPedidoStatusDescricao();

		final ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
		final TextView txtStatusData = (TextView) view.findViewById(R.id.txtStatusData);
		final TextView txtDescricao = (TextView) view.findViewById(R.id.txtStatusDescricao);
		final TextView txtLido = (TextView) view.findViewById(R.id.txtStatusLido);

		// INVISIBLE rather than GONE keeps the icon's space, so the text lines up whether or not
		// there is an alert.
		if (alerta)
			imgStatus.setVisibility(View.VISIBLE);
		else imgStatus.setVisibility(View.INVISIBLE);
		// A non-empty read date marks the message as read. It is then shown in normal type with
		// that date.
		if (!TextUtils.isEmpty(lido)) {
			txtDescricao.setTypeface(null, Typeface.NORMAL);
			txtLido.setText(context.getString(R.string.status_lido_em, lido));
			view.setOnClickListener(null);
		} else {
			txtDescricao.setTypeface(null, Typeface.BOLD);
			txtLido.setText(context.getString(R.string.toque_confirmar_leitura));
			// Only unread rows get a click listener for confirming the read.
			view.setOnClickListener(new StatusClickListener(this, statusCursor, position));
		}
		txtStatusData.setText(data);
		txtDescricao.setText(descricao);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.list_item_pedido_status, parent, false);
	}

}
