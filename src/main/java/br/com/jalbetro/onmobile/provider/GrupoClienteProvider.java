package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

/**
 * Read-only access to GRUPOCLIENTE. Every query returns a GrupoClienteCursor, and the caller must
 * close it.
 */
public class GrupoClienteProvider {

	private SQLiteDatabase database;
	
	public GrupoClienteProvider() {
		database = AppDatabase.getReadableDatabase();
	}

	/**
	 * Consulta a quantidade total de grupos de cliente
	 */
	public static int countGrupoClientes() {
		
		// A throwaway instance is made only to reach the readable database. Any query failure is
		// logged and the count comes back as 0.
		GrupoClienteProvider provider = new GrupoClienteProvider();
    	SQLiteStatement compiledSql = provider.database.compileStatement("SELECT COUNT(GRUPOCLIENTE_COD) FROM GRUPOCLIENTE");
		int result = 0;
		try {
			result = (int) compiledSql.simpleQueryForLong();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			compiledSql.close();
		}
		
		return result;
	}

	/**
	 * Consulta detalhada do grupo do cliente 
	 * 
	 * @param idGrupoCliente Id do grupo do cliente
	 */
	public GrupoClienteCursor findGrupoCliente(String idGrupoCliente) {

		// The code is aliased to _id because getId and findPosition read that name, and Android's
		// CursorAdapter requires a column called _id.
		String sql = "SELECT GRUPOCLIENTE_COD as _id, GRUPOCLIENTE_DESCRICAO " +
				"FROM GRUPOCLIENTE WHERE (GRUPOCLIENTE_COD = ?)";
		String[] params = { idGrupoCliente };

		GrupoClienteCursor cr = (GrupoClienteCursor) database.rawQueryWithFactory(new GrupoClienteCursor.GrupoClienteCursorFactory(), sql, params, null);

		// The cursor is put on the first row so the getters work at once. With no match it is
		// empty, and the getters throw.
		cr.moveToFirst();

		return cr;
	}
	
	/**
	 * Consulta mostrando todos os grupos de cliente 
	 */
	public GrupoClienteCursor findAll() {
		return search("");
	}  

	/**
	 * Consulta os grupos de cliente 
	 * 
	 * @param query Parâmetro de busca
	 */
	public GrupoClienteCursor search(String query) {

		StringBuilder sql = new StringBuilder("SELECT GRUPOCLIENTE_COD AS _id, GRUPOCLIENTE_DESCRICAO FROM GRUPOCLIENTE ");

		String [] params = null;
		
		// A null or empty query leaves out both the WHERE clause and the bind array, so every
		// group is listed.
		if (!TextUtils.isEmpty(query)) {
			sql.append("WHERE _id = ? OR GRUPOCLIENTE_DESCRICAO LIKE ? ");
			// The code is compared exactly as typed. The description pattern is trimmed and spaces
			// become wildcards, so " cafe preto " becomes "%cafe%preto%" and matches both words in
			// that order.
			params = new String[] { query, String.format("%%%s%%", query.trim().replace(' ', '%')) };
		}
		
		sql.append("ORDER BY GRUPOCLIENTE_DESCRICAO");
		
		// The cursor is returned unpositioned; the caller moves it.
		GrupoClienteCursor cr = (GrupoClienteCursor) database.rawQueryWithFactory(new GrupoClienteCursor.GrupoClienteCursorFactory(), sql.toString(), params, null);

		return cr;
	}

	/**
	 * Classe responsável pela busca de dados a partir do banco e mapeamento dos mesmos  
	 *
	 */
	public static class GrupoClienteCursor extends SQLiteCursor {

		private GrupoClienteCursor (SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public String getDescricao() {
			final int descricaoIndex = getColumnIndexOrThrow("GRUPOCLIENTE_DESCRICAO");
			return getString(descricaoIndex);
		}

		public String getId() {
			final int columnIndex = getColumnIndexOrThrow("_id");
			return getString(columnIndex);
		}

		/**
		 * Procura a posição em uma lista a partir de um ID  
		 * 
		 * @param itemId Id do item 
		 */
		public int findPosition(String itemId) {

			final int columnIndex = this.getColumnIndexOrThrow("_id");

			// The match ignores case, the first matching row wins, and the result is -1 when
			// nothing matches. The saved position is restored, so the caller's current row does
			// not change.
			int result = -1, currentPos = this.getPosition();

			// varre o cursor, até achar o item com o id igual
			if (this.moveToFirst()) {

				do {

					String id = this.getString(columnIndex);

					if (id.equalsIgnoreCase(itemId)) {
						result = this.getPosition();
						break;
					}

				} while (this.moveToNext());
			}

			this.moveToPosition(currentPos);

			return result;

		}

		/**
		 * Only this factory creates the cursor, which is what makes the casts in the query methods
		 * valid.
		 */
		private static class GrupoClienteCursorFactory implements SQLiteDatabase.CursorFactory {

			@Override
			public SQLiteCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
					String editTable, SQLiteQuery query) {
				return new GrupoClienteCursor(db, masterQuery, editTable, query);
			}

		}

	}


}
