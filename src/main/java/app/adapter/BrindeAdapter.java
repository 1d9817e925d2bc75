package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.PedidoBrinde;
import br.com.jalbetro.onmobile.provider.PedidoBrindeList;
import br.com.jalbetro.onmobile.util.onLibrary;

/**
 * Shows one row per PedidoBrinde in the given list. Row views are recycled, and each keeps its
 * BrindeHolder in its tag so child views are looked up only once.
 */
public class BrindeAdapter extends BaseAdapter {

	private PedidoBrindeList brindes;
	private Context context;

	public BrindeAdapter(Context c, PedidoBrindeList brindes) {
		this.context = c;
		this.brindes = brindes;
	}

	public int getCount() {
		return brindes.size();
	}

	public PedidoBrinde getItem(int position) {
		return brindes.get(position);
	}

	/**
	 * The position doubles as the id, so an id only identifies a row until the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup viewgroup) {
		BrindeHolder holder = null;

		// Inflate and find children only for a new row. A recycled row already carries its holder.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.list_item_brindes, viewgroup, false);

			holder = new BrindeHolder();
			holder.produto = (TextView) view.findViewById(R.id.txtProduto);
			holder.brinde = (TextView) view.findViewById(R.id.txtBrinde);
			holder.qtde = (TextView) view.findViewById(R.id.txtQtde);
			holder.unidade = (TextView) view.findViewById(R.id.txtUnidade);

			view.setTag(holder);
		} else {
			holder = (BrindeHolder) view.getTag();
		}

		PedidoBrinde brinde = brindes.get(position);

		holder.produto.setText(brinde.getProdutoDescricao());
		holder.brinde.setText(brinde.getBrindeDescricao());
		holder.qtde.setText(onLibrary.formatNumber(brinde.getQuantidade(), 3));
		holder.unidade.setText(brinde.getBrindeUnidade());

		return view;
	}

	private static class BrindeHolder {
		TextView produto;
		TextView brinde;
		TextView qtde;
		TextView unidade;
	}
}
