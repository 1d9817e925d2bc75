/*
 * Lists NFe and boleto entries, each row showing an icon for its type and up to two text lines.
 * Rows are recycled through a view holder kept in the view's tag, so the findViewById lookups run
 * once per inflated view. setBoletos swaps the whole list and asks the attached list to redraw.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.NFeBoleto;
import br.com.jalbetro.onmobile.provider.NFeBoletoList;

public class NFeBoletoAdapter extends BaseAdapter {
	/**
	 * Starts empty so getCount returns 0 until setBoletos is called.
	 */
	private NFeBoletoList boletos = new NFeBoletoList();
	private LayoutInflater inflater;

	public NFeBoletoAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setBoletos(NFeBoletoList boletos) {
		this.boletos = boletos;
		// Makes the attached list query getCount and getView again for the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return boletos.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NFeBoletoViewHolder holder;
		if (convertView == null) {
			holder = new NFeBoletoViewHolder();
			convertView = inflater.inflate(R.layout.list_item_nfeboleto, parent, false);			
			holder.icon = (ImageView) convertView.findViewById(R.id.imgTipo);
			holder.line1 = (TextView) convertView.findViewById(R.id.line1);
			holder.line2 = (TextView) convertView.findViewById(R.id.line2);
			convertView.setTag(holder);
		} else {
			holder = (NFeBoletoViewHolder) convertView.getTag();
		}
		
		NFeBoleto nfeboleto = boletos.get(position);
		
		switch (nfeboleto.getTipo()) {
			case NFe:
				holder.icon.setImageResource(R.drawable.ic_nfe);
				break;
			case Boleto:
				holder.icon.setImageResource(R.drawable.ic_boleto);
				break;
		}
		
		// Each line is hidden when empty and made visible again otherwise, since a recycled row
		// may carry the previous entry's visibility.
		if (!TextUtils.isEmpty(nfeboleto.getLine1())) {
			holder.line1.setText(nfeboleto.getLine1());
			holder.line1.setVisibility(View.VISIBLE);
		} else {
			holder.line1.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(nfeboleto.getLine2())) {
			holder.line2.setText(nfeboleto.getLine2());
			holder.line2.setVisibility(View.VISIBLE);
		} else {
			holder.line2.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	@Override
	public NFeBoleto getItem(int position) {
		return boletos.get(position);
	}	

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with an entry across setBoletos
		// calls.
		return position;
	}	
	
	private static class NFeBoletoViewHolder {
		public ImageView icon;
		public TextView line1;
		public TextView line2;
	}

}
