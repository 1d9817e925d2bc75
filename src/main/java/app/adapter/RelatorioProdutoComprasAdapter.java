/*
 * Fills list_item_relatorio_produto_compras rows from a ProductInvoiceCursor, one product per row.
 * Each row shows the description with its share of the total, ordered and delivered quantities,
 * average value and total sold. The share uses the factor parsed once in the constructor.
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

public class RelatorioProdutoComprasAdapter extends CursorAdapter {

    /**
     * Parsed once by onLibrary.strToFloat and passed to getPercentOfTotal on each bind.
     */
    private float fator;

    public RelatorioProdutoComprasAdapter(Context context, String fator) {
        super(context, null);
        this.fator = onLibrary.strToFloat(fator);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Must be a ProductInvoiceCursor or the cast throws ClassCastException.
        SalesReportQueries.ProductInvoiceCursor produtoCursor =
                (SalesReportQueries.ProductInvoiceCursor) cursor;

        // Dados do cursor
        String descricao = produtoCursor.getProductDescription();
        String qtdePedida = produtoCursor.getQuantityOrdered();
        String qtdeEntregue = produtoCursor.getQuantityDelivered();
        String vrMedio = produtoCursor.getAverageValue();
        String vendido = produtoCursor.getTotalSold();
        // Joined to the description, e.g. "Cable" and "2.0" give "Cable (2.0)".
        String percentual = produtoCursor.getPercentOfTotal(this.fator);

        // Edits
        TextView txtProduto = (TextView) view.findViewById(R.id.txtProduto);
        // Ordered quantity fills txtQtdePed, delivered fills txtQtde.
        TextView txtQtdePed = (TextView) view.findViewById(R.id.txtQtdePed);
        TextView txtQtde = (TextView) view.findViewById(R.id.txtQtde);
        TextView txtVrMedio = (TextView) view.findViewById(R.id.txtVrMedio);
        TextView txtTotalVendido = (TextView) view.findViewById(R.id.txtTotalVendido);

        // Preenche
        txtProduto.setText(String.format("%s (%s)", descricao, percentual));
        txtQtdePed.setText(qtdePedida);
        txtQtde.setText(qtdeEntregue);
        txtVrMedio.setText(vrMedio);
        txtTotalVendido.setText(vendido);
    }

    /**
     * Only inflates the row; no data is set here.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_relatorio_produto_compras, parent, false);
    }
}
