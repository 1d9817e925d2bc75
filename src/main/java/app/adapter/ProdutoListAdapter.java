/*
 * Binds product rows from a Produto.ProdutoCursor into list_item_produto views. The constructor
 * caches the preferences, the client code, the current order's client type and three colors.
 * bindView then reads each row's code, description, unit and three formatted values. It colors the
 * description by status, highlights the filter text in blue and builds a details line from the
 * quota balance, unit and prices. setFilter only stores the text that later bindView calls use.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.Produto;
import br.com.jalbetro.onmobile.util.onLibrary;

public class ProdutoListAdapter extends CursorAdapter {

    private AppPreferences prefs;
    private String clienteCod;
    /**
     * Highlighted in code and description only when rows are bound again, because setFilter does
     * not refresh the list.
     */
    private String filter;

    private int corBloqueado;
    private int corPromocao;
    private int corAzul;

    /**
     * Stays null when no client code is given, so the Revenda test in bindView fails and only the
     * produtoVrAlt rule can add the extra price.
     */
    private Parametros.ClienteTipo clienteTipo;

    public ProdutoListAdapter(Context context, String clienteCod) {
        // The adapter starts with no cursor, so rows appear only after one is supplied, for
        // example through changeCursor or swapCursor.
        super(context, null);
        prefs = AppPreferences.getInstance();
        this.clienteCod = clienteCod;
        if (!TextUtils.isEmpty(clienteCod)) {
            // A current order must exist whenever a client code is passed, because its client type
            // is read here.
            this.clienteTipo = Pedido.getCurrent().getClientType();
        }
        this.corPromocao = mContext.getResources().getColor(R.color.green);
        this.corBloqueado = mContext.getResources().getColor(R.color.red);
        this.corAzul = context.getResources().getColor(R.color.blue);
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor must be a Produto.ProdutoCursor or this cast throws ClassCastException.
        Produto.ProdutoCursor produtoCursor = (Produto.ProdutoCursor) cursor;

        // Obtem dados
        String codigo = produtoCursor.getCodigo();
        String descricao = produtoCursor.getDescricao();
        String unidade = produtoCursor.getUnidade();
        String vrVendaBase = onLibrary.formatarDecimal(
                produtoCursor.getVr(), prefs.produtoValorDec);
        String vrVenda = onLibrary.formatarDecimal(
                produtoCursor.getVrLimitado(), prefs.produtoValorDec);
        String vrPreco = onLibrary.formatarDecimal(
                produtoCursor.getVrPreco(), prefs.produtoValorDec);

        boolean marcado = produtoCursor.isPositivado();

        // Edits
        TextView txtCodigo = (TextView)
                view.findViewById(R.id.txtCodigo);
        TextView txtDescricao = (TextView)
                view.findViewById(R.id.txtDescricao);
        TextView txtDados = (TextView)
                view.findViewById(R.id.txtDados);
        TextView txtVrVenda = (TextView)
                view.findViewById(R.id.txtVrVenda);
        ImageView imgStatus = (ImageView)
                view.findViewById(R.id.imgStatus);

        // Red for Bloqueado, green for Promocao and black for Ativo; any other status sets the
        // value 0.
        int cor;
        switch (produtoCursor.getStatus()) {
            case Bloqueado:
                cor = corBloqueado;
                break;
            case Promocao:
                cor = corPromocao;
                break;
            case Ativo:
                cor = Color.BLACK;
                break;
            default:
                cor = 0;
                break;
        }
        txtDescricao.setTextColor(cor);
        // INVISIBLE keeps the icon's space, so rows stay aligned whether or not the product is
        // marked.
        imgStatus.setVisibility(marcado ? View.VISIBLE : View.INVISIBLE);

        // Preenche
        txtCodigo.setText(onLibrary.destacarTexto(codigo, filter, corAzul));
        txtDescricao.setText(onLibrary.destacarTexto(descricao, filter, corAzul));
        txtVrVenda.setText(vrVenda);

        StringBuilder dados = new StringBuilder();

        // Preenche Cota
        if (prefs.produtoCota != Parametros.Cota.Desativado) {
            String strSaldo = onLibrary.formatarDecimal(
                    produtoCursor.calcularSaldoCota(clienteCod), prefs.produtoQtdeDec);
            dados.append(String.format("%s ", strSaldo));
        }

        dados.append(String.format("%s - %s", unidade, vrVendaBase));
        // With produtoVrAltSt on, the getVrPreco value is added only for Revenda clients whose
        // product has IVA; with it off, produtoVrAlt alone decides.
        if (prefs.produtoVrAltSt &&
                clienteTipo == Parametros.ClienteTipo.Revenda &&
                produtoCursor.temIva()) {
            dados.append(String.format(" - %s", vrPreco));
        } else if (!prefs.produtoVrAltSt && prefs.produtoVrAlt){
            dados.append(String.format(" - %s", vrPreco));
        }

        txtDados.setText(dados.toString());
    }

    /**
     * Inflates without attaching to the parent; CursorAdapter then calls bindView to fill the
     * view, so no data is set here.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).
                inflate(R.layout.list_item_produto, parent, false);
    }
}
