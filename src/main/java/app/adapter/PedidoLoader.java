package app.adapter;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import br.com.jalbetro.onmobile.provider.Pedido;

import java.util.Date;

/**
 * Loads orders matching the filter, dates and status on a background thread. It keeps the last
 * cursor it delivered and closes any cursor that replaces it.
 */
public class PedidoLoader extends AsyncTaskLoader<Pedido.PedidoCursor> {

    private Pedido pedido;
    private Pedido.PedidoStatus status;
    private Date dataInicio, dataFim;
    private String filtro;
	private int pageSize, page;
	private Pedido.PedidoCursor cursor;

    public PedidoLoader(Context context, Pedido pedido, String filtro, Date dataInicio, Date dataFim, Pedido.PedidoStatus status, int pageSize, int page) {
    	super(context);
        this.pedido = pedido;
        this.filtro = filtro;
		this.dataInicio = dataInicio;
		this.dataFim = dataFim;
		this.status = status;
		this.pageSize = pageSize;
		this.page = page;
    }

	@Override
	public void deliverResult(Pedido.PedidoCursor data) {
		// A result that arrives while isReset() is true is closed immediately and not kept.
		if (isReset()) {
			if (data != null) {
				data.close();
			}
			return;
		}

		Pedido.PedidoCursor previous = cursor;
		cursor = data;

		if (isStarted()) {
			super.deliverResult(data);
		}

		// The old cursor is closed only after the new one has been handed on, and never when it is
		// the same object. This way the receiver never holds a closed cursor.
		if (previous != null && previous != data) {
			if (!previous.isClosed()) {
				previous.close();
			}
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}

	@Override
	protected void onStartLoading() {
		// An already loaded cursor is delivered again first. A new load starts only if takeContentChanged() is true
		// or no cursor exists yet.
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Pedido.PedidoCursor data) {
		if (data != null && !data.isClosed()) {
			data.close();
		}
	}

	@Override
	public Pedido.PedidoCursor loadInBackground() {
		// With a page set, loads every row up to the end of that page
		if (page > 0) {
			// For example, page 3 with pageSize 20 passes 0 and 60.
			return pedido.queryOrders(filtro, dataInicio, dataFim, status, 0, page * pageSize);
		} else {
			// Any page of 0 or below falls back to pageSize alone.
			return pedido.queryOrders(filtro, dataInicio, dataFim, status, 0, pageSize);
		}
	}
}
