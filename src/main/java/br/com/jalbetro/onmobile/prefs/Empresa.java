package br.com.jalbetro.onmobile.prefs;

import java.io.Serializable;

/**
 * One registered company: its CNPJ, the seller who logs in and the sync server. The edit screen
 * uses the Portuguese accessors, login the English ones; both read the same fields.
 */
public class Empresa implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String cnpj = "";
	private String descricao = "";
	private String vendedorCodigo = "";
	private String vendedorSenha = "";
	private String servidorEndereco = "";
	private int servidorPorta = 21;
	private String servidorUsuario = "";
	private String servidorSenha = "";

	/**
	 * Name of the company's own SQLite database.
	 */
	public String getId() {
		return cnpj + ".db";
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getNome() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getVendedorCodigo() {
		return vendedorCodigo;
	}

	public String getVendedorCod() {
		return vendedorCodigo;
	}

	public void setVendedorCodigo(String vendedorCodigo) {
		this.vendedorCodigo = vendedorCodigo;
	}

	public String getVendedorSenha() {
		return vendedorSenha;
	}

	public String getVendedorPwd() {
		return vendedorSenha;
	}

	public void setVendedorSenha(String vendedorSenha) {
		this.vendedorSenha = vendedorSenha;
	}

	public String getServidorEndereco() {
		return servidorEndereco;
	}

	public String getServerHost() {
		return servidorEndereco;
	}

	public void setServidorEndereco(String servidorEndereco) {
		this.servidorEndereco = servidorEndereco;
	}

	public int getServidorPorta() {
		return servidorPorta;
	}

	public int getServerPort() {
		return servidorPorta;
	}

	public void setServidorPorta(int servidorPorta) {
		this.servidorPorta = servidorPorta;
	}

	public String getServidorUsuario() {
		return servidorUsuario;
	}

	public String getServerUser() {
		return servidorUsuario;
	}

	public void setServidorUsuario(String servidorUsuario) {
		this.servidorUsuario = servidorUsuario;
	}

	public String getServidorSenha() {
		return servidorSenha;
	}

	public String getServerPasswd() {
		return servidorSenha;
	}

	public void setServidorSenha(String servidorSenha) {
		this.servidorSenha = servidorSenha;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Shown in the login company list.
	 */
	@Override
	public String toString() {
		return descricao;
	}
}
