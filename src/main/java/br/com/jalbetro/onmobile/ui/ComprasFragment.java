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
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		
		// Either code may be null when the matching extra is absent from the arguments.
		InvoiceDao.InvoiceCursor invoiceGroupCursor = 
				new InvoiceDao().queryInvoices(clienteCodigo, produtoCodigo);
		
		// Hands the cursor's lifetime to the host activity, which closes it when the activity goes
		// away.
		a().startManagingCursor(invoiceGroupCursor);
		
		ComprasExpandableAdapter adapter = new ComprasExpandableAdapter(a());
		
		adapter.setChildCursor(invoiceGroupCursor);
		
		setListAdapter(adapter);
	}
	
	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);

		clienteCodigo = BaseActivity.bundleToIntent(d()).getStringExtra("clienteCod");
		produtoCodigo = BaseActivity.bundleToIntent(d()).getStringExtra("produtoCod");
	}
}
