package br.com.jalbetro.onmobile.prefs;

/**
 * Holder of the setting types read from CONTROLE and kept in the order and client tables. A coded
 * constant carries the code stored in the database and export files; toString returns that code,
 * and fromValue maps a code back, giving a fixed constant for an unknown or null code.
 */
public final class Parametros {

	private Parametros() {
	}

	private static <E extends Enum<E>> E find(E[] values, String value, E padrao) {
		for (E e : values) {
			if (e.toString().equals(value))
				return e;
		}
		return padrao;
	}

	public enum ClienteFiltro {
		RazaoSocial("RAZAOSOCIAL"), NomeFantasia("NOMEFANTASIA");

		private String value;

		ClienteFiltro(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static ClienteFiltro fromValue(String value) {
			return find(values(), value, RazaoSocial);
		}
	}

	/**
	 * Taken from the client's CATEGORIA_COD. Any other category is a Consumidor.
	 */
	public enum ClienteTipo {
		Revenda("R"), Consumidor("C");

		private String value;

		ClienteTipo(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static ClienteTipo fromValue(String value) {
			return find(values(), value, Consumidor);
		}
	}

	public enum CondicaoFator {
		Produto("PRODUTO"), Pedido("PEDIDO");

		private String value;

		CondicaoFator(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static CondicaoFator fromValue(String value) {
			return find(values(), value, Produto);
		}
	}

	/**
	 * Alerta only warns when the quota runs out; Bloqueio blocks.
	 */
	public enum Cota {
		Desativado("0"), Alerta("1"), Bloqueio("2");

		private String value;

		Cota(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static Cota fromValue(String value) {
			return find(values(), value, Desativado);
		}
	}

	/**
	 * One character each, as it goes unpadded into the order export.
	 */
	public enum Desconto {
		Percentual("P"), Absoluto("V");

		private String value;

		Desconto(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static Desconto fromValue(String value) {
			return find(values(), value, Percentual);
		}
	}

	public enum DescontoPrecedencia {
		UnidadeEmpresa, Valor
	}

	/**
	 * One character each, as it goes unpadded into the order export.
	 */
	public enum Frete {
		Nenhum("N"), CIF("C"), FOB("F");

		private String value;

		Frete(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static Frete fromValue(String value) {
			return find(values(), value, Nenhum);
		}
	}

	/**
	 * The codes are the price expressions; "Vs" stands for "*".
	 */
	public enum FreteFormula {
		PrecoVsCondicao("[PRECO]*[CONDICAO]"),
		PrecoVsCondicaoMaisFrete("[PRECO]*[CONDICAO]+[FRETE]"),
		PrecoMaisFrete("[PRECO]+[FRETE]"),
		PrecoVsCondicaoMenosFrete("[PRECO]*[CONDICAO]-[FRETE]"),
		PrecoMenosFrete("[PRECO]-[FRETE]"),
		PrecoMenosFreteVsCondicao("([PRECO]-[FRETE])*[CONDICAO]"),
		PrecoMaisFreteVsCondicao("([PRECO]+[FRETE])*[CONDICAO]"),
		PrecoVsCondicaoVsFrete("[PRECO]*[CONDICAO]*[FRETE]"),
		PrecoVsFrete("[PRECO]*[FRETE]");

		private String value;

		FreteFormula(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static FreteFormula fromValue(String value) {
			return find(values(), value, PrecoVsCondicao);
		}
	}

	/**
	 * Alerta only warns when the credit runs out; Bloqueio blocks.
	 */
	public enum LimiteCredito {
		Desativado("0"), Alerta("1"), Bloqueio("2");

		private String value;

		LimiteCredito(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static LimiteCredito fromValue(String value) {
			return find(values(), value, Desativado);
		}
	}

	public enum Mensagem {
		Desativado("0"), Facultativo("1"), Obrigatorio("2");

		private String value;

		Mensagem(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static Mensagem fromValue(String value) {
			return find(values(), value, Desativado);
		}
	}

	/**
	 * Padrao takes the mode from the settings, where it means no minimum. One character each, as it
	 * goes unpadded into the order export.
	 */
	public enum PedidoMinimo {
		Padrao("0"),
		SomenteUEBloqueio("1"),
		SomenteUEAviso("2"),
		SomenteValorBloqueio("3"),
		SomenteValorAviso("4"),
		UEOuValorBloqueio("5"),
		UEOuValorAviso("6"),
		UEEValorBloqueio("7"),
		UEEValorAviso("8");

		private String value;

		PedidoMinimo(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static PedidoMinimo fromValue(String value) {
			return find(values(), value, Padrao);
		}

		public static PedidoMinimo fromCode(String value) {
			return fromValue(value);
		}
	}

	public enum Pessoa {
		Juridica("J"), Fisica("F");

		private String value;

		Pessoa(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static Pessoa fromValue(String value) {
			return find(values(), value, Juridica);
		}

		public static Pessoa fromString(String value) {
			return fromValue(value);
		}
	}

	/**
	 * Facultativo offers the last order's value through the lookup icon; Mandatorio also preloads
	 * it.
	 */
	public enum PrecoQuantidade {
		Desativado("0"), Facultativo("1"), Mandatorio("2");

		private String value;

		PrecoQuantidade(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static PrecoQuantidade fromValue(String value) {
			return find(values(), value, Desativado);
		}
	}

	/**
	 * Which of the order's operation type and condition the last sales must match: Todos is both.
	 */
	public enum PrecoQuantidadeFiltro {
		Nenhum("0"), TipoOperacao("1"), Condicao("2"), Todos("3");

		private String value;

		PrecoQuantidadeFiltro(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static PrecoQuantidadeFiltro fromValue(String value) {
			return find(values(), value, Todos);
		}
	}

	public enum Semaforo {
		Vermelho, Amarelo, Verde
	}

	/**
	 * Hierarquico subgroups belong to a group; Independente ones do not.
	 */
	public enum SubGrupo {
		Independente("0"), Hierarquico("1");

		private String value;

		SubGrupo(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static SubGrupo fromValue(String value) {
			return find(values(), value, Independente);
		}
	}

	public enum TabelaCondicao {
		Cliente("CLIENTE"), Produto("PRODUTO");

		private String value;

		TabelaCondicao(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static TabelaCondicao fromValue(String value) {
			return find(values(), value, Cliente);
		}
	}

	public enum TipoCampo {
		Desativado("0"), Facultativo("1"), Obrigatorio("2");

		private String value;

		TipoCampo(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static TipoCampo fromValue(String value) {
			return find(values(), value, Facultativo);
		}
	}

	/**
	 * The ordinal is stored, so the order of the constants must stay.
	 */
	public enum TipoOrdenacao {
		Nenhum, Codigo, Descricao
	}

	public enum TituloCampo {
		Padrao("P");

		private String value;

		TituloCampo(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static TituloCampo fromValue(String value) {
			return find(values(), value, Padrao);
		}
	}

	public enum UF {
		AC, AL, AM, AP, BA, CE, DF, ES, GO, MA, MG, MS, MT, PA, PB, PE, PI, PR, RJ, RN, RO, RR, RS, SC, SE, SP, TO;

		public static UF fromValue(String value) {
			return find(values(), value, SP);
		}

		public static UF fromString(String value) {
			return fromValue(value);
		}
	}
}
