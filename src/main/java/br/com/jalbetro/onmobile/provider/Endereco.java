/*
 * Looks up one client's addresses of a given EnderecoTipo by joining ENDERECO to TIPO_ENDERECO,
 * and returns them in an EnderecoCursor already moved to its first row. listEnderecos passes an
 * empty search to searchEnderecos, and findEndereco narrows the query to a single address code.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

public class Endereco {
	
	public enum EnderecoTipo {
		Cobranca("1"),
		Entrega("2");
		
		private String value;
		
		EnderecoTipo(String value) {
			this.value = value;
		}
		
		public String toString() {
			return value;
		}
	}
	
	public static class EnderecoCursor extends SQLiteCursor {
		
		public EnderecoCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}
		
		private static class CursorFactory implements SQLiteDatabase.CursorFactory {
			public SQLiteCursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) {
				return new EnderecoCursor(db, masterQuery, editTable, query);
			}
		}
		
		public String getId() {
			return getString(getColumnIndexOrThrow("_id"));
		}
		
		public String getDescricao() {
			return getString(getColumnIndexOrThrow("ENDERECO_DESCRICAO"));
		}
		
		/**
		 * Scans from the first row for an _id equal to the argument, ignoring case, and returns
		 * its position, or -1 if none matches; the prior position is restored, so the caller's
		 * current row is unchanged.
		 */
		public int indexOfId(String _id) {
			int columnIndex = getColumnIndexOrThrow("_id");			
			int position = getPosition();
			int count = -1;
			
			if (moveToFirst()) {
				do {
					
					if (getString(columnIndex).equalsIgnoreCase(_id)) {
						count = getPosition();
						break;
					}				
				} while(moveToNext());
			}
			
			moveToPosition(position);
			
			return count;
		}
		
	}

	private SQLiteDatabase database;

	public Endereco() {
		database = AppDatabase.getReadableDatabase();
	}
	
	/**
	 * Every filter sits in the join's ON clause and is bound as a parameter; the cursor holds the
	 * matching row or is empty.
	 */
	public EnderecoCursor findEndereco(String clienteCod, EnderecoTipo tipo, String enderecoCod) {
		StringBuilder builder = new StringBuilder(
				 "SELECT ENDERECO.ENDERECO_COD AS _id, ENDERECO.ENDERECO_DESCRICAO, TIPO_ENDERECO.TIPO_ENDERECO_COD ")
			.append("FROM ENDERECO INNER JOIN  TIPO_ENDERECO ON ENDERECO.ENDERECO_COD = TIPO_ENDERECO.ENDERECO_COD AND ")
			.append("ENDERECO.VENDEDOR_COD = TIPO_ENDERECO.VENDEDOR_COD AND ENDERECO.CLIENTE_COD = TIPO_ENDERECO.CLIENTE_COD AND ")
			.append("ENDERECO.CLIENTE_COD = ? AND TIPO_ENDERECO.TIPO_ENDERECO_COD = ? AND TIPO_ENDERECO.ENDERECO_COD = ?");
		String[] selectionArgs = new String[] { clienteCod, tipo.toString(), enderecoCod };
		
		EnderecoCursor cursor = (EnderecoCursor) database.rawQueryWithFactory(
			new EnderecoCursor.CursorFactory(), builder.toString(), selectionArgs, null);
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	public EnderecoCursor searchEnderecos(String clienteCod, EnderecoTipo tipo, String search) {
		StringBuilder builder = new StringBuilder(
				 "SELECT ENDERECO.ENDERECO_COD AS _id, ENDERECO.ENDERECO_DESCRICAO, TIPO_ENDERECO.TIPO_ENDERECO_COD ")
			.append("FROM ENDERECO INNER JOIN  TIPO_ENDERECO ON ENDERECO.ENDERECO_COD = TIPO_ENDERECO.ENDERECO_COD AND ")
			.append("ENDERECO.VENDEDOR_COD = TIPO_ENDERECO.VENDEDOR_COD AND ENDERECO.CLIENTE_COD = TIPO_ENDERECO.CLIENTE_COD AND ")
			.append("ENDERECO.CLIENTE_COD = ? AND TIPO_ENDERECO.TIPO_ENDERECO_COD = ? ");
		String[] selectionArgs;
		
		// The ON clause has no WHERE yet, so the search adds one; spaces become wildcards: " rua
		// das " trims to "rua das" and binds as "%rua%das%", matching the words in order with
		// anything between.
		if (!TextUtils.isEmpty(search)) {
			builder.append("WHERE ENDERECO_DESCRICAO LIKE ? ");
			selectionArgs = new String[] { clienteCod, tipo.toString(), String.format("%%%s%%", search.trim().replace(' ', '%')) };
		} else
			selectionArgs = new String[] { clienteCod, tipo.toString() };
		
		builder.append("ORDER BY ENDERECO.ENDERECO_DESCRICAO");
		EnderecoCursor cursor = (EnderecoCursor) database.rawQueryWithFactory(
			new EnderecoCursor.CursorFactory(), builder.toString(), selectionArgs, null);
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * The empty search skips the LIKE, so every address of that client and type comes back,
	 * ordered by description.
	 */
	public EnderecoCursor listEnderecos(String clienteCod, EnderecoTipo tipo) {
		return searchEnderecos(clienteCod, tipo, "");
	}
	
}
