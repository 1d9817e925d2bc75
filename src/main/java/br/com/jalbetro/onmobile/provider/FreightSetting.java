/*
 * Pairs a freight type with the display label and price formula read from AppPreferences, and
 * prices an item under a given formula. setFreight must be called before the getters or toString
 * return anything but null. calculatePrice is static and takes the formula explicitly, so it does
 * not depend on any instance.
 */
package br.com.jalbetro.onmobile.provider;

import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.util.onLibrary;

public class FreightSetting {

	private Parametros.Frete freight;
	private String label;
	private Parametros.FreteFormula formula;
	
	public Parametros.FreteFormula getFormula() {
		return formula;
	}
	
	public Parametros.Frete getFreight() {
		return freight;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	/**
	 * Reads the CIF or FOB label and formula from the preference singleton at call time. Nenhum
	 * gets an empty label and a null formula.
	 */
	public void setFreight(Parametros.Frete type) {
		AppPreferences p = AppPreferences.getInstance();
		
		freight = type;
		
		if (type == Parametros.Frete.CIF) {
			label = p.tipoFreteCifDescricao;
			formula = p.tipoFreteCifFormula;
		}
		else if (type == Parametros.Frete.FOB) {
			label = p.tipoFreteFobDescricao;
			formula = p.tipoFreteFobFormula;
		}		
		else if (type == Parametros.Frete.Nenhum) {
			label = "";
			formula = null;
		}
		
	}
	
	/**
	 * Cases without break fall through: PrecoVsCondicaoMaisFrete first multiplies by qtyRequest
	 * and then runs the PrecoMaisFrete addition. With price 10, qty 3 and freight 2,
	 * PrecoVsCondicaoMaisFrete gives 32, PrecoMaisFreteVsCondicao gives 36 and
	 * PrecoVsCondicaoVsFrete gives 60.
	 */
	public static float calculatePrice(float price, float qtyRequest, Parametros.FreteFormula formula, float freteValor) {
		AppPreferences p = AppPreferences.getInstance();
		
		float result = 0f;
		
		// Formula
		switch (formula) {
			case PrecoVsCondicao:
				result = price * qtyRequest;
				break;
			case PrecoVsCondicaoMaisFrete:
				price = price * qtyRequest;
			case PrecoMaisFrete:
				result = price + freteValor;
				break;
			case PrecoVsCondicaoMenosFrete:
				price = price * qtyRequest;
			case PrecoMenosFrete:
				result = price - freteValor;
				break;
			case PrecoMenosFreteVsCondicao:
				price = price - freteValor;
				result = price * qtyRequest;
				break;
			case PrecoMaisFreteVsCondicao:
				price = price + freteValor;
				result = price * qtyRequest;
				break;
			case PrecoVsCondicaoVsFrete:
				price = price * qtyRequest;
			case PrecoVsFrete:
				result = price * freteValor;
				break;
		}

		// Rounded using the produtoValorDec setting.
		return onLibrary.roundFloat(result, p.produtoValorDec);
		
	}
	
}
