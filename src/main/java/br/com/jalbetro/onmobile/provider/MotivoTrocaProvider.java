/*
 * Builds a cursor of exchange reasons for a selection list and finds rows in it by id. findAll
 * unions one placeholder row (empty _id, label read from a string resource, REC_NO 0) with the
 * MOTIVOTROCA rows (REC_NO 1), and the ORDER BY on REC_NO puts the placeholder first. The factory
 * passed to rawQueryWithFactory makes the database build a MotivoTrocaCursor, which is why the
 * result can be cast to it and offers typed getters and a position search.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.util.onLibrary;

public class MotivoTrocaProvider {
	
	private SQLiteDatabase database;
	
	public MotivoTrocaProvider() {
		this.database = AppDatabase.getReadableDatabase();
	}
	
	public MotivoTrocaCursor findAll() {
		String sql = 
				"SELECT * FROM (" +
				"SELECT '' AS _id, '" + onLibrary.getStringRes(R.string.selecione_motivo) + "' AS MOTIVOTROCA_DESCRICAO, 0 AS REC_NO UNION " +
				"SELECT MOTIVOTROCA_COD AS _id, MOTIVOTROCA_DESCRICAO, 1 AS REC_NO FROM MOTIVOTROCA) " +
				"ORDER BY REC_NO";  
		MotivoTrocaCursor cr = (MotivoTrocaCursor) database.rawQueryWithFactory(new MotivoTrocaCursor.MotivoTrocaCursorFactory(), sql, null, null);
		
		// The placeholder row comes from a constant SELECT, so the result is never empty and this
		// lands on the placeholder.
		cr.moveToFirst();
		
		return cr;
	}

	public static class MotivoTrocaCursor extends SQLiteCursor {
		
		public MotivoTrocaCursor (SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}
		
		public String getId() {
			// On an empty cursor the getters return "" instead of reading a column; otherwise they
			// read the row at the current position.
			if (this.getCount() > 0) {
				int idIndex = this.getColumnIndexOrThrow("_id");
				return this.getString(idIndex);
			}
			
			return "";
		}
		
		public String getDescricao() {
			if (this.getCount() > 0) {
				int descricaoIndex = this.getColumnIndexOrThrow("MOTIVOTROCA_DESCRICAO");
				return this.getString(descricaoIndex);
			}
			
			return "";
		}
		
		/**
		 * Procura a posição em uma lista a partir de um id 
		 * 
		 * @param codigo Id do item 
		 */
		public int findPosition(String codigo) {
			
			// Compares ids ignoring case, returns -1 when no row matches, and restores the
			// caller's position before returning so the scan doesn't move a list's selection; an
			// empty code "" matches the placeholder at position 0.
			final int columnIndex = this.getColumnIndexOrThrow("_id");
			
			int result = -1, currentPos = this.getPosition();
			
			// varre o cursor, até achar o item com o id igual
			if (this.moveToFirst()) {
				
				do {
	
					String id = this.getString(columnIndex);
					
					if (id.equalsIgnoreCase(codigo)) {
						result = this.getPosition();
						break;
					}
						
				} while (this.moveToNext());
			}
			
	        this.moveToPosition(currentPos);
	        
	        return result;
			
		}
		
		private static class MotivoTrocaCursorFactory implements SQLiteDatabase.CursorFactory {

			@Override
			public SQLiteCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
					String editTable, SQLiteQuery query) {
				return new MotivoTrocaCursor(db, masterQuery, editTable, query);
			}
			
		}
		
		
	}
}
