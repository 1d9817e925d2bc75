/*
 * Lookup kinds GrupoListActivity switches on to choose query and result fields.
 */
package br.com.jalbetro.onmobile.ui;

public enum GrupoPesquisa {
	TabelaPreco,
	GrupoCliente,
	SubgrupoCliente,
	GrupoProduto,
	SubgrupoProduto,
	ProdutoTroca,
	Status
}
