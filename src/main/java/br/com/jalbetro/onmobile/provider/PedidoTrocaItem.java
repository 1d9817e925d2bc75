/*
 * Holds one PEDIDOTROCA line: product, motivo, quantity, unit value, unit and observation for a
 * vendedor and pedido. It is filled either by loadFrom from a PedidoTrocaList cursor or through
 * the setters. Quantity and unit value are stored as floats but read and written as strings
 * through onLibrary. toString serialises the line as a fixed-width record.
 */
package br.com.jalbetro.onmobile.provider;

import br.com.jalbetro.onmobile.util.onLibrary;

public class PedidoTrocaItem {
	
	private String vendedorCod;
	private String pedidoNum;
	/**
	 * Item sequence number; PedidoTrocaList overwrites it with index + 1 whenever its membership
	 * or order changes.
	 */
	private int numItem;
	private String produtoCod;
	private String produtoDescricao;
	private String produtoUnidade;
	private String motivoCod;
	private String motivoDescricao;
	/**
	 * The setters parse these two values from strings with onLibrary.parseFloat, and the getters
	 * return them formatted with onLibrary.formatDecimal, so callers never handle the floats
	 * directly.
	 */
	private float quantidade;
	private float valorUnitario;
	private String unidade;
	private String observacao;
	
	public PedidoTrocaItem() {
	}
	
	public String getMotivoCod() {
		return motivoCod;
	}

	public String getMotivoDescricao() {
		return motivoDescricao;
	}

	public int getNumItem() {
		return numItem;
	}

	public String getObservacao() {
		return observacao;
	}

	public String getPedidoNum() {
		return pedidoNum;
	}

	public String getProdutoCod() {
		return produtoCod;
	}

	public String getProdutoDescricao() {
		return produtoDescricao;
	}

	public String getProdutoUnidade() {
		return produtoUnidade;
	}

	/***
	 * Obtém a quantidade formatada.
	 */
	public String getQuantidade() {
		return onLibrary.formatDecimal(quantidade);
	}

	public String getUnidade() {
		return unidade;
	}

	public String getVendedorCod() {
		return vendedorCod;
	}

	/***
	 * Obtém o valor unitário formatado.
	 */
	public String getValorUnitario() {
		return onLibrary.formatDecimal(valorUnitario);
	}

	@Override
	public String toString() {
		StringBuilder data = new StringBuilder();
		data.append(onLibrary.padRight(vendedorCod, 14, ' '));
		data.append(onLibrary.padRight(pedidoNum, 10, ' '));
		// Item number is zero-padded to 3 characters, so 7 becomes "007".
		data.append(onLibrary.padLeft(Integer.toString(numItem), 3, '0'));
		data.append(onLibrary.padRight(produtoCod, 15, ' '));
		data.append(onLibrary.padRight(motivoCod, 3, ' '));
		// Both numbers are scaled by 1000 and rounded to whole digits: quantity 1.25 becomes
		// "00001250" (8 characters) and unit value 12.5 becomes "000012500" (9 characters).
		data.append(onLibrary.padLeft(String.format("%.0f", quantidade * 1000f), 8, '0'));
		data.append(onLibrary.padLeft(String.format("%.0f", valorUnitario * 1000f), 9, '0'));
		data.append(onLibrary.padRight(unidade, 5, ' '));
		// Newlines in the observation become spaces so the record stays on one line. observacao
		// must be non-null here, because replace is called on it.
		data.append(onLibrary.padRight(observacao.replace("\n", " "), 64, ' '));
		
		return data.toString();
	}

	/**
	 * The cursor must be positioned on a row; every field, including numItem, is overwritten from
	 * it.
	 */
	protected void loadFrom(PedidoTrocaList.PedidoTrocaCursor cursor) {
		vendedorCod = cursor.getVendedorCod();
		pedidoNum = cursor.getPedidoNum();
		numItem = cursor.getNumItem();
		produtoCod = cursor.getProdutoCod();
		produtoDescricao = cursor.getProdutoDescricao();
		produtoUnidade = cursor.getProdutoUnidade();
		motivoCod = cursor.getMotivoCod();
		motivoDescricao = cursor.getMotivoDescricao();
		quantidade = cursor.getQuantidade();
		valorUnitario = cursor.getValorUnitario();
		unidade = cursor.getUnidade();
		observacao = cursor.getObservacao();
	}
	
	/**
	 * Any value set here is replaced the next time the owning PedidoTrocaList renumbers its items.
	 */
	public void setNumItem(int value) {
		numItem = value;
	}
	
	public void setMotivoDescricao(String value) {
		this.motivoDescricao = value;
	}
	
	public void setObservacao(String value) {
		this.observacao = value;
	}
	
	public void setPedidoNum(String value) {
		this.pedidoNum = value;
	}
	
	public void setProdutoCod(String value) {
		this.produtoCod = value;
	}
	
	public void setProdutoDescricao(String value) {
		this.produtoDescricao = value;
	}
	
	public void setProdutoUnidade(String value) {
		this.produtoUnidade = value;
	}
	
	public void setQuantidade(String value) {
		quantidade = onLibrary.parseFloat(value);
	}
	
	public void setUnidade(String value) {
		this.unidade = value;
	}
	
	public void setVendedorCod(String value) {
		this.vendedorCod = value;
	}

	public void setValorUnitario(String value) {
		valorUnitario = onLibrary.parseFloat(value);
	}
	
	public void setMotivoCod(String value) {
		this.motivoCod = value;
	}
}
