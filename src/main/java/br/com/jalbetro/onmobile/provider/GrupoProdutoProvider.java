package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

/**
 * Read-only access to GRUPOPRODUTO. Each query hands back a GrupoProdutoCursor that the caller
 * owns and must close.
 */
public class GrupoProdutoProvider {
	
	private SQLiteDatabase database;
	
	public GrupoProdutoProvider() {
		this.database = AppDatabase.getReadableDatabase();
	}

	/**
	 * Consulta a quantidade total de grupos de produto
	 */
	public static int countGrupoProdutos() {
		
    	// An instance exists here only to reach the database. Errors are logged and turn into a
    	// count of 0.
    	GrupoProdutoProvider provider = new GrupoProdutoProvider();
    	SQLiteStatement compiledSql = provider.database.compileStatement("SELECT COUNT(GRUPOPRODUTO_COD) FROM GRUPOPRODUTO");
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
	 * Consulta detalhada do grupo do produto 
	 * 
	 * @param idGrupoProduto Id do grupo do produto
	 */
	public GrupoProdutoCursor findGrupoProduto(String idGrupoProduto) {

		// The alias _id is the name getId and findPosition look up, and it is the column Android's
		// CursorAdapter expects.
		String sql = "SELECT GRUPOPRODUTO_COD as _id, GRUPOPRODUTO_DESCRICAO " +
				"FROM GRUPOPRODUTO WHERE (GRUPOPRODUTO_COD = ?)";
		String[] params = { idGrupoProduto };

		GrupoProdutoCursor cr = (GrupoProdutoCursor) database.rawQueryWithFactory(new GrupoProdutoCursor.GrupoProdutoCursorFactory(), sql, params, null);

		// The cursor starts on the first row. An unknown id gives an empty cursor, and the getters
		// then throw.
		cr.moveToFirst();

		return cr;
	}
	
	/**
	 * Consulta mostrando todos os grupos de produtos
	 */
	public GrupoProdutoCursor findAll() {
		return this.search("");
	}
	

	/**
	 * Consulta os grupos de produtos 
	 * 
	 * @param query Parâmetro de busca
	 */
	public GrupoProdutoCursor search(String query) {

		StringBuilder sql = new StringBuilder("SELECT GRUPOPRODUTO_COD as _id, GRUPOPRODUTO_DESCRICAO FROM GRUPOPRODUTO ");

		String [] params = null;
		
		// With null or "" there is no filter and no bind parameters, so all groups are returned,
		// ordered by description.
		if (!TextUtils.isEmpty(query)) {
			sql.append("WHERE _id = ? OR GRUPOPRODUTO_DESCRICAO LIKE ? ");
			// The first parameter matches the code untrimmed. The second wraps the trimmed text in
			// % and turns inner spaces into %, so "aco inox" becomes "%aco%inox%".
			params = new String[] { query, String.format("%%%s%%", query.trim().replace(' ', '%')) };
		}
		
		sql.append("ORDER BY GRUPOPRODUTO_DESCRICAO");
		
		// The cursor is left before the first row.
		GrupoProdutoCursor cr = (GrupoProdutoCursor) database.rawQueryWithFactory(new GrupoProdutoCursor.GrupoProdutoCursorFactory(), sql.toString(), params, null);
			
		return cr;
	}

	/**
	 * Classe responsável pela busca de dados a partir do banco e mapeamento dos mesmos 
	 *
	 */
	public static class GrupoProdutoCursor extends SQLiteCursor {

		private GrupoProdutoCursor (SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public String getDescricao() {
			final int descricaoIndex = getColumnIndexOrThrow("GRUPOPRODUTO_DESCRICAO");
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

			// This is a case-insensitive scan that stops at the first equal _id and returns -1
			// when there is none. The cursor goes back to where it was before the scan.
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
		 * This factory is the only source of GrupoProdutoCursor instances, so the casts above
		 * hold.
		 */
		private static class GrupoProdutoCursorFactory implements SQLiteDatabase.CursorFactory {

			@Override
			public SQLiteCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
					String editTable, SQLiteQuery query) {
				return new GrupoProdutoCursor(db, masterQuery, editTable, query);
			}

		}

	}

}
