/*
 * Fills list_item_relatorio_subgrupoproduto rows from a SubgroupOrderCursor, with group and
 * subgroup descriptions on up to two lines. Each row also shows ordered quantity, base and final
 * average values and base and final totals sold. The share of the total, from getPercentOfTotal
 * with the factor parsed once in the constructor, goes on the last visible description line.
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

public class RelatorioSubgrupoProdutoAdapter extends CursorAdapter {

    /**
     * Parsed once by onLibrary.strToFloat from the constructor's string.
     */
    private float fator;

    public RelatorioSubgrupoProdutoAdapter(Context context, String fator){
        super(context, null);
        this.fator = onLibrary.strToFloat(fator);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Any cursor other than a SubgroupOrderCursor fails this cast.
        SalesReportQueries.SubgroupOrderCursor subgrupoCursor =
                (SalesReportQueries.SubgroupOrderCursor) cursor;

        // Dados do cursor
        String descricao = subgrupoCursor.getGroupDescription();
        String descricao2 = subgrupoCursor.getSubgroupDescription();
        String qtde = subgrupoCursor.getQuantityOrdered();
        String vrMedioBase = subgrupoCursor.getAverageValueBase();
        String vrMedio = subgrupoCursor.getAverageValue();
        String vendidoBase = subgrupoCursor.getTotalSoldBase();
        String vendido = subgrupoCursor.getTotalSold();
        // Goes on the subgroup line when there is one, otherwise on the group line.
        String percentual = subgrupoCursor.getPercentOfTotal(this.fator);

        // Edits
        TextView txtDescricao = (TextView) view.findViewById(R.id.txtDescricao);
        TextView txtDescricao2 = (TextView) view.findViewById(R.id.txtDescricao2);
        TextView txtQtde = (TextView) view.findViewById(R.id.txtQtde);
        TextView txtVrMedioBase = (TextView) view.findViewById(R.id.txtVrMedioBase);
        TextView txtVrMedio = (TextView) view.findViewById(R.id.txtVrMedio);
        TextView txtTotalVendidoBase = (TextView) view.findViewById(R.id.txtTotalVendidoBase);
        TextView txtTotalVendido = (TextView) view.findViewById(R.id.txtTotalVendido);

        // Preenche
        if (TextUtils.isEmpty(descricao2)) {
            txtDescricao.setText(String.format("%s (%s)", descricao, percentual));
            txtDescricao2.setVisibility(View.GONE);
        } else {
            txtDescricao.setText(descricao);
            txtDescricao2.setText(String.format("%s (%s)", descricao2, percentual));
            // VISIBLE must be set again because a recycled view may still be GONE from an earlier
            // row without a subgroup. E.g. "Tools"/"" with "8.5" shows "Tools (8.5)" on one line,
            // while "Tools"/"Drills" shows "Tools" and "Drills (8.5)".
            txtDescricao2.setVisibility(View.VISIBLE);
        }
        txtQtde.setText(qtde);
        txtVrMedioBase.setText(vrMedioBase);
        txtVrMedio.setText(vrMedio);
        txtTotalVendidoBase.setText(vendidoBase);
        txtTotalVendido.setText(vendido);
    }

    /**
     * Only inflates; bindView fills and toggles both description lines.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_relatorio_subgrupoproduto, parent, false);
    }
}
