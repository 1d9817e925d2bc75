/*
 * Shows a client's purchases of one product as an expandable list. onCreate reads the client and
 * product codes from the arguments. onActivityCreated runs after it, queries invoices with those
 * codes and gives the result to the adapter as its group cursor.
 */
package br.com.jalbetro.onmobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.ComprasExpandableAdapter;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.InvoiceDao;
import br.com.jalbetro.onmobile.ui.widget.BaseListFragment;

public class ComprasFragment extends BaseListFragment {

	private String clienteCodigo;
	private String produtoCodigo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_compras, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		InvoiceDao.InvoiceCursor invoiceGroupCursor = 
				new InvoiceDao().queryInvoices(clienteCodigo, produtoCodigo);
		
		// Ties the cursor to the activity's lifecycle, so the activity deactivates and closes it
		// and this fragment never closes it itself.
		getActivity().startManagingCursor(invoiceGroupCursor);
		
		ComprasExpandableAdapter adapter = new ComprasExpandableAdapter(getActivity());
		
		adapter.setGroupCursor(invoiceGroupCursor);
		
		setListAdapter(adapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		clienteCodigo = BaseActivity.bundleToIntent(getArguments()).getStringExtra("clienteCod");
		produtoCodigo = BaseActivity.bundleToIntent(getArguments()).getStringExtra("produtoCod");
	}
}
