/*
 * Receives the RestrictionManager verdict for a tapped product and records on the fragment whether
 * it is register-only. It then shows the product's observation before the detail or opens the
 * detail directly.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.security.OnRetornoListener;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;

class RetornoRestricaoListener implements OnRetornoListener {
	final ProdutoListFragment fragment;
	final String observacao, codigo;
	
	RetornoRestricaoListener(ProdutoListFragment fragment, String observacao, String codigo) {
		this.fragment = fragment;
		this.observacao = observacao;
		this.codigo = codigo;
	}
	
	@Override
	public void onResult(Retorno ret, Restricao r) {
		// OperacaoBloqueada turns on register-only mode, and any other result clears it.
		// openProdutoDetalhe later forwards the flag.
		fragment.somenteCadastro = (ret == Retorno.OperacaoBloqueada);

		// não permite entrar em troca se está em modo somente cadastro
		if (fragment.somenteCadastro && fragment.produtoTroca) {
			return;
		}
		
		// The observation dialog appears only when produtoExibirObs is set and the text is
		// non-empty. Its button reaches the detail through RestricaoDialogClickListener.
		if (fragment.preferences.produtoExibirObs && !TextUtils.isEmpty(observacao)) {
			DialogInterface.OnClickListener buttonOnclickListener = new RestricaoDialogClickListener(this);
			ConfirmDialogFragment dialog = new ConfirmDialogFragment(fragment.getString(R.string.status), Html.fromHtml(observacao), fragment.getString(R.string.ok), buttonOnclickListener);
			dialog.show(fragment.getFragmentManager(), null);
		} else {
			fragment.openProdutoDetalhe(codigo);
		}
	}
}
