/*
 * Lists one client per row from a ClientInvoiceCursor, showing the name with its share of the
 * total, delivered and ordered quantities and the total sold. A long press leads to the client's
 * detail screen. bindView picks the name by the clienteFiltro preference and attaches a
 * ClienteLongClickListener holding the row's code. That listener reads the client's status and
 * either shows it in a ConfirmDialogFragment, whose click calls abrirCliente, or calls
 * abrirCliente at once. Unlike the order report, the purchases tab is chosen only under a
 * preference. The constructor's context must be a BaseActivity, and the fragment's manager shows
 * the dialog.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.content.DialogInterface;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Cliente;
import br.com.jalbetro.onmobile.provider.SalesReportQueries;
import br.com.jalbetro.onmobile.ui.BaseActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

public class RelatorioClienteComprasAdapter extends CursorAdapter {

    Fragment fragmento;
    Context contexto;
    AppPreferences prefs = AppPreferences.getInstance();

    /**
     * Parsed once by onLibrary.strToFloat and passed to getPercentOfTotal for each row.
     */
    private float fator;

    public RelatorioClienteComprasAdapter(Context context,
            Fragment fragmento, String fator) {
        super(context, null);
        this.contexto = context;
        this.fragmento = fragmento;
        this.fator = onLibrary.strToFloat(fator);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SalesReportQueries.ClientInvoiceCursor clienteCursor =
                (SalesReportQueries.ClientInvoiceCursor) cursor;

        // Dados do cursor
        String codigo = clienteCursor.getClientCode();
        // Stays empty unless clienteFiltro is RazaoSocial or NomeFantasia, leaving only the
        // percentage in parentheses, e.g. " (3.0)".
        String nome = "";
        Parametros.ClienteFiltro filtro = prefs.clienteFiltro;
        if (filtro == Parametros.ClienteFiltro.RazaoSocial) {
            nome = clienteCursor.getClientCorporateName();
        } else if (filtro == Parametros.ClienteFiltro.NomeFantasia) {
            nome = clienteCursor.getClientFantasyName();
        }
        // Delivered and ordered quantities come from separate getters and fill txtQtde and
        // txtQtdePed respectively.
        String qtdeEntregue = clienteCursor.getQuantityDelivered();
        String qtdePedida = clienteCursor.getQuantityOrdered();
        String vendido = clienteCursor.getTotalSold();
        String percentual = clienteCursor.getPercentOfTotal(this.fator);

        // Edits
        TextView txtCliente = (TextView) view.findViewById(R.id.txtCliente);
        TextView txtQtde = (TextView) view.findViewById(R.id.txtQtde);
        TextView txtQtdePed = (TextView) view.findViewById(R.id.txtQtdePed);
        TextView txtTotalVendido = (TextView) view.findViewById(R.id.txtTotalVendido);

        // Preenche
        txtCliente.setText(String.format("%s (%s)", nome, percentual));
        txtQtde.setText(qtdeEntregue);
        txtQtdePed.setText(qtdePedida);
        // The long-click listener set right after is rebuilt on each bind, so a reused view always
        // opens the client of its current row.
        txtTotalVendido.setText(vendido);

        // On long click listener (abrir Cliente)
        view.setOnLongClickListener(new ClienteLongClickListener(this, codigo));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_relatorio_cliente_compras, parent, false);
    }

    /**
     * contexto must be a BaseActivity, or the cast throws. The client opens with novoPedido set.
     * The purchases tab is preselected only when abaCliUltCompras is on.
     */
    final void abrirCliente(String clienteCod) {
        final Intent intent = new Intent(contexto, ClienteDetalheActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, contexto.getString(R.string.cliente));
        intent.putExtra("clienteCod", clienteCod);
        intent.putExtra("novoPedido", true);
        // When the flag is off, no tabSelecionada extra is put at all.
        if (prefs.abaCliUltCompras) {
            intent.putExtra("tabSelecionada", "cliente_compras");
        }
        ((BaseActivity) contexto).startIntent(intent);
    }

    /* On long click listener (abrir Cliente) */

    class ClienteLongClickListener implements View.OnLongClickListener {

        /**
         * The inner class reaches prefs, contexto and abrirCliente of the adapter directly;
         * adapter is kept for its fragment and for the dialog's click listener.
         */
        final RelatorioClienteComprasAdapter adapter;
        final String clienteCod;

        ClienteLongClickListener(RelatorioClienteComprasAdapter adapter, String clienteCod) {
            this.adapter = adapter;
            this.clienteCod = clienteCod;
        }

        /**
         * Returns true on every path, so the long press is consumed even for an empty code or an
         * unknown client.
         */
        @Override
        public boolean onLongClick(View v) {

            // Checa informacao de cliente
            if (TextUtils.isEmpty(clienteCod)) {
                return true;
            }
            // A fresh lookup per press; the cursor is closed both when no row is found and right
            // after reading the status.
            Cliente table = new Cliente();
            Cliente.ClienteCursor clienteCursor = table.findByCodigo(clienteCod);
            if (!clienteCursor.moveToFirst()) {
                clienteCursor.close();
                return true;
            }
            String status = clienteCursor.getStatusDescricao();
            clienteCursor.close();

            // Exibicao de status ativa?
            if (prefs.clienteExibirObs && !TextUtils.isEmpty(status)) {

                ConfirmClickListener onClickListener = new ConfirmClickListener(this);
                // adapter.contexto is the same field as contexto, so both strings come from one
                // context.
                ConfirmDialogFragment dialog = new ConfirmDialogFragment(
                        contexto.getString(R.string.status),
                        Html.fromHtml(status),
                        adapter.contexto.getString(R.string.ok),
                        onClickListener);
                dialog.show(adapter.fragmento.getFragmentManager(), null);

            } else {

                // Abre o cliente
                abrirCliente(clienteCod);
            }

            return true;
        }

        /**
         * Bridges the dialog back to the adapter; any click opens the client stored in the
         * long-click listener.
         */
        class ConfirmClickListener implements DialogInterface.OnClickListener {

            final ClienteLongClickListener listener;

            ConfirmClickListener(ClienteLongClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.adapter.abrirCliente(listener.clienteCod);
            }
        }
    }
}
