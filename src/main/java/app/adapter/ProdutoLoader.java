package app.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.support.v4.content.AsyncTaskLoader;

import br.com.jalbetro.onmobile.prefs.Parametros.FreteFormula;
import br.com.jalbetro.onmobile.prefs.Parametros.TipoOrdenacao;
import br.com.jalbetro.onmobile.prefs.Parametros.UF;
import br.com.jalbetro.onmobile.provider.Produto;
import br.com.jalbetro.onmobile.provider.Produto.ProdutoCursor;

/**
 * Loads products on a background thread and owns the resulting cursor. It closes cursors that are
 * replaced, discarded or left over at reset, so each one is closed exactly once.
 */
public class ProdutoLoader extends AsyncTaskLoader<ProdutoCursor> {

	private Produto produto;
	private String filtroPrincipal;
	private String filtroSecundario;
	private String filtroTerciario;
	private String filtroQuaternario;
	private float percentual;
	private FreteFormula formulaFrete;
	private UF uf;
	private TipoOrdenacao ordenacao;
	private int tamanhoPagina;
	private int pagina;
	private ProdutoCursor cursor;

	public ProdutoLoader(Context context,
			Produto produto,
			String filtroPrincipal,
			String filtroSecundario,
			String filtroTerciario,
			String filtroQuaternario,
			float percentual,
			FreteFormula formulaFrete,
			UF uf,
			TipoOrdenacao ordenacao,
			int tamanhoPagina,
			int pagina) {
		super(context);
		this.produto = produto;
		this.filtroPrincipal = filtroPrincipal;
		this.filtroSecundario = filtroSecundario;
		this.filtroTerciario = filtroTerciario;
		this.filtroQuaternario = filtroQuaternario;
		this.percentual = percentual;
		this.formulaFrete = formulaFrete;
		this.uf = uf;
		this.ordenacao = ordenacao;
		this.tamanhoPagina = tamanhoPagina;
		this.pagina = pagina;
	}

	@Override
	public ProdutoCursor loadInBackground() {
		// With pagina of 1 or more, the last argument is tamanhoPagina * pagina, with 0 before it.
		// So pages accumulate: a size of 20 and page 3 pass 60. A pagina of 0 or below passes one
		// page size.
		return pagina > 0 ?
				produto.queryProdutos(
						filtroPrincipal,
						filtroSecundario,
						filtroTerciario,
						filtroQuaternario,
						percentual,
						formulaFrete,
						uf,
						ordenacao,
						0,
						tamanhoPagina * pagina) :
							produto.queryProdutos(
									filtroPrincipal,
									filtroSecundario,
									filtroTerciario,
									filtroQuaternario,
									percentual,
									formulaFrete,
									uf,
									ordenacao,
									0,
									tamanhoPagina);
	}

	@Override
	public void deliverResult(ProdutoCursor data) {
		if(isReset()) {
			/* The Loader has been reset; ignore the result and invalidate the data. */
			if (data != null) {
				data.close();
			}
			return;
		}        

		/* Hold a reference to the old data so it can be closed after the new data is delivered. */
		SQLiteCursor oldData = cursor;
		cursor = data;

		if(isStarted()) {
			/* If the Loader is in a started state, deliver the results to the client. */
			super.deliverResult(data);
		}

		/* Close the old data now that we have a reference to it. */
		if((oldData != null) && (oldData != data) && (!oldData.isClosed())) {
			oldData.close();
		}
	}

	@Override
	public void onCanceled(ProdutoCursor data) {        
		/* Release the resources associated with 'data'. */
		if((data != null) && !data.isClosed()) {
			data.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();

		/* Ensure the loader is stopped */
		onStopLoading();

		/* At this point we can release the resources associated with 'cursor'. */
		if((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		// Clearing the reference makes the next onStartLoading() call start a fresh load, because no cursor is
		// held.
		cursor = null;
	}

	@Override
	protected void onStartLoading() {
		/* If we currently have a result available, deliver it immediately. */
		if(cursor != null) {
			deliverResult(cursor);
		}

		if(takeContentChanged() || (cursor == null)) {
			/* If the data has changed since the last time it was loaded or is not currently available, start a load. */
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		/* Attempt to cancel the current load task if possible. */
		cancelLoad();
	}
	
}
