/*
 * Describes one restriction: a numbered code, a detail text that ReleaseCodeGenerator mixes into
 * the release code, and a message shown to the user.
 */
package br.com.jalbetro.onmobile.security;

public class Restricao {

	/**
	 * toString gives the number, not the name. Codes 11 and up are two digits and become the
	 * procedure code prefix, while 0, 1 and 2 are replaced by "00".
	 */
	public enum CodigoRestricao {

		// Procedimento
		SemRestricao(0),
		MensagemAlerta(1),
		ProcedimentoCancelado(2),

		// Cliente
		ClienteBloqueado(11),
		ClienteLimiteCredito(12),
		ClienteContasReceber(13),
		ClienteTabelaPreco(14),
		ClienteCadastradoBloqueadoPedido(15),

		// Produto
		ProdutoBloqueado(21),
		ProdutoCota(22),
		ProdutoValor(23),
		ProdutoValorRetorno(24),

		// Sincronização
		SincronizacaoBloqueioPedido(31),
		SincronizacaoBloqueioCompleto(32),
		SincronizacaoBloqueioRemoto(33),

		// Pedido
		PedidoMinimo(41),
		PedidoLimiteCredito(42),
		PedidoQuantidadeSincronizacao(43),
		PedidoUnidadeEmpresaSincronizacao(44),
		PedidoSomatoriaSincronizacao(45),
		PedidoSemObservacao(46),

		// Sistema
		SistemaAlteracaoDataHora(91),
		SistemaModoRecuperacao(92),
		SistemaAlterarDados(93);

		private int codigo;

		private CodigoRestricao(int valor) {
			codigo = valor;
		}

		@Override
		public String toString() {
			return Integer.toString(codigo);
		}

	}

	public CodigoRestricao code;
	public String detail;
	public String message;
	
	/**
	 * Defaults to no restriction with empty texts, so detail and message are non-null until a
	 * caller assigns them.
	 */
	public Restricao() {
		code = CodigoRestricao.SemRestricao;
		detail = "";
		message = "";
	}
	
}
