/*
 * Reads operation types from the TIPOOPERACAO table through a custom cursor whose typed getters
 * look up columns by name. Each query returns the cursor already moved to its first row.
 * queryOperations can prepend a synthetic "all operations" row whose text comes from a string
 * resource. findPositionById lets a caller map a stored operation code back to a row position
 * within such a cursor.
 */
package br.com.jalbetro.onmobile.provider;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.util.onLibrary;

public class OperationTypeDao  {

	/**
	 * Obtained once per DAO instance from AppDatabase in the constructor and used for every query.
	 */
	private SQLiteDatabase database;

	public OperationTypeDao() {
		database = AppDatabase.getReadableDatabase();
	}
	
	public OperationTypeCursor findByCode(String code) {
		
		// Binding the code as an argument keeps it out of the SQL text.
		final String[] selectionArgs = new String[] { code };
		
		OperationTypeCursor cursor = (OperationTypeCursor)database.rawQueryWithFactory(new OperationTypeCursor.Factory(), 
				"SELECT TIPOOPERACAO_COD AS _id, TIPOOPERACAO_DESCRICAO, TIPOOPERACAO_RN, TIPOOPERACAO_OBS, TIPOOPERACAO_OBS_PEDIDO FROM TIPOOPERACAO WHERE TIPOOPERACAO_COD = ?",
				selectionArgs, null);
		
		// Positions on the expected row so the getters work at once; with no match the cursor is
		// empty and has no row to read.
		cursor.moveToFirst();
		
		return cursor;

	}
	
	public OperationTypeCursor findAll() {
		return queryOperations(false);
	}
	
	public OperationTypeCursor queryOperations(boolean mostrarTodos) {
		
		Context context = onLibrary.getContext();
		
		StringBuilder sql = new StringBuilder();
		
		// Se desejar incluir a opção 'Todos' na lista
		if (mostrarTodos) {
			// The synthetic row has an empty _id and RECNO '0', while real rows get RECNO '1', so
			// ORDER BY RECNO keeps it first. Its column list must line up with the second SELECT
			// for the UNION to run.
			sql.append(String.format("SELECT * FROM (SELECT '' AS _id, '%s' AS TIPOOPERACAO_DESCRICAO, '1' AS TIPOOPERACAO_RN, '' AS TIPOOPERACAO_OBS, '0' AS TIPOOPERACAO_OBS_PEDIDO, '0' AS RECNO, '0' AS TIPOOPERACAO_REC_NO) AS TIPOOPERACAO UNION ",
					context.getString(R.string.todas_operacoes)));
		}
		
		// ORDER BY applies to the whole UNION: the synthetic row comes first, then the real rows
		// by TIPOOPERACAO_REC_NO.
		sql.append("SELECT TIPOOPERACAO_COD AS _id, TIPOOPERACAO_DESCRICAO, TIPOOPERACAO_RN, TIPOOPERACAO_OBS, TIPOOPERACAO_OBS_PEDIDO, '1' AS RECNO, TIPOOPERACAO_REC_NO FROM TIPOOPERACAO ORDER BY RECNO, TIPOOPERACAO_REC_NO");
		
		OperationTypeCursor cursor = (OperationTypeCursor)database.rawQueryWithFactory(new OperationTypeCursor.Factory(), sql.toString(), null, null);
		cursor.moveToFirst();
		
		return cursor;
		
	}

	/**
	 * Instances are created only through the nested Factory, which is why the casts after
	 * rawQueryWithFactory hold.
	 */
	public static class OperationTypeCursor extends SQLiteCursor {

		public String getId() {
			return getString(getColumnIndexOrThrow("_id")); 
		}

		public String getDescricao() {
			return getString(getColumnIndexOrThrow("TIPOOPERACAO_DESCRICAO"));
		}
		
		public String getObs() {
			return getString(getColumnIndexOrThrow("TIPOOPERACAO_OBS"));
		}
		
		/**
		 * Flags are stored as text; only "1" counts as true.
		 */
		public boolean isObsPedido() {
			return getString(getColumnIndexOrThrow("TIPOOPERACAO_OBS_PEDIDO")).equalsIgnoreCase("1"); 
		}

		public boolean isRegraNegocio() {
			return getString(getColumnIndexOrThrow("TIPOOPERACAO_RN")).equalsIgnoreCase("1"); 
		}
		
		private OperationTypeCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(database, driver,editTable, query);
		}
		
		private static class Factory implements SQLiteDatabase.CursorFactory {

			@Override
			public SQLiteCursor newCursor(SQLiteDatabase database,
					SQLiteCursorDriver driver, String editTable,
					SQLiteQuery query) {
				
				return new OperationTypeCursor(database, driver, editTable, query);
			}
			
		}
		
		/**
		 * Scans from the first row comparing _id case-insensitively, returns the matching position
		 * or -1, and then restores the prior position. With the "all" row present, an empty
		 * idOperacao matches position 0.
		 */
		public int findPositionById(String idOperacao) {
			
			int idx = -1;
			
			int colId = getColumnIndexOrThrow("_id");
			int pos = getPosition();
			
			// A procura se inicia sempre no primeiro registro
			if (moveToFirst()) {
				
				do {
					
					if (getString(colId).equalsIgnoreCase(idOperacao)) {
						idx = getPosition();
						break;
					}
					
				} while(moveToNext());
				
			}
			
			// Ao final, volta para a posição inicial do cursor
			moveToPosition(pos);
			
			return idx;
			
		}
	
	}
	
}
