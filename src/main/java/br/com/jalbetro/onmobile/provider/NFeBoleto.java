package br.com.jalbetro.onmobile.provider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * One print file (.PRN) received with the sync. Its first line is a header that the printer never
 * gets: type|document|copies|line1|line2, where type is NFe or Boleto, copies a whole number, and
 * line1 and line2 the text shown in the list (either may be empty). The lines after it go to the
 * printer as they are.
 */
public class NFeBoleto implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Tipo {
		NFe, Boleto
	}

	private Tipo tipo;
	private String documento;
	private int quantidade;
	private String line1;
	private String line2;
	private String diretorio;
	private String arquivo;

	public NFeBoleto(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "WINDOWS-1252"));
		try {
			String[] fields = reader.readLine().split("\\|", -1);
			tipo = Tipo.valueOf(fields[0].trim());
			documento = fields[1].trim();
			quantidade = Integer.parseInt(fields[2].trim());
			line1 = fields[3].trim();
			line2 = fields[4].trim();
		} finally {
			reader.close();
		}
		diretorio = file.getParent() + File.separator;
		arquivo = file.getName();
	}

	public Tipo getTipo() {
		return tipo;
	}

	public String getDocumento() {
		return documento;
	}

	public int getQuantidade() {
		return quantidade;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}

	public String getDiretorio() {
		return diretorio;
	}

	public String getArquivo() {
		return arquivo;
	}
}
