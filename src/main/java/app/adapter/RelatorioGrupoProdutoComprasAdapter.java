/*
 * Fills list_item_relatorio_grupoproduto_compras rows from a GroupInvoiceCursor, one product group
 * per row. Each row shows the description with its share of the total, ordered and delivered
 * quantities, average value and total sold. The factor is parsed once in the constructor and
 * passed to getPercentOfTotal for each row.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.SalesReportQueries;
import br.com.jalbetro.onmobile.util.onLibrary;

public class RelatorioGrupoProdutoComprasAdapter extends CursorAdapter {

    /**
     * Parsed once by onLibrary.strToFloat from the constructor's string.
     */
    private float fator;

    public RelatorioGrupoProdutoComprasAdapter(Context context, String fator) {
        super(context, null);
        this.fator = onLibrary.strToFloat(fator);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Must be a GroupInvoiceCursor or the cast throws ClassCastException.
        SalesReportQueries.GroupInvoiceCursor grupoCursor =
                (SalesReportQueries.GroupInvoiceCursor) cursor;

        // Dados do cursor
        String descricao = grupoCursor.getGroupDescription();
        String qtdePedida = grupoCursor.getQuantityOrdered();
        String qtdeEntregue = grupoCursor.getQuantityDelivered();
        String vrMedio = grupoCursor.getAverageValue();
        String vendido = grupoCursor.getTotalSold();
        // Shown after the description, e.g. "Paint" and "4.2" become "Paint (4.2)".
        String percentual = grupoCursor.getPercentOfTotal(this.fator);

        // Edits
        TextView txtDescricao = (TextView) view.findViewById(R.id.txtDescricao);
        // Ordered quantity goes to txtQtdePed, delivered to txtQtde.
        TextView txtQtdePed = (TextView) view.findViewById(R.id.txtQtdePed);
        TextView txtQtde = (TextView) view.findViewById(R.id.txtQtde);
        TextView txtVrMedio = (TextView) view.findViewById(R.id.txtVrMedio);
        TextView txtTotalVendido = (TextView) view.findViewById(R.id.txtTotalVendido);

        // Preenche
        txtDescricao.setText(String.format("%s (%s)", descricao, percentual));
        txtQtdePed.setText(qtdePedida);
        txtQtde.setText(qtdeEntregue);
        txtVrMedio.setText(vrMedio);
        txtTotalVendido.setText(vendido);
    }

    /**
     * Only inflates; bindView supplies every text.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_relatorio_grupoproduto_compras, parent, false);
    }
}
