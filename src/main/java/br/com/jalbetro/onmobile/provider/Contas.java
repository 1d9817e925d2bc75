/*
 * Reads receivables from table CR, joined to CLIENTE, out of the app's readable database, filtered
 * by client, status and a test on days overdue, and returns them as a ContasCursor with named
 * getters. loadContas builds two SQL strings side by side: select, used for totals, and fetch,
 * which has the same filter plus ORDER BY and is used for the list. It runs select first, sums
 * every row into the total fields by the status the SQL derived, and closes it. Then it runs fetch
 * and returns that cursor on its first row, so the getTotal getters reflect the latest loadContas
 * call.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.util.onLibrary;

public class Contas {
	
	/**
	 * The one-letter codes match the CR_STATUS values computed in loadContas's SQL, which only
	 * ever yields V, R or A; Todas ("T") serves as the no-filter choice.
	 */
	public enum Status {
		Todas("T"),
		Abertas("A"),
		Recebidas("R"),
		Vencidas("V");
		
		private String value;
		
		private Status(String value) {
			this.value = value;
		}
		
		public String toString() {
			return this.value;
		}
		
		/**
		 * Linear match on the code; any unknown or null string yields Todas rather than failing,
		 * so such a row adds only to totalGeral.
		 */
		public static Status fromString(String status) {
			for (Status value : Status.values()) {
				if (value.toString().equals(status)) 
					return value;
			}
			
			return Status.Todas;
		}
	}
	
	/**
	 * Chooses how the dias argument limits days overdue; loadContas reads every value for Vencidas
	 * but only Igual for Abertas.
	 */
	public enum DiasFiltro {
		Desativado,
		Maior,
		Menor,
		Igual;
	}
	
	private SQLiteDatabase database;
	/**
	 * Set by loadContas; totalPendentes and totalDevido both hold abertas plus vencidas, and
	 * totalPagas equals totalRecebidas.
	 */
	private float totalAbertas;
	private float totalVencidas;
	private float totalPendentes;
	private float totalDevido;
	private float totalRecebidas;
	private float totalPagas;
	private float totalGeral;
	
	public float getTotalDevido() {
		return totalDevido;
	}

	public float getTotalRecebidas() {
		return totalRecebidas;
	}

	public float getTotalGeral() {
		return totalGeral;
	}

	public float getTotalPendentes() {
		return totalPendentes;
	}

	public float getTotalPagas() {
		return totalPagas;
	}

	public float getTotalAbertas() {
		return totalAbertas;
	}

	public float getTotalVencidas() {
		return totalVencidas;
	}

	/**
	 * Each getter looks its column up by name and throws if the query lacks it; the private
	 * constructor means instances come only from CursorFactory through rawQueryWithFactory.
	 */
	public static class ContasCursor extends SQLiteCursor {
		
		private ContasCursor (SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}
		
		private static class CursorFactory implements SQLiteDatabase.CursorFactory {
			@Override
			public SQLiteCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
				return new ContasCursor(db, masterQuery, editTable, query);
			}
		}
		
		/**
		 * Whole days since CR_VECTO for unpaid rows, 0 once paid: due 10 days ago gives 10, due in
		 * 3 days gives -3.
		 */
		public String getDiasVencto() {
			return getString(getColumnIndexOrThrow("CR_DIAS_VECTO"));
		}
		
		public String getDataEmissao() {
			return onLibrary.convertDate(getString(getColumnIndexOrThrow("CR_EMISSAO")), onLibrary.DateConversion.SQLiteToDate);
		}
		
		public String getNumero() {
			return getString(getColumnIndexOrThrow("CR_NUM"));
		}
		
		public String getObservacao() {
			return getString(getColumnIndexOrThrow("CR_OBS"));
		}

		public String getDataPagamento() {
			return onLibrary.convertDate(getString(getColumnIndexOrThrow("CR_PGTO")), onLibrary.DateConversion.SQLiteToDate);
		}
		
		public String getTipo() {
			return getString(getColumnIndexOrThrow("CR_TIPO"));
		}
		
		public String getDataVencimento() {
			return onLibrary.convertDate(getString(getColumnIndexOrThrow("CR_VECTO")), onLibrary.DateConversion.SQLiteToDate);
		}
		
		/**
		 * Returns the string from onLibrary.formatFloat; loadContas parses it back with
		 * onLibrary.parseFloat to build the totals.
		 */
		public String getValor() {
			return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("CR_VR")));
		}
		
		public String getValorPago() {
			return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("CR_VR_PAGO")));
		}
		
		public String getClienteCod() {
			return getString(getColumnIndexOrThrow("CLIENTE_COD"));
		}
		
		public String getNomeFantasia() {
			return getString(getColumnIndexOrThrow("CLIENTE_NOMEFANTASIA"));
		}
		
		public String getRazaoSocial() {
			return getString(getColumnIndexOrThrow("CLIENTE_RAZAOSOCIAL"));
		}
		
		public String getNfNum() {
			return getString(getColumnIndexOrThrow("NF_NUM"));
		}
		
		public Status getStatus() {
			return Status.fromString(getString(getColumnIndexOrThrow("CR_STATUS")));
		}
		
	}
	
	public Contas() {
		database = AppDatabase.getReadableDatabase();
	}
	
	/**
	 * An empty or null clienteCod means all clients; dias is formatted into the SQL with %d, so
	 * only the client code travels in _params.
	 */
	public ContasCursor loadContas(String clienteCod, Status status, int dias, DiasFiltro diasFiltro) {
		StringBuilder select = new StringBuilder();
		
		select.append("SELECT CR_NUM as _id, CR.CLIENTE_COD, C.CLIENTE_RAZAOSOCIAL, C.CLIENTE_NOMEFANTASIA, CR_NUM, NF_NUM, CR_TIPO, CR_EMISSAO, CR_VECTO, CR_PGTO, ")
			  .append("CASE WHEN (CR_PGTO IS NULL) THEN (CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT)) ELSE 0 END AS CR_DIAS_VECTO, ")
			  .append("CASE WHEN ((CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) > 0) AND (CR_PGTO IS NULL)) THEN 'V' ")
			  .append("WHEN (CR_PGTO IS NOT NULL) THEN 'R' ELSE 'A' END AS CR_STATUS, CR_VR, CR_VR_PAGO, CR_OBS ")
			  .append("FROM CR LEFT JOIN CLIENTE C ON CR.VENDEDOR_COD = C.VENDEDOR_COD AND CR.CLIENTE_COD = C.CLIENTE_COD ");
		
		// Copies the shared SELECT so both queries get every WHERE fragment; only fetch receives
		// ORDER BY, since the totals need no order.
		StringBuilder fetch = new StringBuilder(select);
		
		if (status == Status.Todas) { // only filter by client
			if (!TextUtils.isEmpty(clienteCod)) {
				select.append("WHERE CR.CLIENTE_COD = ? ");
				fetch.append("WHERE CR.CLIENTE_COD = ? ");
			}
		} else {
			// Any status but Todas needs a WHERE; with a client, the condition ends in AND so the
			// status condition below completes it.
			select.append("WHERE ");
			fetch.append("WHERE ");
			
			if (!TextUtils.isEmpty(clienteCod)) {
				select.append("CR.CLIENTE_COD = ? AND ");
			}
			
			if (!TextUtils.isEmpty(clienteCod)) {
				fetch.append("CR.CLIENTE_COD = ? AND ");
			}
		}
		
		// this _params will be used to filter by client and client with status, but not with status only
		String[] _params = !TextUtils.isEmpty(clienteCod) ? new String[] { clienteCod } : null;
		
		switch (status) {
			case Abertas:
				// Unpaid rows match here, overdue ones included; dias applies only with Igual, and
				// the other DiasFiltro values ignore it.
				select.append("CR_PGTO IS NULL ");
				fetch.append("CR_PGTO IS NULL ");
				
				if (diasFiltro == DiasFiltro.Igual) {
					select.append(String.format("AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) = %d ", dias));
					fetch.append(String.format("AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) = %d ", dias));
				}
	
				fetch.append("ORDER BY CR_VECTO");
			
				break;
			case Recebidas:
				select.append("CR_PGTO IS NOT NULL");
				fetch.append("CR_PGTO IS NOT NULL ORDER BY CR_PGTO DESC");

				break;
			case Vencidas:
				switch (diasFiltro) {
				case Desativado:
					// Keeps every unpaid row past its due date, that is CR_DIAS_VECTO above 0.
					select.append("CR_PGTO IS NULL AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) > 0 ");
					fetch.append("CR_PGTO IS NULL AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) > 0 ");
					
					break;
				case Igual:
					select.append(String.format("CR_PGTO IS NULL AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) = %d ", dias));
					fetch.append(String.format("CR_PGTO IS NULL AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) = %d ", dias));
					
					break;
				case Maior:
					// Includes dias itself: with 5, rows 5 or more days overdue match.
					select.append(String.format("CR_PGTO IS NULL AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) >= %d ", dias));
					fetch.append(String.format("CR_PGTO IS NULL AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) >= %d ", dias));
					
					break;
				// Also requires at least one day overdue: with dias 5, rows 1 to 4 days late
				// match.
				case Menor:
					select.append("CR_PGTO IS NULL AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) > 0 AND ");
					select.append(String.format("CR_PGTO IS NULL AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) < %d ", dias));

					fetch.append("CR_PGTO IS NULL AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) > 0 AND ");
					fetch.append(String.format("CR_PGTO IS NULL AND CAST(JULIANDAY(CURRENT_DATE) - JULIANDAY(CR_VECTO) AS INT) < %d ", dias));
					
					break;
				}

				fetch.append("ORDER BY CR_VECTO");
			
				break;
			// Adds no status condition; with a client the WHERE is already complete, and without
			// one there is no WHERE.
			case Todas:
				fetch.append("ORDER BY CR_EMISSAO");
				
				break;
		}
		
		// calcula os valores
		ContasCursor cursor = (ContasCursor) database.rawQueryWithFactory(new ContasCursor.CursorFactory(), select.toString(), _params, null);
		// With no matching row every total is 0, so no earlier filter's totals stay shown.
		if (cursor.moveToFirst()) {
			float _totalAbertas = 0;
			float _totalRecebidas = 0;
			float _totalVencidas = 0;
			float _totalGeral = 0;
			
			do {
				// Sums by the status derived in SQL, not by the chosen filter: with Abertas both A
				// and V rows arrive and split into their own totals, while totalGeral takes every
				// row.
				switch (cursor.getStatus()) {
					case Abertas:
						_totalAbertas += onLibrary.parseFloat(cursor.getValor());
						
						break;
					case Recebidas:
						_totalRecebidas += onLibrary.parseFloat(cursor.getValor());
						
						break;
					case Vencidas:
						_totalVencidas += onLibrary.parseFloat(cursor.getValor());
						
						break;
				}
				_totalGeral += onLibrary.parseFloat(cursor.getValor());
			} while (cursor.moveToNext());
			
			// Totals are built in locals and written to the fields only after all rows have been
			// read.
			totalAbertas = _totalAbertas;
			totalVencidas = _totalVencidas;
			totalPendentes = _totalAbertas + _totalVencidas;
			totalDevido = totalPendentes;
			totalRecebidas = _totalRecebidas;
			totalPagas = _totalRecebidas;
			totalGeral = _totalGeral;
		} else {
			totalAbertas = totalVencidas = totalPendentes = totalDevido = totalRecebidas = totalPagas = totalGeral = 0;
		}
		cursor.close();
		
		// preenche a lista
		cursor = (ContasCursor) database.rawQueryWithFactory(new ContasCursor.CursorFactory(), fetch.toString(), _params, null);
		// Positions the returned cursor on its first row, which does nothing if it is empty; the
		// caller receives it open.
		cursor.moveToFirst();
		
		return cursor;
	}	
	
}
