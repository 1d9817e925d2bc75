/*
 * Lists the status entries recorded for the current order's number. The cursor is queried once in
 * onCreate, handed to the activity for lifecycle management and placed into a StatusListAdapter
 * built with the same provider, so the rows reflect what was stored when the fragment was created.
 */
package br.com.jalbetro.onmobile.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import app.adapter.StatusListAdapter;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoStatusProvider;
import br.com.jalbetro.onmobile.provider.PedidoStatusProvider.PedidoStatusCursor;

public class PedidoStatusFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Pedido pedido = Pedido.getCurrent();

        PedidoStatusProvider provider = new PedidoStatusProvider();
        PedidoStatusCursor cursor = provider.queryByPedidoNum(pedido.getOrderNumber());
        getActivity().startManagingCursor(cursor);

        CursorAdapter adapter = new StatusListAdapter(getActivity(), this, provider);
        // changeCursor also closes any cursor the adapter held before.
        adapter.changeCursor(cursor);
        
        setListAdapter(adapter);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not applied against the
        // container.
        return inflater.inflate(R.layout.fragment_list_empty, null);
    }

}
