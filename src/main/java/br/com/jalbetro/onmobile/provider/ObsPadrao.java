/*
 * Reads standard order notes (OBS_PADRAO) with their optional type data (OBS_TIPO) and their range
 * options (OBS_FAIXA) from the app database into typed cursors. queryAll and queryByCodigo return
 * an ObsPadraoCursor, and each row's getters turn raw columns into domain, complement rule, size
 * and decimal places. For a row of a range type, queryFaixas builds an ObsFaixaCursor of that
 * row's options. Both cursor kinds start with a synthetic prompt row and are already moved to
 * their first row. All queries run on the static db field, which each ObsPadrao constructor sets,
 * so at least one ObsPadrao must exist before any cursor method queries.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.util.onLibrary;

public class ObsPadrao {

	// ----------------------------------------------------------
	// ------- Classes
	// ----------------------------------------------------------
	public enum Dominio {
		/**
		 * Each constant's number is what OBS_TIPO_DOMINIO holds and what queryFaixas writes back
		 * as a literal.
		 */
		Padrao (0), Alfanumerico (1), Numerico (2), Data (3), Hora (4), DataHora (5),
		Faixa (6), FaixaAlfanumerico (7), FaixaNumerico (8), FaixaData (9), FaixaHora (10), FaixaDataHora (11),
		DataAlfanumerico(12), DataNumerico(13), Telefone(14);
		
		private int value;
		
		private Dominio(int value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			// Renders the number zero-padded to three digits, for example Telefone gives "014".
			return String.format("%03d", this.value);
		}
		
		public static Dominio fromValue(int value) {
			// Matching is done on the padded strings, so fromValue(6) gives "006", which is Faixa.
			String strValue = String.format("%03d", value);
			
			for (Dominio dominio : Dominio.values()) {
				if (dominio.toString().equals(strValue))
					return dominio;
			}
			// Any number with no constant, such as 99, falls back to Padrao.
			return Dominio.Padrao;
		}
	}
	
	public enum ComplementoTipo {
		Desativado ("0"), Permitido ("1"), Exigido ("2");
		
		private String value;
		
		private ComplementoTipo(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return this.value;
		}
		
		public static ComplementoTipo fromString(String value) {
			for (ComplementoTipo tipo : ComplementoTipo.values()) {
				if (tipo.toString().equals(value)) {
					return tipo;
				}
			}
			// An unknown or null value falls back to Permitido.
			return ComplementoTipo.Permitido;
		}
	}
	
	// ----------------------------------------------------------
	// ------- Atributos
	// ----------------------------------------------------------

	private static SQLiteDatabase db;
	
	// ----------------------------------------------------------
	// ------- Construtores
	// ----------------------------------------------------------
	
	public ObsPadrao() {
		db = AppDatabase.getReadableDatabase();
	}
	
	// ----------------------------------------------------------
	// ------- Metodos
	// ----------------------------------------------------------
	
	public ObsPadraoCursor queryAll() {
	    StringBuilder query = new StringBuilder();
	    
	    // The outer SELECT lets ORDER BY sort the whole union and not just its second part.
	    query.append("SELECT * FROM (");
	    // Prompt row, with an empty _id and RECNO 0 so it sorts before every real note. SQLite
	    // takes the union's column names from this first SELECT, so its aliases name the cursor's
	    // columns.
	    query.append(String.format("SELECT '' AS _id, '%s' AS OBS_PADRAO_DESCRICAO, '0' AS OBS_PADRAO_COMPL, 0 AS OBS_TIPO_DOMINIO, '' AS OBS_TIPO_DESCRICAO, 0 AS OBS_TIPO_TAMANHO, 0 AS OBS_TIPO_DECIMAL, '' AS OBS_FAIXA_COD, 0 AS OBS_PADRAO_NUM,0 AS RECNO UNION ", onLibrary.getStringRes(R.string.escolha_observacao)));
	    // COALESCE gives notes without an OBS_TIPO row domain 0 (Padrao) and order number 999, so
	    // they come after the ordered ones.
	    query.append("SELECT OP.OBS_PADRAO_COD AS _id, OP.OBS_PADRAO_DESCRICAO, OP.OBS_PADRAO_COMPL, COALESCE(OT.OBS_TIPO_DOMINIO, 0) AS OBS_TIPO_DOMINIO, OT.OBS_TIPO_DESCRICAO, OT.OBS_TIPO_TAMANHO, OT.OBS_TIPO_DECIMAL, OT.OBS_FAIXA_COD, COALESCE(OT.OBS_PADRAO_NUM, 999) AS OBS_PADRAO_NUM,1 AS RECNO FROM OBS_PADRAO OP ");
	    query.append("LEFT JOIN OBS_TIPO OT ON OP.OBS_PADRAO_COD = OT.OBS_PADRAO_COD) ");
	    query.append("ORDER BY RECNO, OBS_PADRAO_NUM");

	    ObsPadraoCursor cursor = (ObsPadraoCursor)db.rawQueryWithFactory(new ObsPadraoCursor.ObsPadraoCursorFactory(), query.toString(), null, null);
	    // Leaves the cursor on the prompt row; callers can read it with no move.
	    cursor.moveToFirst();
	    return cursor;
	}
	
	public ObsPadraoCursor queryByCodigo(String codigo) {
	    StringBuilder query = new StringBuilder();
	    String[] args = null;

	    // A null or empty code returns only the prompt row, with no arguments bound.
	    if (TextUtils.isEmpty(codigo)) {
	        query.append(String.format("SELECT '' AS _id, '%s' AS OBS_PADRAO_DESCRICAO, '0' AS OBS_PADRAO_COMPL, 0 AS OBS_TIPO_DOMINIO, '' AS OBS_TIPO_DESCRICAO, 0 AS OBS_TIPO_TAMANHO, 0 AS OBS_TIPO_DECIMAL, '' AS OBS_FAIXA_COD", onLibrary.getStringRes(R.string.escolha_observacao)));
	    } else {
		    args = new String[] {codigo};
		    query.append("SELECT OP.OBS_PADRAO_COD AS _id, OP.OBS_PADRAO_DESCRICAO, OP.OBS_PADRAO_COMPL, COALESCE(OT.OBS_TIPO_DOMINIO, 0) AS OBS_TIPO_DOMINIO, OT.OBS_TIPO_DESCRICAO, OT.OBS_TIPO_TAMANHO, OT.OBS_TIPO_DECIMAL, OT.OBS_FAIXA_COD ");
		    query.append("FROM OBS_PADRAO OP ");
		    query.append("LEFT JOIN OBS_TIPO OT ON OP.OBS_PADRAO_COD = OT.OBS_PADRAO_COD ");
		    query.append("WHERE OP.OBS_PADRAO_COD = ?");
	    }

	    ObsPadraoCursor cursor = (ObsPadraoCursor)db.rawQueryWithFactory(new ObsPadraoCursor.ObsPadraoCursorFactory(), query.toString(), args, null);
	    cursor.moveToFirst();
	    return cursor;
	}

	// ----------------------------------------------------------
	// ------- Cursors
	// ----------------------------------------------------------
	
	public static class ObsPadraoCursor extends SQLiteCursor {

		public ObsPadraoCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String query, SQLiteQuery query2) {
			super(db, driver, query, query2);
		}

		// -------- Getters
		
		public String getCodigo() {
			return getString(getColumnIndexOrThrow("_id"));
		}

		public ComplementoTipo getComplemento() {
			// OBS_PADRAO_COMPL is read as text; an unknown value becomes Permitido before the
			// domain rule applies.
			return complemento(getDominio(), ComplementoTipo.fromString(getString(getColumnIndexOrThrow("OBS_PADRAO_COMPL"))));
		}

		/** The rule of getComplemento, shared with PedidoObsList's cursor. */
		static ComplementoTipo complemento(Dominio dominio, ComplementoTipo complemento) {
			// Only the two free-choice domains keep the stored setting unchanged.
			if (dominio == Dominio.Padrao || dominio == Dominio.Faixa) {
				return complemento;
			}

			// For any other domain Desativado becomes Permitido; Permitido and Exigido pass
			// through. For example Numerico with "0" gives Permitido.
			return (complemento != ComplementoTipo.Desativado) ? complemento : ComplementoTipo.Permitido;
		}

		public String getDescricao() {
			return getString(getColumnIndexOrThrow("OBS_PADRAO_DESCRICAO"));
		}

		public int getCasasDecimais() {
			return casasDecimais(getTamanho(), getInt(getColumnIndexOrThrow("OBS_TIPO_DECIMAL")));
		}

		/** The rule of getCasasDecimais, shared with PedidoObsList's cursor. */
		static int casasDecimais(int tamanho, int decimal) {
			// Decimal places are kept below the total size: size 10 with decimal 12 gives 9, while
			// size 5 with decimal 2 gives 2.
			return (decimal >= tamanho) ? tamanho - 1 : decimal;
		}

		public String[] getTipoDescricoes() {
			// Null when the note has no OBS_TIPO row.
			String descricao = getString(getColumnIndexOrThrow("OBS_TIPO_DESCRICAO"));
			if (descricao == null) {
				descricao = "|";
			} else {
				descricao += "|";
			}
			// The added "|" and the limit -1 keep empty trailing parts. So "a|b" becomes ["a",
			// "b", ""], and null becomes ["", ""]. The array always has at least two items and an
			// empty last one.
			return descricao.split("\\|", -1);
		}

		public Dominio getDominio() {
			return Dominio.fromValue(getInt(getColumnIndexOrThrow("OBS_TIPO_DOMINIO")));
		}

		public String getFaixaCod() {
			return getString(getColumnIndexOrThrow("OBS_FAIXA_COD"));
		}

		public int getTamanho() {
			return tamanho(getDominio(), getInt(getColumnIndexOrThrow("OBS_TIPO_TAMANHO")));
		}

		/** The rule of getTamanho, shared with PedidoObsList's cursor. */
		static int tamanho(Dominio dominio, int tamanho) {
			// The stored size only matters for the capped domains. For example Numerico with 15
			// gives 10 and Alfanumerico with 50 stays 50.
			switch (dominio) {
			case Alfanumerico:
				tamanho = (tamanho > 128) ? 128 : tamanho;
				break;
			case DataAlfanumerico:
				tamanho = (tamanho > 119) ? 119 : tamanho;
				break;
			case DataNumerico:
			case Numerico:
			case FaixaNumerico:
				tamanho = (tamanho > 10) ? 10 : tamanho;
				break;
			case FaixaAlfanumerico:
				tamanho = (tamanho > 64) ? 64 : tamanho;
				break;
			default:
				// Every other domain, Padrao and the date, time, plain range and Telefone ones
				// included, gets 128 whatever was stored.
				tamanho = 128;
			}

			return tamanho;
		}
		
		// -------- Outros
		
		public ObsFaixaCursor queryFaixas() {
		    StringBuilder query = new StringBuilder();
		    
		    query.append("SELECT * FROM (");
		    // Prompt row for the option list; RECNO 0 puts it first.
		    query.append(String.format("SELECT '' AS _id, '' AS OBS_FAIXA_COD, '' AS OBS_FAIXA_VALOR, '%s' AS OBS_FAIXA_DESCRICAO, 0 AS OBS_FAIXA_COMPL, 0 AS OBS_TIPO_DOMINIO, 0 AS OBS_FAIXA_NUM, 0 AS RECNO UNION ", onLibrary.getStringRes(R.string.escolha_opcao)));
		    // _id joins code and value so each option gets its own row id.
		    query.append("SELECT OBS_FAIXA_COD || OBS_FAIXA_VALOR AS _id, OBS_FAIXA_COD, OBS_FAIXA_VALOR, OBS_FAIXA_DESCRICAO, OBS_FAIXA_COMPL, ");
		    // This row's domain number is written into each option row, so
		    // ObsFaixaCursor.getTipoCodigo can read it without a join.
		    query.append(Integer.toString(getDominio().value)).append(" AS OBS_TIPO_DOMINIO, OBS_FAIXA_NUM, 1 AS RECNO FROM OBS_FAIXA ") ;
		    query.append("WHERE OBS_FAIXA_COD = ?) ORDER BY RECNO, OBS_FAIXA_NUM");
		    
		    // The current row's range code picks the options; if it is null or matches nothing,
		    // only the prompt row comes back.
		    String[] args = new String[] {getFaixaCod()};
		    
		    ObsFaixaCursor cursor = (ObsFaixaCursor)db.rawQueryWithFactory(new ObsFaixaCursor.ObsFaixaCursorFactory(), query.toString(), args, null);
		    cursor.moveToFirst();
		    return cursor;
		}
		
		/**
		 * Scans from the first row for a case-insensitive match on _id. It returns that row's
		 * position, or -1 when none matches or codigo is null. The cursor is put back where it
		 * was.
		 */
		public int findPosition(String codigo) {
			int indexCod = getColumnIndexOrThrow("_id");
			int oldPosition = getPosition();
			int newPosition = -1;

			if (moveToFirst()) {
				do {
					// The prompt row's empty _id means findPosition("") gives 0 in cursors from
					// queryAll.
					if (getString(indexCod).equalsIgnoreCase(codigo)) {
						newPosition = getPosition();
						break;
					}
				} while(moveToNext());
			}
			
			// Restoring the position lets callers search without losing the row they are on.
			moveToPosition(oldPosition);
			return newPosition;
		}
		
		// ---------------------------------------------------------------------------------------
	    // ----- ObsPadraoCursorFactory
	    // ---------------------------------------------------------------------------------------
	    
	    private static class ObsPadraoCursorFactory implements SQLiteDatabase.CursorFactory {

	        @Override
	        public SQLiteCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String query, SQLiteQuery query2) {
	            return new ObsPadraoCursor(db, driver, query, query2);
	        }
	    }
	}
	
	public static class ObsFaixaCursor extends SQLiteCursor {

		public ObsFaixaCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String query, SQLiteQuery query2) {
			super(db, driver, query, query2);
		}

		public String getFaixaCod() {
			return getString(getColumnIndexOrThrow("OBS_FAIXA_COD"));
		}
		
		public ComplementoTipo getFaixaComplemento() {
			// Unknown values become Permitido, the same as for notes, but no domain rule is
			// applied here.
			return ComplementoTipo.fromString(getString(getColumnIndexOrThrow("OBS_FAIXA_COMPL")));
		}

		public String getFaixaDescricao() {
			return getString(getColumnIndexOrThrow("OBS_FAIXA_DESCRICAO"));
		}

		public String getFaixaValor() {
			return getString(getColumnIndexOrThrow("OBS_FAIXA_VALOR"));
		}
		
		// Type code for each range domain; 0 for the others
		public int getTipoCodigo() {
			int code = 0;
			
			// The domain comes from the literal that queryFaixas put in each row; an unknown
			// number maps to Padrao and gives 0.
			switch (Dominio.fromValue(getInt(getColumnIndexOrThrow("OBS_TIPO_DOMINIO")))) {
			case FaixaAlfanumerico:
				code = 56;
				break;
			case FaixaNumerico:
				code = 110;
				break;
			case FaixaData:
				code = 112;
				break;
			case FaixaHora:
				code = 116;
				break;
			case FaixaDataHora:
				code = 108;
				break;
			case Faixa:
				code = 121;
				break;
			}
			
			return code;
		}

		/**
		 * Both code and value must match, ignoring case. The prompt row has empty code and value,
		 * so findPosition("", "") gives 0, and no match gives -1.
		 */
		public int findPosition(String codigo, String valor) {
			int indexCod = getColumnIndexOrThrow("OBS_FAIXA_COD");
			int indexValor = getColumnIndexOrThrow("OBS_FAIXA_VALOR");
			int oldPosition = getPosition();
			int newPosition = -1;
			
			if (moveToFirst()) {
				do {
					if (getString(indexCod).equalsIgnoreCase(codigo) && getString(indexValor).equalsIgnoreCase(valor)) {
						newPosition = getPosition();
						break;
					}
				} while(moveToNext());
			}

			// As in ObsPadraoCursor.findPosition, the scan leaves the current row unchanged.
			moveToPosition(oldPosition);
			return newPosition;
		}
		
		// ---------------------------------------------------------------------------------------
	    // ----- ObsFaixaCursorFactory
	    // ---------------------------------------------------------------------------------------
	    
	    private static class ObsFaixaCursorFactory implements SQLiteDatabase.CursorFactory {

	        @Override
	        public SQLiteCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String query, SQLiteQuery query2) {
	            return new ObsFaixaCursor(db, driver, query, query2);
	        }
	    }
	}
	
}
