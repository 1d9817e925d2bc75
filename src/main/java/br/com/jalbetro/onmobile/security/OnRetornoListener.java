/*
 * Callback telling a caller whether a restricted operation was released or blocked.
 */
package br.com.jalbetro.onmobile.security;

public interface OnRetornoListener {

	public enum Retorno
	{
		OperacaoLiberada,
		OperacaoBloqueada
	}
	
	void onResult(OnRetornoListener.Retorno retorno, Restricao restriction);
	
}
