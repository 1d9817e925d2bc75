/*
 * Holds the current restriction and the single listener that receives its outcome, as one shared
 * instance. verifyAccess reports a missing restriction as blocked and reports SemRestricao as
 * released at once. For any other code it starts ProcedimentoActivity, which resolves the
 * restriction later and calls notifyListener.
 */
package br.com.jalbetro.onmobile.security;

import android.content.Intent;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.security.OnRetornoListener.Retorno;
import br.com.jalbetro.onmobile.security.Restricao.CodigoRestricao;
import br.com.jalbetro.onmobile.util.onLibrary;

public class RestrictionManager {

	private OnRetornoListener listener;
	private static RestrictionManager instance;
	private Restricao restriction;
	
	private RestrictionManager() {}
	
	public static RestrictionManager getInstance() {
		
		if (instance == null) {
			instance = new RestrictionManager();
		}
		
		return instance;
		
	}
	
	public void setListener(OnRetornoListener listener) {
		this.listener = listener;
	}
	
	/**
	 * setRestriction must run beforehand. On the activity path, the result arrives after
	 * verifyAccess has returned.
	 */
	public void verifyAccess() {
		
		// Sem restrição definida, o procedimento é cancelado
		if (restriction == null) {
			
			Restricao r = new Restricao();
			
			r.code = CodigoRestricao.ProcedimentoCancelado;
			r.message = onLibrary.getContext().getString(R.string.procedimento_cancelado);
			
			notifyListener(Retorno.OperacaoBloqueada, r);
			
		}
		// Procedimento de validação em geral
		else if (restriction.code != CodigoRestricao.SemRestricao) {

			// Lança a atividade
			Intent intent = new Intent(onLibrary.getContext(), ProcedimentoActivity.class);
			// Android requires this flag to start an activity from a context that is not an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			onLibrary.getContext().startActivity(intent);
			
		}
		// Sem restrição de acesso, retorna esta informação
		else {
			notifyListener(Retorno.OperacaoLiberada, restriction);
		}
		
	}
	
	/**
	 * With no listener set, the outcome is dropped without notice.
	 */
	protected void notifyListener(OnRetornoListener.Retorno tipoRetorno, Restricao restriction) {
		
		if (listener != null) {
			listener.onResult(tipoRetorno, restriction);
		}
		
	}

	public void setRestriction(Restricao restriction) {
		this.restriction = restriction;
	}
	
	public Restricao getRestriction() {
		return restriction;
	}
	
}
