package br.com.jalbetro.onmobile.prefs;

import android.content.Context;

import br.com.jalbetro.onmobile.util.onLibrary;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The registered companies, shared by every screen. They are kept in a private file of the app,
 * outside any company's database, together with the current company, so a screen the system
 * restores still opens that company's database.
 */
public class Empresas extends ArrayList<Empresa> {

	private static final long serialVersionUID = 1L;
	private static final String ARQUIVO = "empresas.dat";

	private static Empresas instance;

	private Empresa atual;

	/**
	 * Read from the file on the first call, then kept in memory.
	 */
	public static Empresas getInstance() {
		if (instance == null) {
			try {
				ObjectInputStream in = new ObjectInputStream(onLibrary.getContext().openFileInput(ARQUIVO));
				try {
					instance = (Empresas) in.readObject();
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				instance = new Empresas();
			} catch (Exception e) {
				e.printStackTrace();
				instance = new Empresas();
			}
		}
		return instance;
	}

	public static Empresas getAll() {
		return getInstance();
	}

	public static Empresas getList() {
		return getInstance();
	}

	/**
	 * Writes every company and the current one. Returns false if the file could not be written.
	 */
	public static boolean save() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(onLibrary.getContext().openFileOutput(ARQUIVO, Context.MODE_PRIVATE));
			try {
				out.writeObject(getInstance());
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean gravar() {
		return save();
	}

	/**
	 * The company logged in to, whose database AppDatabase opens.
	 */
	public Empresa getEmpresa() {
		return atual;
	}

	public void setCurrent(Empresa empresa) {
		atual = empresa;
		save();
	}

	public Empresa getByCnpj(String cnpj) {
		for (Empresa empresa : this) {
			if (empresa.getCnpj().equals(cnpj))
				return empresa;
		}
		return null;
	}

	/**
	 * An unknown CNPJ gives the first position, so the result can always be selected.
	 */
	public int indexOfCnpj(String cnpj) {
		Empresa empresa = getByCnpj(cnpj);
		return empresa == null ? 0 : indexOf(empresa);
	}
}
