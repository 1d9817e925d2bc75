/*
 * Shows one product's details: code, group, subgroup, description, units, available quantity,
 * stock and quota. onCreate reads the product code, the tabelaPreco flag, the price table code and
 * the current Pedido. onCreateView binds the widgets into a ViewHolder and hides the quota and
 * pack rows according to preferences. onResume reloads the product every time, with pricing
 * parameters taken either from the price table or from the current order, and fills the views.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.GrupoProdutoProvider;
import br.com.jalbetro.onmobile.provider.GrupoProdutoProvider.GrupoProdutoCursor;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.Produto;
import br.com.jalbetro.onmobile.provider.Produto.ProdutoCursor;
import br.com.jalbetro.onmobile.provider.SubgrupoProdutoProvider;
import br.com.jalbetro.onmobile.provider.SubgrupoProdutoProvider.SubgrupoProdutoCursor;
import br.com.jalbetro.onmobile.util.onLibrary;

public class ProdutoCadastroFragment extends Fragment {
	/**
	 * Filled in onCreateView and read in onResume. That relies on the fragment lifecycle running
	 * onCreateView before onResume.
	 */
	private static final class ViewHolder {
		LinearLayout statusView;
		ImageView imgStatus;
		TextView txtCodigo;
		LinearLayout grupoLayout;
		TextView txtGrupo;
		LinearLayout subgrupoLayout;
		TextView txtSubGrupo;
		TextView txtDescricao;
		TextView txtUnidade;
		LinearLayout packUnidadeLayout;
		TextView txtPackUnidade;
		TextView txtDisponivel;
		TextView txtQuantidade;
		LinearLayout cotaLayout;
		TextView txtCota;
	}

	private Pedido pedido;
	private AppPreferences preferences;
	private String codigoProduto;
	private String codigoTabelaPreco;
	/**
	 * True when opened from a price table rather than an order. It selects both the load
	 * parameters and how the available quantity is computed.
	 */
	private boolean tabelaPreco;

	private ViewHolder views;

	@Override
	public void onResume() {
		super.onResume();

		ProdutoCursor cursor;

		// Price-table mode fixes the factor at 1.0 and the formula at PrecoVsCondicao, and uses
		// the company's UF. Otherwise the table, factor, formula and state all come from the
		// current order.
		if (tabelaPreco)
			cursor = new Produto().loadProduto(codigoTabelaPreco,
					codigoProduto, 1.0f, Parametros.FreteFormula.PrecoVsCondicao,
					preferences.empresaUf);
		else
			cursor = new Produto().loadProduto(
					pedido.getPriceTableCode(), codigoProduto, pedido.getConditionFactor(),
					pedido.getFreightFormula(), pedido.getState());

		if (cursor.moveToFirst()) {
			String codGrupo = cursor.getGrupoCod();
			GrupoProdutoCursor cursorGrupo = new GrupoProdutoProvider()
					.findGrupoProduto(codGrupo);
			// An empty description when no group row exists. The empty string later hides the
			// group row.
			String strGrupo = cursorGrupo.getCount() > 0 ? cursorGrupo.getDescricao()
					: "";
			cursorGrupo.close();

			String codSubgrupo = cursor.getSubgrupoCod();
			// independent subgroups are looked up without their group
			SubgrupoProdutoCursor cursorSubgrupo = new SubgrupoProdutoProvider()
					.findSubgrupo(AppPreferences.getInstance().produtoSubgrupo == Parametros.SubGrupo.Independente ? ""
							: codGrupo, codSubgrupo);
			String strSubgrupo = cursorSubgrupo.getCount() > 0 ? cursorSubgrupo
					.getDescricao() : "";
			cursorSubgrupo.close();

			views.txtCodigo.setText(cursor.getCodigo());

			// Final so the click listener can capture it. The listener is set only when a note
			// exists, and the note is rendered as HTML in a dialog that closes on an outside touch
			// or the close button.
			final String observacao = cursor.getObservacao();
			if (!TextUtils.isEmpty(observacao)) {
				views.statusView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Dialog))
								.create();
						dialog.setTitle(R.string.status);
						dialog.setMessage(Html.fromHtml(observacao));
						dialog.setCanceledOnTouchOutside(true);
						dialog.setButton(getString(R.string.fechar), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
			}

			// Promocao and Ativo share the active icon, Bloqueado gets its own icon, and any other
			// status shows the neutral one.
			switch (cursor.getStatus()) {
			case Promocao:
			case Ativo:
				views.imgStatus.setImageResource(R.drawable.ic_status_ativo);
				break;
			case Bloqueado:
				views.imgStatus.setImageResource(R.drawable.ic_status_bloqueado);
				break;
			default:
				views.imgStatus.setImageResource(R.drawable.ic_status_neutro);
				break;
			}

			// Once hidden, a row stays hidden for this view; no branch here makes it visible
			// again.
			if (TextUtils.isEmpty(strGrupo))
				views.grupoLayout.setVisibility(View.GONE);
			else
				views.txtGrupo.setText(strGrupo);

			if (TextUtils.isEmpty(strSubgrupo))
				views.subgrupoLayout.setVisibility(View.GONE);
			else
				views.txtSubGrupo.setText(strSubgrupo);

			views.txtDescricao.setText(cursor.getDescricao());
			views.txtUnidade.setText(cursor.getUnidade());
			views.txtPackUnidade.setText(cursor.getPackUnidade());

			float quantidade = 0;
			// pedido.usesTotalStock() is evaluated first, so a current order must exist even in
			// price-table mode. Only when it returns false and tabelaPreco is false is the quota
			// balance for the order number computed.
			if (pedido.usesTotalStock() || tabelaPreco)
				quantidade = cursor.getSaldo();
			else
				quantidade = cursor.calcularSaldoCota(pedido.getOrderNumber());
			// All three quantities use the produtoQtdeDec decimal count from preferences.
			views.txtDisponivel.setText(onLibrary.formatarNumero(quantidade,
					preferences.produtoQtdeDec));
			views.txtQuantidade.setText(onLibrary.formatarNumero(cursor.getEstoqueQtde(),
					preferences.produtoQtdeDec));
			views.txtCota.setText(onLibrary.formatarNumero(cursor.getEstoqueCota(),
					preferences.produtoQtdeDec));
		}
		// Closed whether or not the product was found. With no row, the views keep their layout
		// defaults.
		cursor.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		ViewGroup main = (ViewGroup) inflater.inflate(
				R.layout.fragment_produto_cadastro, null);

		views = new ViewHolder();

		views.statusView = (LinearLayout) main.findViewById(R.id.status_view);
		views.imgStatus = (ImageView) main.findViewById(R.id.imgStatus);
		views.txtCodigo = (TextView) main.findViewById(R.id.txtCodigo);
		views.grupoLayout = (LinearLayout) main.findViewById(R.id.grupo);
		views.txtGrupo = (TextView) main.findViewById(R.id.txtGrupo);
		views.subgrupoLayout = (LinearLayout) main.findViewById(R.id.subgrupo);
		views.txtSubGrupo = (TextView) main.findViewById(R.id.txtSubGrupo);
		views.txtDescricao = (TextView) main.findViewById(R.id.txtDescricao);
		views.txtUnidade = (TextView) main.findViewById(R.id.txtUnidade);
		views.packUnidadeLayout = (LinearLayout) main.findViewById(R.id.pack_unidade);
		views.txtPackUnidade = (TextView) main.findViewById(R.id.txtPackUnidade);
		views.txtDisponivel = (TextView) main.findViewById(R.id.txtDisponivel);
		views.txtQuantidade = (TextView) main.findViewById(R.id.txtQuantidade);
		views.cotaLayout = (LinearLayout) main.findViewById(R.id.cota);
		views.txtCota = (TextView) main.findViewById(R.id.txtCota);

		// Reads preferences assigned in onCreate, which runs before onCreateView.
		if (preferences.produtoCota == Parametros.Cota.Desativado)
			views.cotaLayout.setVisibility(View.GONE);

		if (!preferences.produtoPack)
			views.packUnidadeLayout.setVisibility(View.GONE);

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.preferences = AppPreferences.getInstance();

		// Each bundleToIntent call converts the arguments again and reads one extra. tabPrecoCod
		// is needed only when tabelaPreco is true.
		Intent intent = BaseActivity.bundleToIntent(getArguments());
		this.codigoProduto = intent.getStringExtra("produtoCod");
		this.tabelaPreco = BaseActivity
				.bundleToIntent(getArguments()).getBooleanExtra("tabelaPreco", false);
		this.codigoTabelaPreco = BaseActivity
				.bundleToIntent(getArguments()).getStringExtra("tabPrecoCod");

		// The current order is captured once and reused on every onResume.
		this.pedido = Pedido.getCurrent();
	}
}
