/*
 * Shows the price details of one product: code, status icon, description, unit, price table, and
 * selling, minimum and maximum values in a condition form and a base form, plus the same values
 * for packs. onCreateView inflates the layout and caches every view it touches in a ViewHolder.
 * onResume reads the arguments and binds the product either against an explicit price table or
 * against the current order's table, condition factor and freight formula. It then applies the
 * display flags from AppPreferences, which also supply the decimal places and the company state
 * used in the query.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros.FreteFormula;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.Produto;
import br.com.jalbetro.onmobile.util.onLibrary;

public class ProductPricesFragment extends Fragment {

	/**
	 * Filled in onCreateView and read by bindProduct and updateVisibility, so both need the view
	 * to exist, as it does by onResume.
	 */
	private ViewHolder views;
	/**
	 * Shared preferences object taken in onCreate; its flags are read again on every resume, so a
	 * change shows the next time the fragment resumes.
	 */
	private AppPreferences preferences;
	
	/**
	 * Keeps each view found once in onCreateView so that binding and visibility changes do not
	 * repeat the lookups. TextViews receive the formatted values, while the LinearLayout rows and
	 * plain View references are only shown or hidden, in min, max and pack groups.
	 */
	private static final class ViewHolder {
		
		TextView codeText;
		ImageView statusImage;
		LinearLayout statusLayout;
		TextView descriptionText;
		TextView unitText;
		TextView tableText;
		TextView sellingCondText;
		TextView sellingBaseText;
		TextView minCondText;
		TextView minBaseText;
		TextView maxCondText;
		TextView maxBaseText;
		
		TextView packSellCondText;
		TextView packSellBaseText;
		TextView packMinCondText;
		TextView packMinBaseText;
		TextView packMaxCondText;
		TextView packMaxBaseText;
		
		LinearLayout baseLayout;
		
		LinearLayout maxLayout;
		LinearLayout maxCondLayout;
		LinearLayout maxBaseLayout;
		
		LinearLayout minLayout;
		LinearLayout minCondLayout;
		LinearLayout minBaseLayout;
		
		LinearLayout packSellLayout;
		LinearLayout packMinLayout;
		LinearLayout packMaxLayout;
		LinearLayout packCondLayout;
		LinearLayout packMinCondLayout;
		LinearLayout packMaxCondLayout;
		LinearLayout packBaseLayout;
		LinearLayout packMinBaseLayout;
		LinearLayout packMaxBaseLayout;
		
		
		View packView;
		View packMinView;
		View packMaxView;
		View packBaseView;
		View packMinBaseView;
		View packMaxBaseView;
		View packCondView;
		View packMinCondView;
		View packMaxCondView;
		
		View minView;
		View maxView;
		
		View minCondView;
		View maxCondView;
		
		View minBaseView;
		View maxBaseView;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = AppPreferences.getInstance();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_produto_precos, null);

		// Assign views
		views = new ViewHolder();
		views.codeText = (TextView)root.findViewById(R.id.txtCodigo);
		views.statusImage = (ImageView)root.findViewById(R.id.imgStatus);
		views.statusLayout = (LinearLayout)root.findViewById(R.id.status_view);
		views.descriptionText = (TextView)root.findViewById(R.id.txtDescricao);
		views.unitText = (TextView)root.findViewById(R.id.txtUnidade);
		views.tableText = (TextView)root.findViewById(R.id.txtTabela);
		views.sellingCondText = (TextView)root.findViewById(R.id.txtVrVendaCond);
		views.sellingBaseText = (TextView)root.findViewById(R.id.txtVrVendaBase);
		views.minCondText = (TextView)root.findViewById(R.id.txtVrMinimoCond);
		views.minBaseText = (TextView)root.findViewById(R.id.txtVrMinimoBase);
		views.maxCondText = (TextView)root.findViewById(R.id.txtVrMaximoCond);
		views.maxBaseText = (TextView)root.findViewById(R.id.txtVrMaximoBase);
		
		views.packSellCondText = (TextView)root.findViewById(R.id.txtVrVendaPackCond);
		views.packSellBaseText = (TextView)root.findViewById(R.id.txtVrVendaPackBase);
		views.packMinCondText = (TextView)root.findViewById(R.id.txtVrMinimoPackCond);
		views.packMinBaseText = (TextView)root.findViewById(R.id.txtVrMinimoPackBase);
		views.packMaxCondText = (TextView)root.findViewById(R.id.txtVrMaximoPackCond);
		views.packMaxBaseText = (TextView)root.findViewById(R.id.txtVrMaximoPackBase);
		
		views.baseLayout = (LinearLayout)root.findViewById(R.id.linearLayoutBase);
		
		views.packSellLayout = (LinearLayout)root.findViewById(R.id.layoutVrVdPack);
		views.packMinLayout  = (LinearLayout)root.findViewById(R.id.layoutVrMinimoPack);
		views.packMaxLayout = (LinearLayout)root.findViewById(R.id.layoutVrMaximoPack);
		views.packCondLayout = (LinearLayout)root.findViewById(R.id.layoutVrPackCond);
		views.packMinCondLayout = (LinearLayout)root.findViewById(R.id.layoutVrMinPackCond);
		views.packMaxCondLayout = (LinearLayout)root.findViewById(R.id.layoutVrMaxPackCond);		
		views.packBaseLayout = (LinearLayout)root.findViewById(R.id.layoutVrPackBase);
		views.packMinBaseLayout = (LinearLayout)root.findViewById(R.id.layoutVrMinPackBase);
		views.packMaxBaseLayout = (LinearLayout)root.findViewById(R.id.layoutVrMaxPackBase);
		
		views.maxLayout = (LinearLayout)root.findViewById(R.id.layoutVrMaximo);
		views.maxCondLayout = (LinearLayout)root.findViewById(R.id.layoutVrMaximoCond);
		views.maxBaseLayout = (LinearLayout)root.findViewById(R.id.layoutVrMaximoBase);
		
		views.minLayout = (LinearLayout)root.findViewById(R.id.layoutVrMinimo);
		views.minCondLayout = (LinearLayout)root.findViewById(R.id.layoutVrMinimoCond);
		views.minBaseLayout = (LinearLayout)root.findViewById(R.id.layoutVrMinimoBase);
		
		views.packView = root.findViewById(R.id.view_pack);
		views.packMinView = root.findViewById(R.id.view_pack_min);
		views.packMaxView = root.findViewById(R.id.view_pack_max);
		views.packBaseView = root.findViewById(R.id.view_pack_base);
		views.packMinBaseView = root.findViewById(R.id.view_pack_min_base);
		views.packMaxBaseView = root.findViewById(R.id.view_pack_max_base);
		views.packCondView = root.findViewById(R.id.view_pack_cond);
		views.packMinCondView = root.findViewById(R.id.view_pack_min_cond);
		views.packMaxCondView = root.findViewById(R.id.view_pack_max_cond);
		
		views.minView = root.findViewById(R.id.view_vr_min);
		views.maxView = root.findViewById(R.id.view_vr_max);
		views.minCondView = root.findViewById(R.id.view_vr_min_cond);
		views.maxCondView = root.findViewById(R.id.view_vr_max_cond);
		views.minBaseView = root.findViewById(R.id.view_vr_min_base);
		views.maxBaseView = root.findViewById(R.id.view_vr_max_base);
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each extra comes from a fresh conversion of the same arguments. A missing tabelaPreco
		// extra reads as false.
		String produtoCod = BaseActivity.bundleToIntent(getArguments()).getStringExtra("produtoCod");
		boolean preco = BaseActivity.bundleToIntent(getArguments()).getBooleanExtra("tabelaPreco", false);
		String tabpreco = BaseActivity.bundleToIntent(getArguments()).getStringExtra("tabPrecoCod");
		// With tabelaPreco true the product is priced with the passed table, a condition factor of
		// 1 and the PrecoVsCondicao formula; otherwise the current order must exist and supplies
		// the table, factor and formula.
		if (preco)
			bindProduct(produtoCod, tabpreco, 1f, FreteFormula.PrecoVsCondicao);
		else {
			Pedido pedido = Pedido.getCurrent();
			bindProduct(produtoCod, pedido.getPriceTableCode(), pedido.getConditionFactor(), pedido.getFreightFormula());
		}
		
		// Runs after every bind. The min, max and base groups are hidden or shown again here
		// according to the current preferences.
		updateVisibility();
	}

	// Shows or hides the price rows according to the preferences
	private void updateVisibility() {
		// Each value text follows its own flag. sellingCondText has no flag and is never changed
		// here.
		views.sellingBaseText.setVisibility(preferences.produtoVrBase ? View.VISIBLE : View.GONE);
		views.minBaseText.setVisibility(preferences.produtoVrBaseMin ? View.VISIBLE : View.GONE);
		views.maxBaseText.setVisibility(preferences.produtoVrBaseMax ? View.VISIBLE : View.GONE);
		views.minCondText.setVisibility(preferences.produtoVrCondMin ? View.VISIBLE : View.GONE);
		views.maxCondText.setVisibility(preferences.produtoVrCondMax ? View.VISIBLE : View.GONE);
		
		// The whole max group follows a combined flag: for example, produtoVrBaseMax false and
		// produtoVrCondMax true gives VISIBLE, so the group stays shown while maxBaseText alone is
		// hidden; only both false gives GONE.
		int maxVisibility = (!preferences.produtoVrBaseMax && !preferences.produtoVrCondMax) ? View.GONE : View.VISIBLE;
			
		views.maxLayout.setVisibility(maxVisibility);
		views.maxCondLayout.setVisibility(maxVisibility);
		views.maxBaseLayout.setVisibility(maxVisibility);
		views.maxView.setVisibility(maxVisibility);
		views.maxCondView.setVisibility(maxVisibility);
		views.maxBaseView.setVisibility(maxVisibility);
		
		// The min group uses the same rule with produtoVrBaseMin and produtoVrCondMin.
		int minVisibility = (!preferences.produtoVrBaseMin && !preferences.produtoVrCondMin) ? View.GONE : View.VISIBLE;
		views.minLayout.setVisibility(minVisibility);
		views.minCondLayout.setVisibility(minVisibility);
		views.minBaseLayout.setVisibility(minVisibility);
		views.minView.setVisibility(minVisibility);
		views.minCondView.setVisibility(minVisibility);
		views.minBaseView.setVisibility(minVisibility);
			
		
		// produtoPack alone is enough to keep this container visible, even with every base price
		// turned off.
		views.baseLayout.setVisibility((!preferences.produtoVrBase && !preferences.produtoVrBaseMax && !preferences.produtoVrBaseMin && !preferences.produtoPack) ? View.GONE : View.VISIBLE);
		
		// Like the min and max groups, the pack rows follow produtoPack both ways on every call.
		views.packSellLayout.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMinLayout.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMaxLayout.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		
		views.packView.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMinView.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMaxView.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		
		views.packCondLayout.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMinCondLayout.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMaxCondLayout.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		
		views.packCondView.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMinCondView.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMaxCondView.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		
		// The base pack rows follow produtoPack only, not the base price flags, so with
		// produtoPack on and every base flag off they are still shown.
		views.packBaseLayout.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMinBaseLayout.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMaxBaseLayout.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		
		views.packBaseView.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMinBaseView.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		views.packMaxBaseView.setVisibility(preferences.produtoPack ? View.VISIBLE : View.GONE);
		
	}
	
	/**
	 * Queries the product through loadProduto with the price table, product code, condition
	 * factor, freight formula and the company state from the preferences, then copies the first
	 * row into the cached views.
	 */
	private void bindProduct(String produtoCod, String tabPrecoCod, float condFactor, FreteFormula freteFormula) {
		String observacao;
		Produto produto = new Produto();
		Produto.ProdutoCursor p = produto.loadProduto(tabPrecoCod, produtoCod, condFactor, freteFormula, preferences.empresaUf);
    	
    	// With no matching row nothing is updated, and the views keep whatever they already
    	// showed.
    	if (p.moveToFirst()) {
	    	
	    	views.codeText.setText(p.getCodigo());
	    	
	    	observacao = p.getObservacao();
	    	// The status area gets a click listener only when the product has an observation text.
	    	if (!TextUtils.isEmpty(observacao)) {
	    		views.statusLayout.setOnClickListener(new View.OnClickListener() {
					
	    			public void onClick(View v) {
	    				// Builds the dialog on a context themed with R.style.Dialog; the
	    				// observation is rendered as HTML, touching outside cancels it and the
	    				// close button dismisses it.
	    				final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Dialog)).create();
	    				dialog.setTitle(R.string.status);
	    				dialog.setMessage(Html.fromHtml(observacao));
	    				dialog.setCanceledOnTouchOutside(true);
	    				dialog.setButton(getString(R.string.fechar), new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dlg, int which) {
	    						dialog.dismiss();
	    					}
	    				});
	    				dialog.show();
	    			}
	    		});
	    	}
	    	
	    	// Ativo and Promocao both use the active icon, Bloqueado uses the blocked icon, and
	    	// any other status uses the neutral one.
	    	switch (p.getStatus()) {
				case Ativo: views.statusImage.setImageResource(R.drawable.ic_status_ativo); break;
				case Bloqueado: views.statusImage.setImageResource(R.drawable.ic_status_bloqueado); break;
				case Promocao: 
					views.statusImage.setImageResource(R.drawable.ic_status_ativo);
					break;
				default:views.statusImage.setImageResource(R.drawable.ic_status_neutro); break;
			}
	    	
	    	views.descriptionText.setText(p.getDescricao());
	    	views.unitText.setText(p.getUnidade());
	    	views.tableText.setText(p.getTabPrecoDescricao());
	    	// Every value uses preferences.produtoValorDec decimal places. Condition texts take
	    	// the Limitado and Final getters, base texts take getVr, getVrMin and getVrMax, and
	    	// the pack texts repeat the same pairing with the Pack getters.
	    	views.sellingCondText.setText(onLibrary.formatFloat(p.getVrLimitado(), preferences.produtoValorDec));
	    	views.sellingBaseText.setText(onLibrary.formatFloat(p.getVr(), preferences.produtoValorDec));
	    	views.minCondText.setText(onLibrary.formatFloat(p.getVrMinFinal(), preferences.produtoValorDec));
	    	views.minBaseText.setText(onLibrary.formatFloat(p.getVrMin(), preferences.produtoValorDec));
	    	views.maxCondText.setText(onLibrary.formatFloat(p.getVrMaxFinal(), preferences.produtoValorDec));
	    	views.maxBaseText.setText(onLibrary.formatFloat(p.getVrMax(), preferences.produtoValorDec));
	    	views.packSellCondText.setText(onLibrary.formatFloat(p.getPackVrLimitado(), preferences.produtoValorDec));
	    	views.packSellBaseText.setText(onLibrary.formatFloat(p.getPackVr(), preferences.produtoValorDec));
	    	views.packMinCondText.setText(onLibrary.formatFloat(p.getPackVrMinFinal(), preferences.produtoValorDec));
	    	views.packMinBaseText.setText(onLibrary.formatFloat(p.getPackVrMin(), preferences.produtoValorDec));
	    	views.packMaxCondText.setText(onLibrary.formatFloat(p.getPackVrMaxFinal(), preferences.produtoValorDec));
	    	views.packMaxBaseText.setText(onLibrary.formatFloat(p.getPackVrMax(), preferences.produtoValorDec));
    	}
    	// The cursor is closed whether or not a row was found.
    	p.close();
    	
    	
	}
}
