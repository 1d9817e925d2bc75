/*
 * Shows the current order's items in a list and, only while the order is unsent, offers an add
 * button that leads to the product screen. onCreate takes the shared current Pedido, wraps its
 * item list in a PedidoItemAdapter, and hooks the margin indicator to the adapter's change
 * notifications; onResume attaches the adapter and refreshes the indicator again. Before opening
 * the product screen, irParaProdutos zeroes the order discount and blocks navigation with a toast
 * until an operation and a freight type are set.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.PedidoItemAdapter;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoItemList;
import br.com.jalbetro.onmobile.ui.phone.ProdutoActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;

/**
 * Lists the items of the current order. For markup orders it also shows a green or red
 * indicator, depending on whether the margin is acceptable.
 */
public class PedidoItensFragment extends ListFragment {

    /**
     * Shared current order, read once in onCreate; every check in this fragment reads it live
     * rather than caching values.
     */
    private Pedido pedido;
    private PedidoItemList itens;
    /**
     * Built in onCreate but only attached to the list in onResume, after the view exists.
     */
    private PedidoItemAdapter adapter;
    private ImageView semaforo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pedido = Pedido.getCurrent();
        itens = pedido.getItems();
        adapter = new PedidoItemAdapter(getActivity(), this, itens);
        // Any notifyDataSetChanged from the adapter recolours the indicator, so adding or removing
        // items keeps the margin state current.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                atualizarSemaforo();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_list_menubar, null);

        semaforo = (ImageView) v.findViewById(R.id.img_semaforo);

        // Orders in any other status hide the whole menu bar, so no items can be added to them.
        if (pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado) {
            ImageButton add = (ImageButton) v.findViewById(R.id.add_button);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            irParaProdutos();
                        }
                    };

                    // irParaProdutos zeroes the discount, so an order that already has items and a
                    // discount asks first; Cancel passes a null listener and leaves the order
                    // untouched. An empty order, or one without a discount, goes straight on.
                    if (pedido.hasItems() && pedido.hasDiscount()) {
                        new ConfirmDialogFragment(getString(R.string.confirma),
                                getString(R.string.desconto_pedido_redigitado),
                                getString(R.string.ok), listener,
                                getString(R.string.cancelar), null).show(getFragmentManager(), null);
                    } else {
                        irParaProdutos();
                    }
                }
            });
        } else {
            v.findViewById(R.id.menubar).setVisibility(View.GONE);
        }

        // android.R.id.empty is the view ListFragment shows when the adapter has no rows.
        TextView empty = (TextView) v.findViewById(android.R.id.empty);
        empty.setText(R.string.pedido_sem_itens);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // By this point onCreateView has set semaforo, so the refresh below can actually draw the
        // indicator.
        setListAdapter(adapter);
        atualizarSemaforo();
    }

    private void atualizarSemaforo() {
        // semaforo stays null until the view is created, and for non-markup orders the
        // indicator is never made visible here.
        if (pedido.isUsaMarkup() && semaforo != null) {
            semaforo.setImageResource(pedido.isMarginOk() ? R.drawable.ic_semaforo_green : R.drawable.ic_semaforo_red);
            semaforo.setVisibility(View.VISIBLE);
        }
    }

    private void irParaProdutos() {
        // The reset happens before the checks, so the discount is already zero even when a toast
        // then stops the navigation.
        pedido.setDiscountFromString("0");

        // Operation is checked before freight: an order missing both only shows the operation
        // message.
        if (TextUtils.isEmpty(pedido.getOperationCode())) {
            Toast.makeText(getActivity(), getString(R.string.escolha_operacao), Toast.LENGTH_SHORT).show();
        } else if (pedido.getFreightType() == Parametros.Frete.Nenhum) {
            Toast.makeText(getActivity(), getString(R.string.escolha_frete), Toast.LENGTH_SHORT).show();
        } else {
            // The product screen is started through BaseActivity.startIntent, so the host activity
            // must be a BaseActivity or the cast throws ClassCastException.
            Intent intent = new Intent(getActivity(), ProdutoActivity.class);
            intent.putExtra("go_home", false);
            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.produtos));
            ((BaseActivity) getActivity()).startIntent(intent);
        }
    }

}
