/*
 * Holds one client-visit outcome (positivacao) in fields and stores it in the POSITIVACAO table.
 * The setters, or loadFrom with a cursor row, fill the fields; save writes them as a row marked
 * '0', meaning not yet exported. exportToFile reads every '0' row into this object one row at a
 * time, writes each as a fixed-width line through toString, then marks them '1'. Query methods
 * return PositivacaoCursor rows joined with the standard description, and purgeOld deletes rows
 * older than a cutoff taken from the app preferences.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Positivacao {
	
	// ----------------------------------------------------------
	// ------- Atributos
	// ----------------------------------------------------------
	
	private SQLiteDatabase db;

	private String vendedorCod;
	private String clienteCod;
	private String padraoCod;
	private String pedidoNum;
	/**
	 * Kept as a Date; setData parses and save and toString format it again.
	 */
	private Date data;
	private String observacao;
	private PositivacaoTipo tipo;
	
	// ----------------------------------------------------------
	// ------- Classes
	// ----------------------------------------------------------
	
	public enum PositivacaoTipo {
		/**
		 * Each value is the one-character text stored in POSITIVACAO_TIPO; SemPositivacao stores
		 * an empty string.
		 */
		SemPositivacao (""), Negativado ("0"), Positivado ("1"), Ambos ("2");
		
		private String value;
		
		private PositivacaoTipo(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return this.value;
		}
		
		public static PositivacaoTipo fromString(String value) {
			for (PositivacaoTipo tipo : PositivacaoTipo.values()) {
				if (tipo.toString().equals(value)) {
					return tipo;
				}
			}
			// A null or unknown stored value is read as Ambos.
			return PositivacaoTipo.Ambos;
		}
	}
	
	// ----------------------------------------------------------
	// ------- Construtores
	// ----------------------------------------------------------
	
	public Positivacao() {
		db = AppDatabase.getReadableDatabase();
	}
	
	// ----------------------------------------------------------
	// ------- Metodos
	// ----------------------------------------------------------
	
	public void setVendedorCod(String vendedorCod) {
		this.vendedorCod = vendedorCod;
	}

	public void setClienteCod(String clienteCod) {
		this.clienteCod = clienteCod;
	}

	public void setPadraoCod(String padraoCod) {
		this.padraoCod = padraoCod;
	}

	public void setPedidoNum(String pedidoNum) {
		this.pedidoNum = pedidoNum;
	}

	public void setData(String data) {
		// Expects text in the library's DateTime format.
		this.data = onLibrary.parseDate(data, onLibrary.DateFormatTo.DateTime);
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public void setTipo(PositivacaoTipo tipo) {
		this.tipo = tipo;
	}
	
	public void save() {
		// Argument order matches the column list below. tipo must be set first, since its toString
		// is called here.
		String[] args = new String[] {
				this.vendedorCod,
				this.clienteCod,
				this.padraoCod,
				this.pedidoNum,
				onLibrary.formatDateTime(this.data),
				this.observacao,
				this.tipo.toString()};
		// If a row with the same unique key already exists, SQLite's REPLACE deletes it and
		// inserts this one, which puts its export flag back to '0'.
		db.execSQL("INSERT OR REPLACE INTO POSITIVACAO " +
				"(VENDEDOR_COD, CLIENTE_COD, POSITIVACAO_PADRAO_COD, PEDIDO_NUM, POSITIVACAO_DATA, POSITIVACAO_OBS, POSITIVACAO_TIPO, POSITIVACAO_REC_ST) " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, '0')", args);
	}
	
	public void deleteByClienteData() {
		// Matches on client and exact date-time only, so a row with the same client and date under
		// a different seller is deleted too.
		String[] args = new String[] {this.clienteCod, onLibrary.formatDateTime(this.data)};
		db.execSQL("DELETE FROM POSITIVACAO WHERE (CLIENTE_COD = ? AND POSITIVACAO_DATA = ?)", args);
	}
	
	@Override
	public String toString() {
		// 14-digit date and time with no separators, and Locale.US so digits do not depend on the
		// device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US);

		StringBuilder sb = new StringBuilder();
        // Fields are laid out by width: seller 14, client 14, standard code 6, order 10, then the
        // date, the note at 128, the type and a trailing space.
        sb.append(onLibrary.padRight(this.vendedorCod, 14, ' '));
        sb.append(onLibrary.padRight(this.clienteCod, 14, ' '));
        sb.append(onLibrary.padRight((this.padraoCod != null) ? this.padraoCod : "", 6, ' '));
        sb.append(onLibrary.padRight((this.pedidoNum != null) ? this.pedidoNum : "", 10, ' '));
        sb.append(sdf.format(this.data));
        // Line breaks in the note become spaces, so each record stays on the single CRLF-ended
        // line that exportToFile writes.
        sb.append(onLibrary.padRight((this.observacao != null) ? this.observacao.replace("\n", " ") : "", 128, ' '));
        // Normally one character; SemPositivacao adds nothing here, which makes its line one
        // character shorter.
        sb.append(this.tipo.toString());
        sb.append(" ");
        
        return sb.toString();
	}
	
	public boolean exportToFile(String pathname) {
	    BufferedWriter writer = null;
	    PositivacaoCursor cursor = null;
	    try {
	    	// Uses the Windows-1252 charset, so note text outside that charset cannot be written
	    	// as is.
	    	writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathname), "WINDOWS-1252"));
        	cursor = (PositivacaoCursor)db.rawQueryWithFactory(
        			new PositivacaoCursor.PositivacaoCursorFactory(),
        			"SELECT * FROM POSITIVACAO WHERE (POSITIVACAO.POSITIVACAO_REC_ST = '0') ORDER BY POSITIVACAO.POSITIVACAO_DATA DESC",
        			null, null);

            while (cursor.moveToNext()) {
        		// Overwrites this object's own fields, so after an export it holds the last row
        		// written.
        		loadFrom(cursor);
        		writer.write(this.toString() + "\r\n");
        		writer.flush();
            }
            cursor.close();
            writer.close();

        	// Runs only after every line is written and the file closed. If anything fails
        	// earlier, the method returns false and the rows stay '0' for the next export.
        	db.execSQL("UPDATE POSITIVACAO SET POSITIVACAO_REC_ST = '1' WHERE (POSITIVACAO_REC_ST = '0')");
		    return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			onLibrary.closeQuietly(cursor);
			onLibrary.closeQuietly(writer);
		}
		return false;
	}
	
	public void loadFrom(PositivacaoCursor cursor) {
		this.vendedorCod = cursor.getVendedorCod();
		this.clienteCod = cursor.getClienteCod();
		this.padraoCod = cursor.getPadraoCod();
		this.pedidoNum = cursor.getPedidoNum();
		// getData has already turned the stored date into DateTime text, which is parsed back
		// here.
		this.data = onLibrary.parseDate(cursor.getData(), onLibrary.DateFormatTo.DateTime);
		this.observacao =  cursor.getObservacao();
		this.tipo = cursor.getTipo();
	}
	
	// ----------------------------------------------------------
	// ------- Querys
	// ----------------------------------------------------------
	
	public PositivacaoCursor queryByVendedorCliente(String vendedorCod, String clienteCod) {
		String[] args = new String[] {vendedorCod, clienteCod};
		StringBuilder query = new StringBuilder();
		
	    // The _id column comes from seller, client and date joined together.
	    query.append("SELECT P.VENDEDOR_COD || P.CLIENTE_COD || P.POSITIVACAO_DATA AS _id, ");
	    query.append("P.VENDEDOR_COD, P.CLIENTE_COD, P.POSITIVACAO_PADRAO_COD, P.PEDIDO_NUM, ");
	    query.append("P.POSITIVACAO_DATA, P.POSITIVACAO_OBS, P.POSITIVACAO_TIPO, P.POSITIVACAO_REC_ST, PP.POSITIVACAO_PADRAO_DESCRICAO ");
	    query.append("FROM POSITIVACAO P ");
	    // LEFT JOIN keeps rows with no matching standard; their POSITIVACAO_PADRAO_DESCRICAO is
	    // null.
	    query.append("LEFT JOIN POSITIVACAO_PADRAO AS PP ON P.POSITIVACAO_PADRAO_COD = PP.POSITIVACAO_PADRAO_COD ");
	    query.append("WHERE (P.VENDEDOR_COD = ?) AND (P.CLIENTE_COD = ?) ");
	    query.append("ORDER BY P.POSITIVACAO_DATA");
	    
	    PositivacaoCursor cursor = (PositivacaoCursor)db.rawQueryWithFactory(new PositivacaoCursor.PositivacaoCursorFactory(), query.toString(), args, null);
	    cursor.moveToFirst();
	    return cursor;
	}
	
	public PositivacaoCursor queryByVendedorClienteData(String vendedorCod, String clienteCod, String data) {
		// The date arrives as DateTime text and is converted to the stored SQLite form so the
		// equality test can match.
		String[] args = new String[] {vendedorCod, clienteCod, onLibrary.convertDate(data, onLibrary.DateConversion.DateTimeToSQLite)};
		StringBuilder query = new StringBuilder();
		
	    query.append("SELECT P.VENDEDOR_COD || P.CLIENTE_COD || P.POSITIVACAO_DATA AS _id, ");
	    query.append("P.VENDEDOR_COD, P.CLIENTE_COD, P.POSITIVACAO_PADRAO_COD, P.PEDIDO_NUM, ");
	    query.append("P.POSITIVACAO_DATA, P.POSITIVACAO_OBS, P.POSITIVACAO_TIPO, P.POSITIVACAO_REC_ST, PP.POSITIVACAO_PADRAO_DESCRICAO ");
	    query.append("FROM POSITIVACAO P ");
	    query.append("LEFT JOIN POSITIVACAO_PADRAO AS PP ON P.POSITIVACAO_PADRAO_COD = PP.POSITIVACAO_PADRAO_COD ");
	    query.append("WHERE (P.VENDEDOR_COD = ?) AND (P.CLIENTE_COD = ?) AND (P.POSITIVACAO_DATA = ?)");

	    PositivacaoCursor cursor = (PositivacaoCursor)db.rawQueryWithFactory(new PositivacaoCursor.PositivacaoCursorFactory(), query.toString(), args, null);
	    cursor.moveToFirst();
	    return cursor;
	}

	public boolean hasPendentes() {
	    StringBuilder query = new StringBuilder();
	    
	    // COUNT over the date column counts only rows whose date is not null.
	    query.append("SELECT COUNT(POSITIVACAO_DATA) FROM POSITIVACAO ");
	    query.append("WHERE POSITIVACAO_REC_ST = '0'");

	    Cursor cursor = db.rawQuery(query.toString(), null);
	    cursor.moveToFirst();
	    int rowCount = cursor.getInt(0);
	    cursor.close();
	    return rowCount > 0;
	}

	public void purgeOld() {
		AppPreferences appPreferences = AppPreferences.getInstance();
		
		// Does nothing when the positivacao preference is off.
		if (!appPreferences.positivacao) return;

		String data = null;
		
		if (appPreferences.positivacaoMensal) {
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTime(new Date());
			// Monthly mode cuts at the first day of the current month; on the 20th, for example,
			// only rows from the 1st onward remain.
			calendar.set(Calendar.DATE, 1);
			data = onLibrary.formatIsoDate(calendar.getTime());
		} else {
			// Otherwise the cutoff is positivacaoDias days before today; with 30, rows older than
			// 30 days go.
			data = onLibrary.formatTodayOffset(appPreferences.positivacaoDias * -1);
		}
		
		String[] args = new String[] {data};

        db.beginTransaction();
        try {
	        // DATE() drops the time so whole days are compared, and the strict < keeps the cutoff
	        // day itself. Rows are deleted whether or not they were exported.
	        db.execSQL("DELETE FROM POSITIVACAO WHERE (DATE(POSITIVACAO_DATA) < ?)", args);
	        // If the delete throws, this is skipped and endTransaction rolls the delete back.
	        db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		    db.endTransaction();
		}
	}

	// ----------------------------------------------------------
	// ------- Cursors
	// ----------------------------------------------------------
	
	public static class PositivacaoCursor extends SQLiteCursor {

		// ---------------------------------------------------------------------------------------
		// ----- Construtores
		// ---------------------------------------------------------------------------------------

		private PositivacaoCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String query,
				SQLiteQuery query2) {
			super(db, driver, query, query2);
		}

		// ---------------------------------------------------------------------------------------
		// ----- Getters
		// ---------------------------------------------------------------------------------------
		
		public String getVendedorCod() {
			return getString(getColumnIndexOrThrow("VENDEDOR_COD"));
		}

		public String getClienteCod() {
			return getString(getColumnIndexOrThrow("CLIENTE_COD"));
		}
		
		public String getPedidoNum() {
			return getString(getColumnIndexOrThrow("PEDIDO_NUM"));
		}
		
		public String getData() {
			// The stored SQLite date text is returned in the DateTime form that setData and
			// loadFrom parse.
			return onLibrary.convertDate(getString(getColumnIndexOrThrow("POSITIVACAO_DATA")), onLibrary.DateConversion.SQLiteToDateTime);
		}
		
		public boolean isEnviado() {
			// '1' is the value exportToFile sets after a successful export.
			return getString(getColumnIndexOrThrow("POSITIVACAO_REC_ST")).equalsIgnoreCase("1");
		}
		
		public String getObservacao() {
			return getString(getColumnIndexOrThrow("POSITIVACAO_OBS"));
		}
		
		public String getPadraoDescricao() {
			return getString(getColumnIndexOrThrow("POSITIVACAO_PADRAO_DESCRICAO"));
		}
		
		public String getPadraoCod() {
			return getString(getColumnIndexOrThrow("POSITIVACAO_PADRAO_COD"));
		}
		
		public PositivacaoTipo getTipo() {
			return PositivacaoTipo.fromString(getString(getColumnIndexOrThrow("POSITIVACAO_TIPO")));
		}

		public String getTipoDescricao() {
			String retorno = null;
			
			// Gives null for SemPositivacao and Ambos, which have no label.
			switch (getTipo()) {
			case Positivado:
				retorno = onLibrary.getContext().getString(R.string.positivacao);
				break;
			case Negativado:
				retorno = onLibrary.getContext().getString(R.string.negativacao);
				break;
			}
			
			return retorno;
		}
		
		// ---------------------------------------------------------------------------------------
	    // ----- PositivacaoCursorFactory
	    // ---------------------------------------------------------------------------------------
	    
	    private static class PositivacaoCursorFactory implements SQLiteDatabase.CursorFactory {

	        @Override
	        public SQLiteCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String query, SQLiteQuery query2) {
	            // Lets the query methods cast the result of rawQueryWithFactory to
	            // PositivacaoCursor.
	            return new PositivacaoCursor(db, driver, query, query2);
	        }
	    }
		
	}
}
