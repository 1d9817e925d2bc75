/*
 * Edits the header of the current order (operation, payment condition, freight type, discount) and
 * shows its customer, quantity, values and margin. Operation choices come from a cursor over
 * operation types and freight choices from a default FreightSettingList. Both spinners are
 * re-bound and re-selected from the order in atualizarTela, which nearly every change path ends
 * in. Some changes on an order that has items go through a yes/no dialog whose No button puts the
 * spinner back to the order's current value. While resumed, the fragment is the order's change
 * listener and shows each message it receives in an OK dialog.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.FreightSetting;
import br.com.jalbetro.onmobile.provider.FreightSettingList;
import br.com.jalbetro.onmobile.provider.OperationTypeDao;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.ui.widget.MessageListener;

public class PedidoPrincipalFragment extends Fragment implements MessageListener {

    private TextView clienteText;
    private TextView quantidadeText;
    private TextView valorItensText;
    private TextView descontoText;
    private TextView valorTotalText;
    private TextView valorItens2Text;
    private TextView valorTotal2Text;
    private TextView lblValorItens2;
    private TextView lblValorTotal2;
    private TextView condicaoText;
    private TextView margemLucroText;
    private Spinner operacaoSpinner;
    private Spinner freteSpinner;
    private LinearLayout freteLayout;
    private LinearLayout descontoLayout;
    private LinearLayout vrAlternativoLayout;

    private Pedido pedido;
    private AppPreferences preferencias;

    /**
     * Spinner positions equal cursor positions because the adapter is built on this cursor; the
     * listener moves it with moveToPosition and atualizarTela maps ids back with findPositionById.
     */
    private OperationTypeDao.OperationTypeCursor operacaoCursor;
    private SimpleCursorAdapter operacaoAdapter;

    /**
     * Spinner positions index directly into this list; indexOfFreight maps the order's freight
     * type back to a position.
     */
    private FreightSettingList freteList;
    private ArrayAdapter<FreightSetting> freteAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferencias = AppPreferences.getInstance();

        pedido = Pedido.getCurrent();

        OperationTypeDao operacaoDao = new OperationTypeDao();
        operacaoCursor = operacaoDao.findAll();
        // Hands the cursor's deactivate, requery and close to the host activity's lifecycle
        // instead of this fragment's.
        getActivity().startManagingCursor(operacaoCursor);

        // SimpleCursorAdapter requires an _id column in the cursor; only the description column is
        // shown, in text1.
        operacaoAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item,
                operacaoCursor, new String[] { "TIPOOPERACAO_DESCRICAO" },
                new int[] { android.R.id.text1 });
        operacaoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        freteList = new FreightSettingList();
        freteList.loadDefaults();

        freteAdapter = new ArrayAdapter<FreightSetting>(getActivity(), android.R.layout.simple_spinner_item, android.R.id.text1, freteList);
        freteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_pedido_principal, null);

        // Bind views
        clienteText = (TextView) v.findViewById(R.id.txtCliente);
        quantidadeText = (TextView) v.findViewById(R.id.txtQtde);
        valorItensText = (TextView) v.findViewById(R.id.txtVrItens);
        descontoText = (TextView) v.findViewById(R.id.txtDesconto);
        valorTotalText = (TextView) v.findViewById(R.id.txtVrTotal);
        valorItens2Text = (TextView) v.findViewById(R.id.txtVrItens2);
        valorTotal2Text = (TextView) v.findViewById(R.id.txtVrTotal2);
        condicaoText = (TextView) v.findViewById(R.id.txtCondicao);
        lblValorItens2 = (TextView) v.findViewById(R.id.lblVrItens2);
        lblValorTotal2 = (TextView) v.findViewById(R.id.lblVrTotal2);
        descontoLayout = (LinearLayout) v.findViewById(R.id.desconto);
        vrAlternativoLayout = (LinearLayout) v.findViewById(R.id.vrAlternativo);
        operacaoSpinner = (Spinner) v.findViewById(R.id.spnOperacao);
        freteSpinner = (Spinner) v.findViewById(R.id.spnFrete);
        freteLayout = (LinearLayout) v.findViewById(R.id.view_frete);
        margemLucroText = (TextView) v.findViewById(R.id.txtMargemLucro);

        operacaoSpinner.setPromptId(R.string.operacao);
        operacaoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions the cursor on the chosen row so getId, isRegraNegocio and getObs below
                // read that row.
                operacaoCursor.moveToPosition(position);
                // Id and rule flag are copied into finals because the dialog callback runs later,
                // when the cursor may already sit on another row.
                final String operationId = operacaoCursor.getId();
                final boolean regraNegocio = operacaoCursor.isRegraNegocio();

                /* If selected the same operation */
                if (operationId.equalsIgnoreCase(pedido.getOperationCode())) {
                    // This also absorbs the selections that atualizarTela and the No button make,
                    // because they select the order's current operation, so redraws do not loop
                    // back into alterarOperacao.
                    return;
                }
                
                /* If the operation has an observation, show it before changing */
                if (!TextUtils.isEmpty(operacaoCursor.getObs())) {
                    // OK-only dialog: the operation changes only when OK is pressed.
                    ConfirmDialogFragment d = new ConfirmDialogFragment(getString(R.string.atencao), operacaoCursor.getObs(), getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alterarOperacao(operationId, regraNegocio);
                            }
                        });
                    d.show(getFragmentManager(), null);
                } else {
                    alterarOperacao(operationId, regraNegocio);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        condicaoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing comes back from this activity directly; the order is redrawn by onResume
                // when the user returns.
                Intent i = new Intent(getActivity(), CondicaoListActivity.class);
                startActivity(i);
            }
        });

        freteSpinner.setPromptId(R.string.frete);
        freteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Freight of the tapped entry; the index is valid because the spinner's adapter
                // wraps this same list.
                final Parametros.Frete freight = freteList.get(position).getFreight();

                if (freight == Parametros.Frete.Nenhum) {
                    // Nenhum cannot be chosen: the spinner snaps back to the order's current
                    // freight and the order is left unchanged.
                    freteSpinner.setSelection(freteList.indexOfFreight(pedido.getFreightType()));
                    return;
                }

                // Confirmation only when items exist and the freight really differs. When
                // atualizarTela re-selects the order's own freight, the else branch just sets the
                // same value again.
                if (pedido.hasItems() && pedido.getFreightType() != freight) {
                    final DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only this path redraws; the direct path below sets the freight
                            // without calling atualizarTela.
                            pedido.setFreightType(freight);
                            atualizarTela();
                        }
                    };

                    final DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            freteSpinner.setSelection(freteList.indexOfFreight(pedido.getFreightType()));
                        }
                    };

                    new ConfirmDialogFragment(getString(R.string.confirma),
                            String.format("%s\n\n%s\n\n%s",
                                    getString(R.string.atencao),
                                    getString(R.string.alterar_frete_recarregar_precos),
                                    getString(R.string.deseja_continuar)),
                            getString(R.string.sim), yesClickListener, getString(R.string.nao), noClickListener).show(getFragmentManager(), null);
                } else {
                    pedido.setFreightType(freight);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The click is wired only when order discounts are enabled, and it does nothing unless the
        // order is unsent.
        if (preferencias.descontoPedidoHabilitado) {
            descontoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado) {
                        DiscountDialogFragment d = new DiscountDialogFragment();
                        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Percentual puts the percent symbol after the text, Absoluto puts
                                // the currency symbol before it; for example, discount text 5 with
                                // Percentual shows 5 followed by the percent symbol. Other types
                                // leave the text as it was.
                                switch (pedido.getDiscountType()) {
                                    case Percentual:
                                        descontoText.setText(String.format("%s %s", pedido.getDiscountText(),
                                                getString(R.string.simbolo_porcentagem)));
                                        break;
                                    case Absoluto:
                                        descontoText.setText(String.format("%s %s", getString(R.string.simbolo_cifra),
                                                pedido.getDiscountText()));
                                        break;
                                }
                                atualizarTela();
                            }
                        });
                        d.show(getFragmentManager(), null);
                    }
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregistration in onPause(), so the order only routes messages here in
        // between.
        pedido.setChangeListener(this);
        atualizarTela();
    }

    @Override
    public void onPause() {
        // The cast picks the MessageListener overload of setChangeListener for the null argument.
        // Clearing it here stops the order from opening dialogs while the fragment is paused.
        pedido.setChangeListener((MessageListener) null);
        super.onPause();
    }

    private void alterarOperacao(final String operationId, final boolean regraNegocio) {
        // Confirmation is needed only when the order has items, the order's rule flag is not
        // already active, and the new operation carries the business-rule flag; in every other
        // case the change applies at once.
        if (pedido.hasItems() && !pedido.isRnActive() && regraNegocio) {
            final DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pedido.setOperationCode(operationId);
                    atualizarTela();
                }
            };

            final DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No restores the spinner to the order's operation; the resulting selection
                    // callback returns early on the same-id check.
                    operacaoSpinner.setSelection(operacaoCursor.findPositionById(pedido.getOperationCode()));
                }
            };

            new ConfirmDialogFragment(getString(R.string.confirma),
                    String.format("%s\n\n%s\n\n%s",
                    getString(R.string.atencao),
                    getString(R.string.alterar_operacao_recarregar_precos),
                    getString(R.string.deseja_continuar)),
                    getString(R.string.sim), yesClickListener, getString(R.string.nao), noClickListener).show(getFragmentManager(), null);
        } else {
            pedido.setOperationCode(operationId);
            atualizarTela();
        }
    }

    /**
     * Redraws every field from the order. It is called from onResume(), after operation and discount
     * changes, and after reloading the last condition.
     */
    private void atualizarTela() {
        // Which customer name is shown follows the client filter preference: company name for
        // RazaoSocial, trade name otherwise.
        if (preferencias.clienteFiltro == Parametros.ClienteFiltro.RazaoSocial) {
            clienteText.setText(pedido.getCustomerCompanyName());
        } else {
            clienteText.setText(pedido.getCustomerTradeName());
        }

        // The adapter is set again before each selection, so the spinner is bound even on the
        // first redraw after onCreateView.
        operacaoSpinner.setAdapter(operacaoAdapter);
        operacaoSpinner.setSelection(operacaoCursor.findPositionById(pedido.getOperationCode()));

        /* If no condition is set, show the magnifier; touching it reloads the last condition */
        if (TextUtils.isEmpty(pedido.getConditionCode()) && pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado) {
            condicaoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lupa, 0, 0, 0);
            condicaoText.setOnTouchListener(new TextView.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only an ACTION_DOWN with x below 48 triggers the reload. Returning true
                    // consumes that gesture so the click listener does not also open the condition
                    // list; other touches return false and reach the click.
                    if (event.getX() < 48 && event.getAction() == MotionEvent.ACTION_DOWN) {
                        pedido.refreshFromDatabase();
                        atualizarTela();
                        Toast.makeText(getActivity(), getString(R.string.ultima_condicao_carregada), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // With no icon and no touch listener, every touch on the field goes to the click
            // listener.
            condicaoText.setCompoundDrawables(null, null, null, null);
            condicaoText.setOnTouchListener(null);
        }
        condicaoText.setText(pedido.getConditionDescription());

        freteSpinner.setAdapter(freteAdapter);
        // Selection is set even when the freight row is hidden by the preference below.
        freteSpinner.setSelection(freteList.indexOfFreight(pedido.getFreightType()));
        freteLayout.setVisibility(preferencias.tipoFreteAtivo ? View.VISIBLE : View.GONE);

        quantidadeText.setText(pedido.getTotalQuantityText());

        switch (pedido.getDiscountType()) {
            case Absoluto:
                descontoText.setText(String.format("%s %s", getString(R.string.simbolo_cifra), pedido.getDiscountText()));
                break;
            case Percentual:
                descontoText.setText(String.format("%s %s", pedido.getDiscountText(), getString(R.string.simbolo_porcentagem)));
                break;
        }

        valorItensText.setText(pedido.getItemsValueFormatted());
        // When the order has an extra value, a second line with the return value is appended under
        // the pay value.
        valorTotalText.setText(pedido.getPayValueFormatted() +
                (pedido.hasExtraValue() ? "\n" + pedido.getPayValueReturnFormatted() : ""));

        // Alternative values show for Revenda clients when produtoVrAltSt is on, or for any client
        // when only produtoVrAlt is on. For example, produtoVrAltSt on with a non-Revenda client
        // falls to the else branch and hides the block. In both shown cases, produtoSubtAlt still
        // decides visibility.
        if (preferencias.produtoVrAltSt && pedido.getClientType() == Parametros.ClienteTipo.Revenda) {
            vrAlternativoLayout.setVisibility(preferencias.produtoSubtAlt ? View.VISIBLE : View.GONE);
            lblValorItens2.setText(preferencias.pedidoVrItemTitulo);
            lblValorTotal2.setText(preferencias.pedidoVrTotTitulo);
            valorItens2Text.setText(pedido.getItemsValue2Formatted());
            valorTotal2Text.setText(pedido.getPayValue2Formatted());
        } else if (!preferencias.produtoVrAltSt && preferencias.produtoVrAlt) {
            vrAlternativoLayout.setVisibility(preferencias.produtoSubtAlt ? View.VISIBLE : View.GONE);
            lblValorItens2.setText(preferencias.pedidoVrItemTitulo);
            lblValorTotal2.setText(preferencias.pedidoVrTotTitulo);
            valorItens2Text.setText(pedido.getItemsValue2Formatted());
            valorTotal2Text.setText(pedido.getPayValue2Formatted());
        } else {
            vrAlternativoLayout.setVisibility(View.GONE);
        }

        if (!preferencias.descontoPedidoHabilitado) {
            descontoLayout.setEnabled(false);
            descontoText.setBackgroundResource(android.R.color.transparent);
        }

        // Only unsent orders are editable; every other status disables the operation, condition,
        // freight and discount inputs.
        if (pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado) {
            operacaoSpinner.setEnabled(true);
            condicaoText.setEnabled(true);
            freteSpinner.setEnabled(true);
            descontoLayout.setEnabled(true);
        } else {
            operacaoSpinner.setEnabled(false);
            condicaoText.setEnabled(false);
            freteSpinner.setEnabled(false);
            descontoLayout.setEnabled(false);
        }

        // Margin text is read from the order on each redraw, like every other field here.
        margemLucroText.setText(pedido.getMarginText());
    }

    @Override
    public void onMessage(String title, String message) {
        // Messages from the order get an OK-only dialog with no callback, so nothing runs after it
        // closes.
        new ConfirmDialogFragment(title, message, getString(R.string.ok), null).show(getFragmentManager(), null);
    }

}
