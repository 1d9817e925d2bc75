package app.adapter;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Cliente;
import br.com.jalbetro.onmobile.provider.Cliente.ClienteCursor;

/**
 * Loads the client list in the background. It holds the last delivered cursor and closes it when
 * it is replaced, reset or cancelled.
 */
public class ClienteLoader extends AsyncTaskLoader<Cliente.ClienteCursor> {

    private Cliente cliente;
    private String busca;
    private String filtroVendedor;
    private String filtroStatus;
    private String filtroRota;
    private Parametros.TipoOrdenacao ordenacao;
    private int tamanhoPagina;
    private int pagina;
    private ClienteCursor cursor;

    public ClienteLoader(Context context, Cliente cliente, String busca, String filtroVendedor, String filtroRota, String filtroStatus,  Parametros.TipoOrdenacao ordenacao, int tamanhoPagina, int pagina) {
        super(context);
        this.cliente = cliente;
        this.busca = busca;
        this.filtroVendedor = filtroVendedor;
        this.filtroRota = filtroRota;
        this.filtroStatus = filtroStatus;
        this.ordenacao = ordenacao;
        this.tamanhoPagina = tamanhoPagina;
        this.pagina = pagina;
    }

    @Override
    public void deliverResult(ClienteCursor c) {
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            if (c != null) {
                c.close();
            }
            return;
        }

        // Hold a reference to the old cursor; it is closed once the new one is delivered.
        ClienteCursor oldCursor = cursor;
        // onStartLoading passes the held cursor back in, so old and new can be the same object.
        // The close below skips that case.
        cursor = c;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the client.
            super.deliverResult(c);
        }

        // Invalidate the old Cursor.
        if (oldCursor != null && oldCursor != c && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // Clearing the field makes the next onStartLoading run a new load instead of delivering a
        // closed cursor.
        cursor = null;
    }

    @Override
    protected void onStartLoading() {
        // If a current result exists, return it at once.
        if (cursor != null) {
            deliverResult(cursor);
        }

        // Reload when content changed while stopped, or when there is no result yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A load cancelled here has its result passed to onCanceled, which closes it.
        cancelLoad();
    }

    @Override
    public void onCanceled(ClienteCursor cursor) {
        // The result of a canceled load is not used; close its cursor.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public ClienteCursor loadInBackground() {
        ClienteCursor cursor;

        // With pagina above 0 the size argument covers all pages up to pagina, for example 20 per
        // page and page 3 gives 60. Otherwise it is a single page of tamanhoPagina.
        if (pagina > 0) {
            cursor = cliente.queryClientes(busca, filtroVendedor, filtroStatus, ordenacao, 0, tamanhoPagina * pagina, filtroRota);
        } else {
            cursor = cliente.queryClientes(busca, filtroVendedor, filtroStatus, ordenacao, 0, tamanhoPagina, filtroRota);
        }

        return cursor;
    }
}
