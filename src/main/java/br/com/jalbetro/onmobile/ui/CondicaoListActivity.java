/*
 * Lets the user pick a payment condition for the current order and, when the app is set up that
 * way, the condition table it comes from. Picking a table in the spinner or typing in the search
 * box requeries condicaoAdapter through its FilterQueryProvider, which reads tabelaCod.
 * restoreSelection then checks the remembered condition again, or the first row if that condition
 * is not in the list. Confirming may first show a warning dialog, and applySelection writes the
 * table and condition codes to the order and closes the screen.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.prefs.Parametros.CondicaoFator;
import br.com.jalbetro.onmobile.prefs.Parametros.TabelaCondicao;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PaymentConditionDao;
import br.com.jalbetro.onmobile.provider.TabCondicaoProvider;

/**
 * tabelaCod, condicaoCod and tabPrecoCod start from the order and change with each pick; the order
 * itself changes only in applySelection.
 */
public class CondicaoListActivity extends ListActivity
{
    private ListView listView;
    private EditText localizarEdit;
    private LinearLayout tabCondicaoLayout;
    private AppPreferences preferencias;
    private Spinner tabSpinner;
    private TabCondicaoProvider.TabCondicaoCursor tabelaCursor;
    private SimpleCursorAdapter spinnerAdapter;
    private PaymentConditionDao condicaoProvider;
    private SimpleCursorAdapter condicaoAdapter;
    private Pedido pedido;

    private String tabelaCod;
    private String condicaoCod;
    /**
     * Price table of the chosen condition, set in onListItemClick and restoreSelection; only
     * confirmSelection uses it, to list missing products.
     */
    private String tabPrecoCod;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_condicao);

        this.preferencias = AppPreferences.getInstance();

        pedido = Pedido.getCurrent();
        tabelaCod = pedido.getConditionTableCode();
        condicaoCod = pedido.getConditionCode();

        tabCondicaoLayout = (LinearLayout)findViewById(R.id.viewTabCondicao);
        tabSpinner = (Spinner)findViewById(R.id.spnTabCondicao);
        tabSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The spinner position equals the cursor row, because spinnerAdapter is built
                // straight over tabelaCursor.
                tabelaCursor.moveToPosition(position);
                tabelaCod = tabelaCursor.getCod();

                localizarEdit.setText("");
                // runQueryOnBackgroundThread runs the FilterQueryProvider right here, so the query
                // already uses the new tabelaCod. changeCursor closes the old cursor.
                condicaoAdapter.changeCursor(condicaoAdapter.runQueryOnBackgroundThread(""));
                restoreSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        tabelaCursor = (new TabCondicaoProvider()).queryAll();
        // The table cursor is managed by the activity, unlike the condition cursor, which
        // onDestroy closes by hand.
        startManagingCursor(tabelaCursor);

        spinnerAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, tabelaCursor,
                new String[]{ "TABCONDICAO_DESCRICAO" }, new int[]{ android.R.id.text1 });
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        localizarEdit = (EditText)findViewById(R.id.edtLocalizar);
        localizarEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                condicaoAdapter.changeCursor(condicaoAdapter.runQueryOnBackgroundThread(s.toString()));
                restoreSelection();
            }
        });

        condicaoProvider = new PaymentConditionDao();

        // The first list comes from the order's table, and later lists come from the
        // FilterQueryProvider.
        condicaoAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice,
                condicaoProvider.queryByTable(tabelaCod), new String[]{ "CONDICAO_DESCRICAO" },
                new int[]{ android.R.id.text1 });
        condicaoAdapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(CharSequence constraint)
            {
                // Every call in this class passes a non-null string, so toString() here is safe
                // from a null constraint.
                return condicaoProvider.queryFiltered(tabelaCod, constraint.toString());
            }
        });
        setListAdapter(condicaoAdapter);

        listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Button btnSalvar = (Button) findViewById(R.id.btnSalvar);
        btnSalvar.setText(getString(R.string.confirmar));
        btnSalvar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                confirmSelection();
            }
        });

        Button btnCancelar = (Button) findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        // Makes the window span the full width while its height follows the content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The list has no header, so position is the cursor row. The choice is kept in the fields
        // and only reaches the order on confirm.
        PaymentConditionDao.ConditionCursor cursor = (PaymentConditionDao.ConditionCursor)condicaoAdapter.getCursor();
        cursor.moveToPosition(position);

        condicaoCod = cursor.getId();
        tabPrecoCod = cursor.getPriceTableCode();
        l.setItemChecked(position, true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        tabSpinner.setAdapter(spinnerAdapter);
        tabSpinner.setPromptId(R.string.tabela_condicao);
        tabSpinner.setSelection(tabelaCursor.findPositionByCod(tabelaCod));

        // The table spinner appears only for product-based condition tables. It is disabled once
        // the order has items, so the table cannot change then.
        if(preferencias.tabCondicao == Parametros.TabelaCondicao.Produto)
        {
            tabCondicaoLayout.setVisibility(View.VISIBLE);
            tabCondicaoLayout.setEnabled(!pedido.hasItems());
            tabSpinner.setEnabled(!pedido.hasItems());
        }
        else
        {
            tabCondicaoLayout.setVisibility(View.GONE);
        }

        restoreSelection();
    }

    @Override
    protected void onDestroy()
    {
        // Closes the condition cursor, which startManagingCursor does not cover.
        condicaoAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void confirmSelection()
    {
        // The warning path runs only when the order has items and the table or condition changes,
        // or the order has no customer price table. Codes are compared without regard to case.
        if(pedido.hasItems() &&
           (!pedido.getConditionTableCode().equalsIgnoreCase(tabelaCod) ||
            !pedido.getConditionCode().equalsIgnoreCase(condicaoCod) || !pedido.hasCustomerPriceTable()))
        {
            // Monta mensagem de acordo com configuração selecionada
            StringBuilder builder = new StringBuilder();
            String[] produtos;

            if(!pedido.hasCustomerPriceTable())
            {
                // Lists the order's products that are missing from the chosen condition's price
                // table. Their names, one per line, fill a plural string chosen by their count, so
                // 3 products use the plural form.
                produtos = pedido.getMissingProducts(tabPrecoCod);
                if(produtos.length > 0)
                {
                    StringBuilder produtosBuilder = new StringBuilder();
                    for(int i = 0; i < produtos.length; i++)
                    {
                        produtosBuilder.append(produtos[i]);
                        if(i < produtos.length - 1) produtosBuilder.append("\n");
                    }

                    Resources res = getApplicationContext().getResources();
                    builder.append(
                            res.getQuantityString(R.plurals.produto_inexistente, produtos.length,
                                    produtosBuilder.toString()));
                }
            }

            if(preferencias.descontoPedidoHabilitado)
            {
                builder.append(getString(R.string.mudanca_condicao_recalculo_valores_perda_desconto_pedido));
            }

            // Warns that product prices return to the condition's value when the factor is per
            // product and prices or discounts can be edited.
            if((preferencias.condicaoFator == Parametros.CondicaoFator.Produto) &&
               (preferencias.alterarProdutoVr || preferencias.produtoVrAltAlterar || preferencias.descontoProduto) &&
               (!preferencias.condicaoPrecoPadrao ||
                (preferencias.condicaoPrecoPadrao && preferencias.condicaoPrecoDesconto)))
            {
                builder.append(getString(R.string.preco_produto_retornara_condicao_desconto_acrescimo_mantido));
            }

            // With no warning text, the selection is applied at once without a dialog.
            if(!TextUtils.isEmpty(builder))
            {
                DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        applySelection();
                    }
                };
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog));
                // The message is the attention title, a blank line, the warnings and the closing
                // question. "Não" only closes the dialog and the screen stays open.
                dialogBuilder
                        .setMessage(String.format("%s\n\n%s%s", getString(R.string.atencao), builder,
                                getString(R.string.deseja_continuar)))
                        .setPositiveButton(R.string.sim, confirmClickListener).setNegativeButton(R.string.nao, null);
                dialogBuilder.create().show();
            }
            else
            {
                applySelection();
            }
        }
        else
        {
            applySelection();
        }
    }

    /**
     * Example: if condicaoCod is "05" and the new table has no "05", findPosition gives -1, so row
     * 0 is checked and its code replaces condicaoCod. An empty list leaves both codes as they are.
     */
    private void restoreSelection()
    {
        PaymentConditionDao.ConditionCursor cursor = (PaymentConditionDao.ConditionCursor)condicaoAdapter.getCursor();
        int position = cursor.findPosition(condicaoCod);
        if(cursor.getCount() > 0)
        {
            position = (position == -1) ? 0 : position;
            cursor.moveToPosition(position);

            condicaoCod = cursor.getId();
            tabPrecoCod = cursor.getPriceTableCode();
            listView.setItemChecked(position, true);
            listView.setSelection(position);
        }
    }

    /**
     * Only the table and condition codes are written to the order; tabPrecoCod is not stored.
     */
    private void applySelection()
    {
        pedido.setConditionTableCode(tabelaCod);
        pedido.setConditionCode(condicaoCod);
        finish();
    }
}
