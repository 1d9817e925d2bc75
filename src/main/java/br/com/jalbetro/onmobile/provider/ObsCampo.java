/*
 * Holds one observation field: its definition (sequence, default text, complement type, domain,
 * options, decimal places, range code) and its value, kept both as parts (valor, valorSegundo,
 * faixaInicio, faixaFim) and as one stored string, valorFormatado. The part setters rebuild the
 * stored string through formatarValor, while setValorFormatado splits a stored string back into
 * parts through parseValor, and the domain picks the layout in both directions. The definition
 * comes either from a PedidoObsCursor row (loadFrom) or from an ObsPadrao lookup (carregarPadrao).
 * toString lays the field out as a fixed-width text record.
 */
package br.com.jalbetro.onmobile.provider;

import br.com.jalbetro.onmobile.util.onLibrary;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ObsCampo {
	
	private String codigo;
	private String sequencia;
	private String descricao;
	private String valorPadrao;
	private ObsPadrao.ComplementoTipo tipoComplemento;
	/**
	 * Starts as Padrao, so until a definition is loaded the value is stored exactly as typed, with
	 * no conversion.
	 */
	private ObsPadrao.Dominio dominio = ObsPadrao.Dominio.Padrao;
	private String[] opcoes;
	
	private String codigoComplemento = "";
	private String faixaInicio = "";
	private String descricaoInicio = "";
	private String faixaFim = "";
	private String valor = "";
	private String valorSegundo = "";
	/**
	 * Number of implied decimal places: numeric parts are stored as integers scaled by 10 to this
	 * power.
	 */
	private int casasDecimais;
		
	/**
	 * Stored form of the value as written by formatarValor and read by parseValor; stays null
	 * until loadFrom or a setter assigns it.
	 */
	private String valorFormatado;
	
	protected void loadFrom(PedidoObsList.PedidoObsCursor cr) {
		this.codigo = cr.getVendedorCod();
		this.descricao = cr.getPedidoNum();
		this.sequencia = cr.getPadraoCod();
		this.valorPadrao = cr.getPadraoDescricao();
		this.tipoComplemento = cr.getComplemento();
		this.dominio = cr.getDominio();
		this.opcoes = cr.getTipoDescricaoParts();
		
		cr.getTipoTamanho();
		this.casasDecimais = cr.getTipoDecimal();
		this.codigoComplemento = cr.getFaixaCod();
		
		// Runs last because parseValor reads dominio and casasDecimais to split the string, and
		// buscarDescricao queries by sequencia and codigoComplemento, all assigned above.
		this.setValorFormatado(cr.getPedidoObsCompl());
	}
	
	/**
	 * If ObsPadrao has no row for the sequence, only sequencia changes and every other definition
	 * field keeps its previous value; the cursor is closed in both cases.
	 */
	public void carregarPadrao(String sequencia) {

		this.sequencia = sequencia;
		
		ObsPadrao obs = new ObsPadrao();
		ObsPadrao.ObsPadraoCursor padrao = obs.queryByCodigo(sequencia);
		
		if (padrao.moveToFirst()) {
			this.valorPadrao = padrao.getDescricao();
			this.tipoComplemento = padrao.getComplemento();
			this.dominio = padrao.getDominio();
			this.opcoes = padrao.getTipoDescricoes();
			padrao.getTamanho();
			this.casasDecimais = padrao.getCasasDecimais();
			this.codigoComplemento = padrao.getFaixaCod();
		}
		
		padrao.close();
	}

	/**
	 * Keeps the given string unchanged and derives the parts from it, the reverse direction of the
	 * part setters below.
	 */
	public void setValorFormatado(String valor) {
		this.valorFormatado = valor;
		parseValor(valor);
	}

	public void setValor(String valor) {
		this.valor = valor;
		valorFormatado = formatarValor();
	}

	public void setValorSegundo(String valor) {
		this.valorSegundo = valor;
		valorFormatado = formatarValor();
	}

	/**
	 * Also refreshes the description of the chosen range start, which needs sequencia and
	 * codigoComplemento to be set already.
	 */
	public void setFaixaInicio(String valor) {
		this.faixaInicio = valor;
		descricaoInicio = buscarDescricao(codigoComplemento, valor);
		valorFormatado = formatarValor();
	}

	public void setFaixaFim(String valor) {
		this.faixaFim = valor;
		valorFormatado = formatarValor();
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}	

	public ObsPadrao.Dominio getDominio() {
		return dominio;
	}

	public String getValor() {
		return valor;
	}

	public String getValorSegundo() {
		return valorSegundo;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getValorFormatado() {
		return valorFormatado;
	}

	@Override
	public String toString() {

		StringBuilder campoTexto = new StringBuilder();		
		
		// Fixed-width record: code, description, sequence and value passed to onLibrary.pad with
		// spaces at widths 14, 10, 6 and 128; line breaks in the value become spaces so the record
		// stays on one line.
		String codigo = onLibrary.pad(this.codigo, 14, ' ');
		campoTexto.append(codigo);
		
		String descricao = onLibrary.pad(this.descricao, 10, ' ');
		campoTexto.append(descricao);
		
		String sequencia = onLibrary.pad(this.sequencia, 6, ' ');
		campoTexto.append(sequencia);
		
		String valorFormatado = onLibrary.pad(this.valorFormatado.replace("\n", " "), 128, ' '); 
		campoTexto.append(valorFormatado);
		
		return campoTexto.toString();
		
	}

	// Monta o valor gravado: partes separadas por "|", datas/horas e números sem separadores
	private String formatarValor() {

		StringBuilder sb = new StringBuilder();
		
		// Each date or time is parsed with its display pattern and written back without
		// separators, e.g. 08:30 becomes 0830. On a ParseException the trace is printed and that
		// part stays empty, but the | separators are still written, so the number of parts does
		// not change.
		DateFormat dtFmt = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		DateFormat dtNoSepFmt = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
		DateFormat tmFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
		DateFormat tmNoSepFmt = new SimpleDateFormat("HHmm", Locale.getDefault());
		DateFormat dtTmFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		DateFormat dtTmNoSepFmt = new SimpleDateFormat("ddMMyyyyHHmm", Locale.getDefault());
		
		switch(dominio) {
			case Padrao:
				sb.append(this.valor);
				break;
			case Alfanumerico:
			case Telefone:
				sb.append(this.valor);
				break;
			case Numerico:
				// Scales the decimal to an integer: with casasDecimais 2, if
				// onLibrary.parseDecimal returns 12.5, the product is 1250.0 and "%.0f" writes
				// 1250, with no decimal separator.
				sb.append(String.format("%.0f", (onLibrary.parseDecimal(this.valor, casasDecimais) * Math.pow(10, this.casasDecimais))));
				break;
			case Data:
				try {
					sb.append(dtNoSepFmt.format(dtFmt.parse(this.valor)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			case Hora:
				try {
					sb.append(tmNoSepFmt.format(tmFmt.parse(this.valor)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			case DataHora:
				try {
					sb.append(dtTmNoSepFmt.format(dtTmFmt.parse(this.valor)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			// Range layouts have three parts, start|middle|end; for Faixa the middle is left
			// empty, so start A and end B give A||B.
			case Faixa:
				{
					sb.append(this.faixaInicio);
					sb.append("|");
					
					sb.append("|");
					sb.append(this.faixaFim);
					
				}
				break;
			case FaixaAlfanumerico:
				{
					sb.append(this.faixaInicio);
					sb.append("|");
					
					sb.append(this.valor);

					sb.append("|");
					sb.append(this.faixaFim);
					
				}
				break;
			case FaixaNumerico:
				{
					sb.append(this.faixaInicio);
					sb.append("|");
					
					sb.append(String.format("%.0f", (onLibrary.parseDecimal(this.valor, casasDecimais) * Math.pow(10, this.casasDecimais))));
					
					sb.append("|");
					sb.append(this.faixaFim);
					
				}
				break;
			case FaixaData:
				{
					sb.append(this.faixaInicio);
					sb.append("|");
					
					try {
						sb.append(dtNoSepFmt.format(dtFmt.parse(this.valor)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					sb.append("|");
					sb.append(this.faixaFim);
					
				}
				break;
			case FaixaHora:
				{
					sb.append(this.faixaInicio);
					sb.append("|");
					
					try {
						sb.append(tmNoSepFmt.format(tmFmt.parse(this.valor)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					sb.append("|");
					sb.append(this.faixaFim);
					
				}
				break;
			case FaixaDataHora:
				{
					sb.append(this.faixaInicio);
					sb.append("|");
					
					try {
						sb.append(dtTmNoSepFmt.format(dtTmFmt.parse(this.valor)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					sb.append("|");
					sb.append(this.faixaFim);
					
				}
				break;

			// Date layouts with a second value have two parts, date|second; DataNumerico scales
			// the second part the same way Numerico does.
			case DataAlfanumerico:
				{	
					try {
						sb.append(dtNoSepFmt.format(dtFmt.parse(this.valor)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					sb.append("|");
					sb.append(this.valorSegundo);

				}
				break;
			case DataNumerico:
				{	
					try {
						sb.append(dtNoSepFmt.format(dtFmt.parse(this.valor)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					sb.append("|");
					sb.append(String.format("%.0f", (onLibrary.parseDecimal(this.valorSegundo, casasDecimais) * Math.pow(10, this.casasDecimais))));
					
				}
				break;
			// A domain not listed here reaches default and produces an empty string.
			default:
				break;
		}
		
		return sb.toString();
	}
	
	// Separa o valor gravado nas partes de acordo com o domínio
	private void parseValor(String texto) {
		
		// A null stored string leaves every part unchanged.
		if (texto == null) 
			return;
		
		// Limit -1 keeps trailing empty parts: "A||" splits into A, "", "" instead of just A, so
		// index 2 exists for range layouts even when the later parts are empty. A string with
		// fewer | than its layout needs throws ArrayIndexOutOfBoundsException.
		String[] valorPartes = texto.split("\\|", -1);
		
		DateFormat dtNoSepFmt = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
		DateFormat dtFmt = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		DateFormat tmNoSepFmt = new SimpleDateFormat("HHmm", Locale.getDefault());
		DateFormat tmFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
		DateFormat dtTmNofmt = new SimpleDateFormat("ddMMyyyyHHmm", Locale.getDefault());
		DateFormat dtTmFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		
		switch(dominio) {
			case Padrao:
				this.valor = valorPartes[0];
				break;
			case Alfanumerico:
			case Telefone:
				this.valor = valorPartes[0];
				break;
			case Numerico:
				// Reverses the scaling in formatarValor: "1250" with casasDecimais 2 gives 12.5,
				// which onLibrary.formatFloat formats with 2 places. A part that is not a number
				// throws NumberFormatException, which is not caught here.
				this.valor = onLibrary.formatFloat((float) (Float.parseFloat(valorPartes[0]) / Math.pow(10, this.casasDecimais)), this.casasDecimais);
				break;
			case Data:
				try {
					// On a ParseException valor keeps whatever value it had before.
					this.valor = dtFmt.format(dtNoSepFmt.parse(valorPartes[0]));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			case Hora:
				try {
					this.valor = tmFmt.format(tmNoSepFmt.parse(valorPartes[0]));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			case DataHora:
				try {
					this.valor = dtTmFmt.format(dtTmNofmt.parse(valorPartes[0]));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			case Faixa:
				{
					this.faixaInicio = valorPartes[0];
					// Each range layout looks up the start description in the database, which
					// needs sequencia and codigoComplemento set before this call.
					descricaoInicio = buscarDescricao(codigoComplemento, faixaInicio);
					
					// For Faixa the middle part is skipped, so valor keeps its previous value.
					this.faixaFim = valorPartes[2];
					
				}
				break;
			case FaixaAlfanumerico:
				{
					this.faixaInicio = valorPartes[0];
					descricaoInicio = buscarDescricao(codigoComplemento, faixaInicio);
					
					this.valor = valorPartes[1];
					
					this.faixaFim = valorPartes[2];
					
				}
				break;
			case FaixaNumerico:
				{
					this.faixaInicio = valorPartes[0];
					descricaoInicio = buscarDescricao(codigoComplemento, faixaInicio);

					this.valor = onLibrary.formatFloat((float) (Float.parseFloat(valorPartes[1]) / Math.pow(10, this.casasDecimais)), this.casasDecimais);
					
					this.faixaFim = valorPartes[2];
					
				}
				break;
			case FaixaData:
				{
					this.faixaInicio = valorPartes[0];
					descricaoInicio = buscarDescricao(codigoComplemento, faixaInicio);
					
					try {
						this.valor = dtFmt.format(dtNoSepFmt.parse(valorPartes[1]));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					this.faixaFim = valorPartes[2];
					
				}
				break;
			case FaixaHora:
				{
					this.faixaInicio = valorPartes[0];
					descricaoInicio = buscarDescricao(codigoComplemento, faixaInicio);
					
					try {
						this.valor = tmFmt.format(tmNoSepFmt.parse(valorPartes[1]));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					this.faixaFim = valorPartes[2];
					
				}
				break;
			case FaixaDataHora:
				{
					this.faixaInicio = valorPartes[0];
					descricaoInicio = buscarDescricao(codigoComplemento, faixaInicio);
					
					try {
						this.valor = dtTmFmt.format(dtTmNofmt.parse(valorPartes[1]));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					this.faixaFim = valorPartes[2];
					
				}
				break;

			case DataAlfanumerico:
				{	
					try {
						this.valor = dtFmt.format(dtNoSepFmt.parse(valorPartes[0]));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					this.valorSegundo = valorPartes[1];

				}
				break;
			case DataNumerico:
				{	
					try {
						this.valor = dtFmt.format(dtNoSepFmt.parse(valorPartes[0]));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					this.valorSegundo = onLibrary.formatFloat((float) (Float.parseFloat(valorPartes[1]) / Math.pow(10, this.casasDecimais)), this.casasDecimais);
					
				}
				break;
			default:
				break;
		}		
	}

	public String getSequencia() {
		return sequencia;
	}

	public String[] getOpcoes() {
		return opcoes;
	}

	public ObsPadrao.ComplementoTipo getTipoComplemento() {
		return tipoComplemento;
	}

	public String getDescricaoInicio() {
		return descricaoInicio;
	}

	public String getFaixaInicio() {
		return faixaInicio;
	}

	public String getValorPadrao() {
		return valorPadrao;
	}

	public String getCodigoComplemento() {
		return codigoComplemento;
	}

	public String getFaixaFim() {
		return faixaFim;
	}

	/**
	 * Queries the definition by the sequencia field, not by a parameter, then searches its ranges
	 * for the row matching both codes; if the returned position can't be reached, moveToPosition
	 * fails and "" is returned. Both cursors are closed before returning.
	 */
	private String buscarDescricao(String codigoComplemento, String codigoFaixa) {
		
		String result = "";
		
		ObsPadrao model = new ObsPadrao();
		ObsPadrao.ObsPadraoCursor padrao = model.queryByCodigo(sequencia);
		
		ObsPadrao.ObsFaixaCursor faixas = padrao.queryFaixas();
		
		int position = faixas.findPosition(codigoComplemento, codigoFaixa);
		
		if (faixas.moveToPosition(position)) {
			result = faixas.getFaixaDescricao();
		}
			
		faixas.close();
		padrao.close();
		
		return result;
	}
	
}
