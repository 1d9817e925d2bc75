/*
 * Edits one product line of the current order. It either copies an existing line or builds a new
 * one from the product, lets the user change quantity, prices, pack values, discount and return
 * values, and on confirm writes the line into the order's item list before an optional bonus step.
 * Each numeric field is edited on a separate number-input screen started for a result.
 * onActivityResult stores the returned text and its request code, and the next onResume applies it
 * through updateViews and redraws every field. Editing controls are wired only while the order is
 * unsent; otherwise the screen is read-only with a back button.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoBrinde;
import br.com.jalbetro.onmobile.provider.PedidoItem;
import br.com.jalbetro.onmobile.provider.PedidoItemList;
import br.com.jalbetro.onmobile.provider.Produto;
import br.com.jalbetro.onmobile.ui.phone.BrindeActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.ui.widget.MessageListener;
import br.com.jalbetro.onmobile.util.onLibrary;

/**
 * Takes the order from Pedido.getCurrent() and casts its host to BaseActivity on every close path.
 * It implements MessageListener so the item's alerts show up here as dialogs while attached.
 */
public class PedidoItemFragment extends Fragment implements MessageListener {
    /**
     * Request codes for startActivityForResult. The same value comes back as pendingAction and
     * picks which setter updateViews applies. INPUT_BRINDE belongs to the bonus screen, whose OK
     * result closes this screen instead of setting a field.
     */
    private final static int INPUT_QTDE = 1;
    private final static int INPUT_VALOR = 2;
    private final static int INPUT_VALOR_ST = 3;
    private final static int INPUT_QTDE_PACK = 4;
    private final static int INPUT_VALOR_PACK = 5;
    private final static int INPUT_DESCONTO = 6;
    private final static int INPUT_BRINDE = 7;
    private final static int INPUT_RETORNO = 8;
    private final static int INPUT_RETORNO_PACK = 9;

    private Pedido pedido;
    private PedidoItemList itemList;
    /**
     * Working copy of the line. For an existing line it is a clone, so edits reach the order's
     * list only through saveItem, and closing without saving discards them.
     */
    private PedidoItem pedidoItem;
    private PedidoItemViews views;
    private AppPreferences preferences;
    /**
     * Order number and product code used in onCreate to look for the product among the order's
     * existing lines.
     */
    private String pedidoId;
    private String produtoCodigo;
    /**
     * Position of the edited line in itemList. It is set only when an existing line is found or
     * restored, and saveItem uses it to replace that slot.
     */
    private int itemIndex;
    /**
     * True when the product already had a line in the order. It decides between set and add on
     * save, skips required-field validation, and enables the order-discount warning.
     */
    private boolean editingItem;
    /**
     * Request code of an input result not yet applied, or -1 for none. onActivityResult sets it
     * and the next updateViews consumes it.
     */
    private int pendingAction = -1;
    /**
     * Raw text returned by the input screen under the "valor" extra, parsed by the item's
     * FromString setters.
     */
    private String inputValue;

    /**
     * Holds the views looked up once in onCreateView, so updateViews can rewrite them without
     * searching the layout again.
     */
    private static class PedidoItemViews {
        ImageView imgSemaforo;

        TextView txtCodigo;
        TextView txtProduto;
        TextView txtDisponivel;
        TextView txtUnidade;
        TextView txtValor;
        TextView txtValor2;
        TextView lblValor2;
        TextView txtQtde;
        TextView txtVrVenda;
        TextView txtVrVenda2;
        TextView lblVrVenda2;
        TextView lblVrVendaPack2;
        TextView txtVrVendaPack;
        TextView txtVrVendaPack2;
        TextView txtValorPack;
        TextView txtQtdePack;
        TextView txtVrRetorno;
        TextView txtVrComRetorno;
        TextView txtVrRetornoPack;
        TextView txtVrComRetornoPack;
        TextView txtDesconto;
        TextView txtSubtotal;
        TextView txtMargemLucro;
        TextView lblSubtotal2;
        TextView txtSubtotal2;
        TextView txtSubtotalRetorno;
        LinearLayout viewQtde;
        LinearLayout viewQtdePack;
        LinearLayout viewVrVenda;
        LinearLayout viewVrVenda2;
        LinearLayout viewPack;
        LinearLayout viewValor2;
        LinearLayout viewVrPack;
        LinearLayout viewVrVendaPack;
        LinearLayout viewVrVendaPack2;
        LinearLayout viewDesconto;
        LinearLayout viewVrRetorno;
        LinearLayout viewVrRetornoPack;
        LinearLayout viewRetorno;
        LinearLayout viewRetornoPack;
        LinearLayout viewSubtotal2;
        LinearLayout viewRetornoSubtotal;

        Button btnSalvar;
        Button btnCancelar;
    }

    // Applies the value returned by the last input screen, then refreshes the fields
    private void updateViews() {
        int semaforoIcone;

        // With pendingAction at -1 no case matches and only the redraw below runs. This is what
        // happens when a touch listener reloads last-order values.
        switch (pendingAction) {
        case INPUT_QTDE:
            pedidoItem.setQtdeFromString(inputValue);
            break;

        case INPUT_DESCONTO:
            pedidoItem.setDescontoFromString(inputValue);
            break;

        case INPUT_VALOR:
            pedidoItem.setVrUnitFromString(inputValue);
            break;

        case INPUT_VALOR_ST:
            pedidoItem.setVrUnit2FromString(inputValue);
            break;

        case INPUT_QTDE_PACK:
            pedidoItem.setPackQtdeFromString(inputValue);
            break;

        case INPUT_VALOR_PACK:
            pedidoItem.setVrPackUnitFromString(inputValue);
            break;

        // The bonus screen returned OK and the item was saved before it opened. So the screen
        // closes here without clearing pendingAction or redrawing.
        case INPUT_BRINDE:
            ((BaseActivity) getActivity()).close();
            return;

        case INPUT_RETORNO:
            pedidoItem.setVrRetornoFromString(inputValue);
            break;

        case INPUT_RETORNO_PACK:
            pedidoItem.setVrPackRetornoFromString(inputValue);
        }

        // Cleared so each returned value is applied once; any later onResume only redraws.
        pendingAction = -1;

        // The traffic-light icon appears only for orders that use markup. Red is the fallback for
        // any state other than Verde or Amarelo.
        if (pedido.isUsaMarkup()) {
            semaforoIcone = R.drawable.ic_semaforo_pequeno_vermelho;
            switch (pedidoItem.getSemaforo()) {
            case Verde:
                semaforoIcone = R.drawable.ic_semaforo_pequeno_verde;
                break;

            case Amarelo:
                semaforoIcone = R.drawable.ic_semaforo_pequeno_amarelo;
                break;

            default:
                break;
            }

            views.imgSemaforo.setImageResource(semaforoIcone);
            views.imgSemaforo.setVisibility(View.VISIBLE);

        } else {
            views.imgSemaforo.setVisibility(View.GONE);
        }

        // Every field is rewritten from the item on each call, so after any change all displayed
        // values match the item's current state.
        views.txtCodigo.setText(pedidoItem.getProdutoCod());
        views.txtProduto.setText(pedidoItem.getProdutoDescricao());
        // Available quantity uses the configured number of quantity decimals, the same setting
        // used when quantity is typed.
        views.txtDisponivel.setText(onLibrary.formatDecimal(pedidoItem.getQtdeDisponivel(), preferences.produtoQtdeDec));
        views.txtUnidade.setText(pedidoItem.getProdutoUnidade());

        views.txtValor.setText(pedidoItem.getVrUnitOriText());
        views.txtValor2.setText(pedidoItem.getVrUnitOri2Text());
        views.txtValorPack.setText(pedidoItem.getVrPackUnitOriText());
        views.txtQtde.setText(pedidoItem.getQtdeText());
        views.txtQtdePack.setText(pedidoItem.getPackQtdeText());

        views.txtVrVenda.setText(pedidoItem.getVrUnitText());
        views.txtVrVenda2.setText(pedidoItem.getVrUnit2Text());
        views.txtVrVendaPack.setText(pedidoItem.getVrPackUnitText());
        views.txtVrVendaPack2.setText(pedidoItem.getVrPackUnit2Text());
        views.txtDesconto.setText(pedidoItem.getDescontoText());
        views.txtSubtotal.setText(pedidoItem.getSubtotalText());

        views.txtSubtotal2.setText(pedidoItem.getSubtotal2Text());

        views.txtVrRetorno.setText(pedidoItem.getVrRetornoText());
        views.txtVrComRetorno.setText(pedidoItem.getVrUnitRetornoText());

        views.txtVrRetornoPack.setText(pedidoItem.getVrPackRetornoText());
        views.txtVrComRetornoPack.setText(pedidoItem.getVrPackUnitRetornoText());
        views.txtSubtotalRetorno.setText(pedidoItem.getSubtotalRetornoText());

        views.txtMargemLucro.setText(pedidoItem.getMargemLucroText());
    }

    /**
     * Last step after saving; it decides whether the screen closes now or the bonus screen opens
     * first. With the bonus tab preference off, it closes at once.
     */
    private void openBonusSelection() {
        Intent intent;

        if (!preferences.abaPedidoBrinde) {
            ((BaseActivity) getActivity()).close();

        } else {
            // The quantity is parsed as a float with the configured number of quantity decimals, the
            // same way it goes to the bonus screen below.
            if (new PedidoBrinde().hasBrinde(
                    pedido.getVendedorCod(),
                    pedido.getOrderNumber(),
                    pedidoItem.getProdutoCod(),
                    onLibrary.parseLocalizedFloat(pedidoItem.getQtdeText(), preferences.produtoQtdeDec))) {
                // A bonus applies for this product and quantity, so the bonus screen opens with
                // request code INPUT_BRINDE. An OK result closes this screen in updateViews. Any
                // other result leaves this screen open with the item already in the list.
                intent = new Intent(getActivity(), BrindeActivity.class);
                intent.putExtra("go_home", false);
                intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.selecione_brinde));
                intent.putExtra("produtoCod", pedidoItem.getProdutoCod());
                intent.putExtra("produtoDescricao", pedidoItem.getProdutoDescricao());
                intent.putExtra("produtoQtde", onLibrary.parseLocalizedFloat(pedidoItem.getQtdeText(), preferences.produtoQtdeDec));

                startActivityForResult(intent, INPUT_BRINDE);

            } else {
                // No bonus applies, so any bonus entry already recorded in the order for this
                // seller, order and product is removed before closing.
                PedidoBrinde bonusItem = pedido.getBonusesList().findItem(
                        pedido.getVendedorCod(),
                        pedido.getOrderNumber(),
                        pedidoItem.getProdutoCod());
                if (bonusItem != null) {
                    pedido.getBonusesList().remove(bonusItem);
                }
                ((BaseActivity) getActivity()).close();
            }
        }
    }

    @Override
    public void onPause() {
        // Detach this fragment from the item before delegating, so no alerts are routed here until
        // onResume() attaches it again.
        pedidoItem.setAlertView(null);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Attach before refreshing, so messages the item raises while a pending input is applied
        // reach onMessage.
        pedidoItem.setAlertView(this);
        updateViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order comes from the shared current order. The product code comes from the fragment
        // arguments, read through an Intent built from them.
        pedido = Pedido.getCurrent();
        preferences = AppPreferences.getInstance();
        pedidoId = pedido.getOrderNumber();
        produtoCodigo = BaseActivity.bundleToIntent(getArguments()).getStringExtra("produtoCod");
        itemList = pedido.getItems();

        // After a recreation, the working copy, its index and the editing flag come back from the
        // saved state instead of being looked up again, so unsaved edits survive.
        if (savedInstanceState != null) {
            editingItem = savedInstanceState.getBoolean("edicaoItem");
            pedidoItem = (PedidoItem) savedInstanceState.getSerializable("pedidoItem");
            itemIndex = savedInstanceState.getInt("pedidoItemIndex");

        } else {
            // The lookup uses seller code, order number and product code. A match means the
            // product already has a line, so the screen edits rather than adds.
            editingItem = true;
            PedidoItem item = itemList.findItem(
                    pedido.getVendedorCod(),
                    pedidoId,
                    produtoCodigo);

            if (item == null) {
                editingItem = false;
                // New line: priced from the order's price table, condition factor, freight formula
                // and state.
                pedidoItem = new PedidoItem();
                pedidoItem.loadProduto(
                        pedido.getPriceTableCode(),
                        produtoCodigo,
                        pedido.getConditionFactor(),
                        pedido.getFreightFormula(),
                        pedido.getState());

                // Last-order quantity and price are preloaded only when the matching preference is
                // Mandatorio. Any setting other than Desativado still offers them through the icon
                // touch wired in onCreateView.
                pedidoItem.loadLastOrderValues(
                        preferences.ultimaQtdeProduto == Parametros.PrecoQuantidade.Mandatorio,
                        preferences.ultimoPrecoProduto == Parametros.PrecoQuantidade.Mandatorio);

            } else {
                try {
                    // The index is taken from the original object before cloning, so saveItem
                    // later replaces that same slot with the edited clone.
                    itemIndex = itemList.indexOf(item);
                    pedidoItem = (PedidoItem) item.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate().
        outState.putBoolean("edicaoItem", editingItem);
        outState.putSerializable("pedidoItem", pedidoItem);
        outState.putInt("pedidoItemIndex", itemIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_pedido_item, null);

        views = new PedidoItemViews();
        views.imgSemaforo = (ImageView) rootView.findViewById(R.id.imgSemaforo);
        views.txtCodigo = (TextView) rootView.findViewById(R.id.txtCodigo);
        views.txtProduto = (TextView) rootView.findViewById(R.id.txtProduto);
        views.txtDisponivel = (TextView) rootView.findViewById(R.id.txtDisponivel);
        views.txtUnidade = (TextView) rootView.findViewById(R.id.txtUnidade);

        views.txtValor = (TextView) rootView.findViewById(R.id.txtValor);
        views.lblValor2 = (TextView) rootView.findViewById(R.id.lblValor2);
        views.txtValor2 = (TextView) rootView.findViewById(R.id.txtValor2);
        views.txtQtde = (TextView) rootView.findViewById(R.id.txtQtde);
        views.txtVrVenda = (TextView) rootView.findViewById(R.id.txtVrVenda);
        views.lblVrVenda2 = (TextView) rootView.findViewById(R.id.lblVrVenda2);
        views.txtVrVenda2 = (TextView) rootView.findViewById(R.id.txtVrVenda2);

        views.txtQtdePack = (TextView) rootView.findViewById(R.id.txtQtdePack);
        views.txtVrVendaPack = (TextView) rootView.findViewById(R.id.txtVrVendaPack);
        views.lblVrVendaPack2 = (TextView) rootView.findViewById(R.id.lblVrVendaPack2);
        views.txtVrVendaPack2 = (TextView) rootView.findViewById(R.id.txtVrVendaPack2);
        views.txtValorPack = (TextView) rootView.findViewById(R.id.txtValorPack);

        views.txtDesconto = (TextView) rootView.findViewById(R.id.txtDesconto);
        views.txtSubtotal = (TextView) rootView.findViewById(R.id.txtSubtotal);
        views.lblSubtotal2 = (TextView) rootView.findViewById(R.id.lblSubtotal2);
        views.txtSubtotal2 = (TextView) rootView.findViewById(R.id.txtSubtotal2);

        views.txtVrRetorno = (TextView) rootView.findViewById(R.id.txtVrRetorno);
        views.txtVrComRetorno = (TextView) rootView.findViewById(R.id.txtVrComRetorno);

        views.txtVrRetornoPack = (TextView) rootView.findViewById(R.id.txtVrRetornoPack);
        views.txtVrComRetornoPack = (TextView) rootView.findViewById(R.id.txtVrComRetornoPack);

        views.txtSubtotalRetorno = (TextView) rootView.findViewById(R.id.txtSubtotalRetorno);

        views.txtMargemLucro = (TextView) rootView.findViewById(R.id.txtMargemLucro);

        views.viewQtde = (LinearLayout) rootView.findViewById(R.id.viewQtde);
        views.viewQtdePack = (LinearLayout) rootView.findViewById(R.id.viewQtdePack);
        views.viewVrVenda = (LinearLayout) rootView.findViewById(R.id.viewVrVenda);
        views.viewVrVenda2 = (LinearLayout) rootView.findViewById(R.id.viewVrVenda2);
        views.viewPack = (LinearLayout) rootView.findViewById(R.id.viewPack);
        views.viewValor2 = (LinearLayout) rootView.findViewById(R.id.viewValor2);
        views.viewVrPack = (LinearLayout) rootView.findViewById(R.id.viewVrPack);
        views.viewVrVendaPack = (LinearLayout) rootView.findViewById(R.id.viewVrVendaPack);
        views.viewVrVendaPack2 = (LinearLayout) rootView.findViewById(R.id.viewVrVendaPack2);
        views.viewDesconto = (LinearLayout) rootView.findViewById(R.id.viewDesconto);
        views.viewSubtotal2 = (LinearLayout) rootView.findViewById(R.id.viewSubtotal2);
        views.viewVrRetorno = (LinearLayout) rootView.findViewById(R.id.viewVrRetorno);
        views.viewVrRetornoPack = (LinearLayout) rootView.findViewById(R.id.viewVrRetornoPack);
        views.viewRetorno = (LinearLayout) rootView.findViewById(R.id.viewRetorno);
        views.viewRetornoPack = (LinearLayout) rootView.findViewById(R.id.viewRetornoPack);
        views.viewRetornoSubtotal = (LinearLayout) rootView.findViewById(R.id.viewRetornoSubtotal);

        views.btnSalvar = (Button) rootView.findViewById(R.id.btnSalvar);
        views.btnCancelar = (Button) rootView.findViewById(R.id.btnCancelar);

        // Only an order with status NaoEnviado can be edited. For any other status none of the
        // listeners below are attached and the save button is hidden.
        if (pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado) {
            if (preferences.ultimaQtdeProduto != Parametros.PrecoQuantidade.Desativado) {
                // The icon is shown only when the last-quantity preference isn't Desativado, and
                // the touch test below checks for its area at the left edge.
                views.txtQtde.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lupa, 0, 0, 0);
                views.txtQtde.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A touch on the left icon loads the quantity of the last order
                        if (event.getX() < 48 && event.getAction() == MotionEvent.ACTION_DOWN) {
                            pedidoItem.loadLastOrderValues(true, false);
                            updateViews();
                            Toast.makeText(getActivity(), getString(R.string.ultima_quantidade_carregada), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // Touches outside the icon area are not consumed here.
                        return false;
                    }
                });
            }

            // Same arrangement as the quantity field, driven by the last-price preference and
            // loading only the price.
            if (preferences.ultimoPrecoProduto != Parametros.PrecoQuantidade.Desativado) {
                views.txtVrVenda.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lupa, 0, 0, 0);
                views.txtVrVenda.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A touch on the left icon loads the price of the last order
                        if (event.getX() < 48 && event.getAction() == MotionEvent.ACTION_DOWN) {
                            pedidoItem.loadLastOrderValues(false, true);
                            updateViews();
                            Toast.makeText(getActivity(), getString(R.string.ulitmo_preco_carregado), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        return false;
                    }
                });
            }

            // Quantity calls startNumberInput directly so the input screen also gets the product
            // description, getProdutoEmbalagem as the multiple and getProdutoEmbalagemVenda as its
            // status. It allows 5 integer digits and produtoQtdeDec decimals.
            views.viewQtde.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startNumberInput(
                            getString(R.string.qtde),
                            null,
                            pedidoItem.getQtdeText(),
                            5,
                            preferences.produtoQtdeDec,
                            pedidoItem.getProdutoDescricao(),
                            pedidoItem.getProdutoEmbalagem(),
                            pedidoItem.getProdutoEmbalagemVenda(),
                            INPUT_QTDE);
                }
            });
            // Unit price allows 6 integer digits and produtoValorDec decimals. Like every field
            // below, it goes through openNumberInput and so has no packaging multiple.
            views.viewVrVenda.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNumberInput(
                            getString(R.string.vr_venda),
                            null,
                            pedidoItem.getVrUnitText(),
                            6,
                            preferences.produtoValorDec,
                            INPUT_VALOR);
                }
            });

            // The second value is titled with the configured alternate description instead of a
            // string resource.
            views.viewVrVenda2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNumberInput(
                            preferences.produtoVrAltDesc,
                            null,
                            pedidoItem.getVrUnit2Text(),
                            6,
                            preferences.produtoValorDec,
                            INPUT_VALOR_ST);
                }
            });

            // Pack quantity allows whole numbers only: 5 integer digits and 0 decimals.
            views.viewQtdePack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNumberInput(
                            getString(R.string.qtde_pack),
                            null,
                            pedidoItem.getPackQtdeText(),
                            5,
                            0,
                            INPUT_QTDE_PACK);
                }
            });

            views.viewVrVendaPack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNumberInput(
                            getString(R.string.vr_venda_pack),
                            null,
                            pedidoItem.getVrPackUnitText(),
                            6,
                            preferences.produtoValorDec,
                            INPUT_VALOR_PACK);
                }
            });
            // Discount allows 3 integer digits with descontoProdutoDec decimals.
            views.viewDesconto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNumberInput(
                            getString(R.string.desconto),
                            null,
                            pedidoItem.getDescontoText(),
                            3,
                            preferences.descontoProdutoDec,
                            INPUT_DESCONTO);
                }

            });
            views.viewVrRetorno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNumberInput(
                            getString(R.string.retorno),
                            null,
                            pedidoItem.getVrRetornoText(),
                            6,
                            preferences.produtoValorDec,
                            INPUT_RETORNO);
                }
            });

            views.viewVrRetornoPack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNumberInput(
                            getString(R.string.retorno_pack),
                            null,
                            pedidoItem.getVrPackRetornoText(),
                            6,
                            preferences.produtoValorDec,
                            INPUT_RETORNO_PACK);
                }
            });

            views.btnSalvar.setText(getString(R.string.confirmar));
            views.btnSalvar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new line must pass validateRequiredFields before anything is saved. An
                    // existing line is saved without that check.
                    if (editingItem || pedidoItem.validateRequiredFields()) {

                        DialogInterface.OnClickListener acaoSalvar = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                saveItem(true);
                            }
                        };

                        // Editing a line of an order that has an order-level discount asks for
                        // confirmation first. OK calls saveItem(true), which also zeroes that
                        // discount; Cancel has no listener, so nothing is saved.
                        if (editingItem && pedido.hasDiscount()) {
                            new ConfirmDialogFragment(
                                    getString(R.string.confirma),
                                    getString(R.string.desconto_pedido_redigitado),
                                    getString(R.string.ok),
                                    acaoSalvar,
                                    getString(R.string.cancelar),
                                    null).show(getFragmentManager(), null);
                        } else {
                            // New lines, and edits on orders without a discount, are saved
                            // straight away and keep the order discount.
                            saveItem(false);
                        }

                    }
                }
            });
        } else {
            // Read-only order: saving is hidden and the cancel button becomes a plain back button.
            views.btnSalvar.setVisibility(View.GONE);
            views.btnCancelar.setText(R.string.voltar);
        }

        // Closes without touching itemList, so any edits held only in the working copy are
        // dropped.
        views.btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).close();
            }
        });

        // INVISIBLE rather than GONE keeps the discount row's space in the layout when product
        // discount is off.
        views.viewDesconto.setVisibility(preferences.descontoProduto ? View.VISIBLE : View.INVISIBLE);

        // When price changes aren't allowed, the row is disabled so its click listener doesn't
        // fire. The field also loses its background so it doesn't look editable.
        if (!preferences.alterarProdutoVr) {
            views.viewVrVenda.setEnabled(false);
            views.txtVrVenda.setBackgroundResource(android.R.color.transparent);
        }

        // There are three cases for the second value rows. ST products for Revenda clients with
        // produtoVrAltSt show them read-only. Otherwise, produtoVrAlt without produtoVrAltSt shows
        // them, editable only if produtoVrAltAlterar is set. Anything else hides all four rows;
        // for example, produtoVrAltSt on with a non-Revenda client falls to the last case.
        if (preferences.produtoVrAltSt && pedido.getClientType() == Parametros.ClienteTipo.Revenda && pedidoItem.isProdutoST()) {
            views.lblValor2.setText(preferences.produtoVrAltDesc);
            views.lblVrVenda2.setText(preferences.produtoVrAltDesc);
            views.lblVrVendaPack2.setText(preferences.produtoPackVrAltDesc);
            views.lblSubtotal2.setText(preferences.produtoSubtAltDesc);
            views.viewVrVenda2.setEnabled(false);
            views.txtVrVenda2.setBackgroundResource(android.R.color.transparent);
            views.viewSubtotal2.setVisibility(preferences.produtoSubtAlt ? View.VISIBLE : View.INVISIBLE);

        } else if (!preferences.produtoVrAltSt && preferences.produtoVrAlt) {
            views.lblValor2.setText(preferences.produtoVrAltDesc);
            views.lblVrVenda2.setText(preferences.produtoVrAltDesc);
            views.lblVrVendaPack2.setText(preferences.produtoPackVrAltDesc);
            views.lblSubtotal2.setText(preferences.produtoSubtAltDesc);
            if (!preferences.produtoVrAltAlterar) {
                views.viewVrVenda2.setEnabled(false);
                views.txtVrVenda2.setBackgroundResource(android.R.color.transparent);
            }
            views.viewSubtotal2.setVisibility(preferences.produtoSubtAlt ? View.VISIBLE : View.INVISIBLE);

        } else {
            views.viewValor2.setVisibility(View.GONE);
            views.viewVrVenda2.setVisibility(View.GONE);
            views.viewVrVendaPack2.setVisibility(View.GONE);
            views.viewSubtotal2.setVisibility(View.GONE);
        }

        // Without packs, both pack rows are hidden. With packs but no alternate value, only the
        // second pack value is hidden, which the else branch above may already have done.
        if (!preferences.produtoPack) {
            views.viewPack.setVisibility(View.GONE);
            views.viewVrPack.setVisibility(View.GONE);

        } else if (!preferences.produtoVrAlt) {
            views.viewVrVendaPack2.setVisibility(View.GONE);
        }

        // The return row follows the item's own return limit; the pack return row also requires
        // packs to be enabled.
        if (pedidoItem.hasReturnLimit()) {
            views.viewRetorno.setVisibility(View.VISIBLE);
        } else {
            views.viewRetorno.setVisibility(View.GONE);
        }
        if (preferences.produtoPack
                && pedidoItem.hasPackReturnLimit()) {
            views.viewRetornoPack.setVisibility(View.VISIBLE);
        } else {
            views.viewRetornoPack.setVisibility(View.GONE);
        }
        // The return subtotal is hidden exactly when both return rows above are hidden. For
        // example, with no unit return limit and packs off, all three are hidden even if the item
        // has a pack return limit.
        if (!pedidoItem.hasReturnLimit()
                && (!preferences.produtoPack
                || !pedidoItem.hasPackReturnLimit())) {
            views.viewRetornoSubtotal.setVisibility(View.GONE);
        } else {
            views.viewRetornoSubtotal.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Writes the working copy into the order: it replaces the slot found in onCreate when editing
     * and appends otherwise. descontoRedigitado is true only after the user confirmed the discount
     * warning, and then the order discount is reset to zero.
     */
    private void saveItem(boolean descontoRedigitado) {
        if (editingItem) {
            itemList.set(itemIndex, pedidoItem);

        } else {
            itemList.add(pedidoItem);
        }

        if (descontoRedigitado) {
            pedido.setDiscountFromString("0");
        }

        // Every save continues to the bonus check, which decides when the screen closes.
        openBonusSelection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the value and request code are stored here. Applying them waits for onResume, when
        // the item is attached to this fragment again and the views are redrawn.
        if (resultCode == Activity.RESULT_OK) {
            inputValue = data.getStringExtra("valor");
            pendingAction = requestCode;

        } else {
            // A cancelled or failed input clears any pending action, so the next onResume only
            // redraws.
            pendingAction = -1;
        }
    }

    /**
     * Shortcut for fields without a packaging multiple: it fixes the multiple at 1 with status
     * Desativado and sends no product description.
     */
    private void openNumberInput(String campoNome, String produtoDescricao, String valor, int tamanhoInteiro, int tamanhoDecimal, int actionCode) {
        startNumberInput(
                campoNome,
                produtoDescricao,
                valor,
                tamanhoInteiro,
                tamanhoDecimal,
                null,
                1,
                Produto.ProdutoEmbalagem.Desativado,
                actionCode);
    }

    private void startNumberInput(
            String campoNome,
            String campoDescricao,
            String valor,
            int tamanhoInteiro,
            int tamanhoDecimal,
            String produtoDescricao,
            float multiplo,
            Produto.ProdutoEmbalagem multiploStatus,
            int actionCode) {

        // The input screen starts empty; the current value appears only in the description text,
        // formatted through R.string.valor_atual.
        Intent intent = new Intent(getActivity(), InputNumberActivity.class);
        intent.putExtra("campoNome", campoNome);
        intent.putExtra("campoDescricao", getString(R.string.valor_atual, valor));
        intent.putExtra("valor", "");
        intent.putExtra("inteiro", tamanhoInteiro);
        intent.putExtra("decimal", tamanhoDecimal);
        intent.putExtra("produtoDescricao", produtoDescricao);
        intent.putExtra("multiplo", multiplo);
        intent.putExtra("multiploStatus", multiploStatus.toString());
        // The request code returns with the result in onActivityResult and becomes pendingAction.
        startActivityForResult(intent, actionCode);
    }

    /**
     * The item calls this while attached between onResume and onPause. It shows the alert as a
     * dialog with a single OK button that has no action.
     */
    @Override
    public void onMessage(String title, String message) {
        new ConfirmDialogFragment(
                title,
                message,
                getString(R.string.ok),
                null).show(getFragmentManager(), null);
    }

}
