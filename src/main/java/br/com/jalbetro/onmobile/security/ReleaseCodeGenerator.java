/*
 * Produces an eight-digit procedure code shown to the user and the matching release code that must
 * be typed back. setRestriction stores the restriction code and detail text and generates both
 * values at once. setInputCode followed by isValid then compares the typed text with the expected
 * value. A single shared instance holds this state, so a new setRestriction replaces the code that
 * any open screen is checking.
 */
package br.com.jalbetro.onmobile.security;

import android.text.TextUtils;

import br.com.jalbetro.onmobile.security.Restricao.CodigoRestricao;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.zip.CRC32;

public class ReleaseCodeGenerator {

	/**
	 * formattedCode is shown to the user, checkString ends as the expected release code, and
	 * complement is the restriction detail mixed into it.
	 */
	private String checkString, formattedCode, complement;
	private static ReleaseCodeGenerator instance;
	private String inputCode = null;
	private CodigoRestricao code;
	
	private ReleaseCodeGenerator() {
	}
	
	/**
	 * nextDouble lies in [0,1); scaled by 888889 and offset by 111111, it gives an int from 111111
	 * to 999999.
	 */
	private void generateCode() {
		
		// Gera um número de 6 dígitos randomicamente
		String result = Integer.toString((int) (new Random().nextDouble() * 888889.0 + 111111.0));
		
		// Complementa o número com zeros, caso necessário
		if (result.length() < 6)
			result = onLibrary.padRight(result, 6, '0');
		
		// Prefixa o número com o código da restrição
		String prefixo = (code == CodigoRestricao.SemRestricao
				|| code == CodigoRestricao.MensagemAlerta
				|| code == CodigoRestricao.ProcedimentoCancelado) ? "00" : code.toString();
		
		// The prefix is "00" for the three non-validating codes and otherwise the enum's two-digit
		// number, giving eight characters, for example "11" + "234567" = "11234567".
		result = new StringBuilder().append(prefixo).append(result).toString();

		// Seta a chave
		formattedCode = result;
		// Four products are appended from character pairs 0·2, 1·3, 4·7 and 5·6. Integer.valueOf
		// receives each char widened to its character code, so "11234567" appends 49·50, 49·51,
		// 52·55 and 53·54, that is "2450249928602862".
		checkString = result;
		
		// Gera a checkString

		int n = Integer.valueOf(result.charAt(0)) * Integer.valueOf(formattedCode.charAt(2));
		checkString += Integer.toString(n);

		n = Integer.valueOf(result.charAt(1)) * Integer.valueOf(formattedCode.charAt(3));
		checkString += Integer.toString(n);

		n = Integer.valueOf(result.charAt(4)) * Integer.valueOf(formattedCode.charAt(7));
		checkString += Integer.toString(n);

		n = Integer.valueOf(result.charAt(5)) * Integer.valueOf(formattedCode.charAt(6));
		checkString += Integer.toString(n);
		
		// Adiciona o texto complementar
		if (!TextUtils.isEmpty(complement))
			checkString += complement.trim();
			
		// Formata o código de exibição separando por espaçamentos
		formattedCode = formattedCode.substring(0, 2) + " " + 
		formattedCode.substring(2, 4) + " " + 
		formattedCode.substring(4, 6) + " " + 
		formattedCode.substring(6, 8);
			
		// Gera a chave de verificação (Checkstring)
		CRC32 crc32 = new CRC32();
		crc32.reset();

		// Gera o código CRC32 do texto
		try {
			// The CRC covers the ASCII bytes of the code, the four products and the trimmed
			// detail.
			crc32.update(checkString.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Radix 0 is out of range, so Long.toString falls back to base 10. The decimal CRC, up to
		// ten digits, is padded with '0' by onLibrary.padRight and cut to its first eight
		// characters.
		checkString = onLibrary.padRight(Long.toString(crc32.getValue(), 0), 8, '0').substring(0, 8);

		// Limpa o código informado
		inputCode = null;
		
	}
	
	/**
	 * Lazily creates the one shared instance.
	 */
	public static ReleaseCodeGenerator getInstance() {
		
		if (instance == null) {
			instance = new ReleaseCodeGenerator();
		}
		
		return instance;
		
	}
	
	/**
	 * Case-insensitive exact match. inputCode is reset to null by each setRestriction, so
	 * setInputCode must come first or the call throws NullPointerException.
	 */
	private boolean validateCode() {
		
		if (inputCode.equalsIgnoreCase(checkString))
			return true;
		
		return false;
		
	}
	
	public void setRestriction(CodigoRestricao codigo, String comp) {
		this.code = codigo;
		this.complement = comp;
		
		generateCode();
		
	}
	
	public String getFormattedCode() {
		return formattedCode;
	}
	
	public void setInputCode(String code) {
		inputCode = code;
	}

	public boolean isValid() {
		return validateCode();
	}
	
}
