/*
 * Fills list_item_relatorio_subgrupoproduto_compras rows from a SubgroupInvoiceCursor, showing
 * group and subgroup descriptions on up to two lines. Each row also shows ordered and delivered
 * quantities, average value and total sold. The share of the total, computed with the factor
 * parsed once in the constructor, is attached to whichever description line is last shown.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.SalesReportQueries;
import br.com.jalbetro.onmobile.util.onLibrary;

public class RelatorioSubgrupoProdutoComprasAdapter extends CursorAdapter {

    /**
     * Set once through onLibrary.strToFloat.
     */
    private float fator;

    public RelatorioSubgrupoProdutoComprasAdapter(Context context, String fator){
        super(context, null);
        this.fator = onLibrary.strToFloat(fator);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Must be a SubgroupInvoiceCursor or the cast throws ClassCastException.
        SalesReportQueries.SubgroupInvoiceCursor subgrupoCursor =
                (SalesReportQueries.SubgroupInvoiceCursor) cursor;

        // Dados do cursor
        String descricao = subgrupoCursor.getGroupDescription();
        String descricao2 = subgrupoCursor.getSubgroupDescription();
        String qtdePedida = subgrupoCursor.getQuantityOrdered();
        // The delivered quantity, shown in txtQtde, while the ordered quantity goes to txtQtdePed.
        String quantidade = subgrupoCursor.getQuantityDelivered();
        String vrMedio = subgrupoCursor.getAverageValue();
        String vendido = subgrupoCursor.getTotalSold();
        String percentual = subgrupoCursor.getPercentOfTotal(this.fator);

        // Edits
        TextView txtDescricao = (TextView) view.findViewById(R.id.txtDescricao);
        TextView txtDescricao2 = (TextView) view.findViewById(R.id.txtDescricao2);
        TextView txtQtdePed = (TextView) view.findViewById(R.id.txtQtdePed);
        TextView txtQtde = (TextView) view.findViewById(R.id.txtQtde);
        TextView txtVrMedio = (TextView) view.findViewById(R.id.txtVrMedio);
        TextView txtTotalVendido = (TextView) view.findViewById(R.id.txtTotalVendido);

        // Preenche
        if (TextUtils.isEmpty(descricao2)) {
            txtDescricao.setText(String.format("%s (%s)", descricao, percentual));
            txtDescricao2.setVisibility(View.GONE);
        } else {
            txtDescricao.setText(descricao);
            txtDescricao2.setText(String.format("%s (%s)", descricao2, percentual));
            // Reset to VISIBLE since a reused view may be GONE from a previous row. E.g.
            // "Paint"/"" with "4.2" gives one line "Paint (4.2)", while "Paint"/"Enamel" gives
            // "Paint" and "Enamel (4.2)".
            txtDescricao2.setVisibility(View.VISIBLE);
        }
        txtQtdePed.setText(qtdePedida);
        txtQtde.setText(quantidade);
        txtVrMedio.setText(vrMedio);
        txtTotalVendido.setText(vendido);
    }

    /**
     * Inflates only; bindView sets texts and the second line's visibility.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_relatorio_subgrupoproduto_compras, parent, false);
    }
}
