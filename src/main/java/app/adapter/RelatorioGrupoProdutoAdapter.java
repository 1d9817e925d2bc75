/*
 * Fills list_item_relatorio_grupoproduto rows from a GroupOrderCursor, one product group per row.
 * Each row shows the description with its share of the total, ordered quantity, base and final
 * average values and base and final totals sold. The share comes from getPercentOfTotal with the
 * factor parsed once in the constructor.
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

public class RelatorioGrupoProdutoAdapter extends CursorAdapter {

    /**
     * Set once from the constructor's string by onLibrary.strToFloat.
     */
    private float fator;

    public RelatorioGrupoProdutoAdapter(Context context, String fator){
        // No cursor yet; rows appear after one is swapped in.
        super(context, null);
        this.fator = onLibrary.strToFloat(fator);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Any other cursor type fails this cast with ClassCastException.
        SalesReportQueries.GroupOrderCursor grupoCursor =
                (SalesReportQueries.GroupOrderCursor) cursor;

        // Dados do cursor
        String descricao = grupoCursor.getGroupDescription();
        String qtde = grupoCursor.getQuantityOrdered();
        String vrMedioBase = grupoCursor.getAverageValueBase();
        String vrMedio = grupoCursor.getAverageValue();
        String vendidoBase = grupoCursor.getTotalSoldBase();
        String vendido = grupoCursor.getTotalSold();
        // Joined to the description, e.g. "Tools" and "8.5" give "Tools (8.5)".
        String percentual = grupoCursor.getPercentOfTotal(this.fator);

        // Edits
        TextView txtDescricao = (TextView) view.findViewById(R.id.txtDescricao);
        TextView txtQtde = (TextView) view.findViewById(R.id.txtQtde);
        TextView txtVrMedioBase = (TextView) view.findViewById(R.id.txtVrMedioBase);
        TextView txtVrMedio = (TextView) view.findViewById(R.id.txtVrMedio);
        TextView txtTotalVendidoBase = (TextView) view.findViewById(R.id.txtTotalVendidoBase);
        TextView txtTotalVendido = (TextView) view.findViewById(R.id.txtTotalVendido);

        // Preenche
        txtDescricao.setText(String.format("%s (%s)", descricao, percentual));
        txtQtde.setText(qtde);
        txtVrMedioBase.setText(vrMedioBase);
        txtVrMedio.setText(vrMedio);
        txtTotalVendidoBase.setText(vendidoBase);
        txtTotalVendido.setText(vendido);
    }

    /**
     * Inflated without attaching to the parent; all row data is set in bindView.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_relatorio_grupoproduto, parent, false);
    }
}
