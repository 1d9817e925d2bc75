package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.util.onLibrary;

import java.util.Date;

public class TabPrecoProvider {
	
	private SQLiteDatabase database = AppDatabase.getReadableDatabase();

	public TabPrecoProvider() {
		
	}
	
	/**
	 * Cursor whose _id holds TABPRECO_COD.
	 */
	public static class TabPrecoCursor extends SQLiteCursor {
		private static class TabPrecoCursorFactory implements SQLiteDatabase.CursorFactory {
			@Override
			public SQLiteCursor newCursor(
					SQLiteDatabase db, SQLiteCursorDriver masterQuery,
					String editTable, SQLiteQuery query) {
				return new TabPrecoCursor(
						db, masterQuery, editTable, query);
			}
		}
		
		private TabPrecoCursor(
				SQLiteDatabase db, SQLiteCursorDriver masterQuery,
				String editTable, SQLiteQuery query) {
			super(db, masterQuery, editTable, query);
		}
		
		public String getDescricao() {
			return getString(getColumnIndexOrThrow("TABPRECO_DESCRICAO"));
		}
		
		public String getCod() {
			return getString(getColumnIndexOrThrow("_id"));
		}

		/**
		 * Stored in SQLite format, converted to date-time text, then parsed into a Date. Both
		 * steps have to agree on the date-time format.
		 */
		public Date getValidade() {
			return onLibrary.parseDate(
                    onLibrary.convertDate(
                            getString(getColumnIndexOrThrow("TABPRECO_VALIDADE")),
                            onLibrary.DateConversion.SQLiteToDateTime),
                    onLibrary.DateFormatTo.DateTime);
		}
		
		public int findPositionByCod(String cod) {
			// Scans from the first row comparing codes ignoring case; the first match wins, and -1
			// means none.
			int codColumnIndex = getColumnIndexOrThrow("_id");
			int currentPosition = getPosition();
			int foundPosition = -1;
			
			if (moveToFirst()) {
				do {
					if (getString(codColumnIndex).equalsIgnoreCase(cod)) {
						foundPosition = getPosition();
						break;
					}
				} while (moveToNext());
			}
			
			// Restores the position held before the scan.
			moveToPosition(currentPosition);
			return foundPosition;
		}
		
	}

    /**
     * Obtém todos as tabelas de preço do banco de dados.
     *
     * @return Cursor com o resultado da consulta.
     */
	public TabPrecoCursor queryAll() {

        // An empty description disables the filter.
        return queryByDescricao("");
	}

    /**
     * Obtém as tabelas de preços de acordo com a descrição passada.
     *
     * @param descricao Conteúdo do nome da tabela de preço.
     * @return Cursor com o resultado da consulta.
     */
    public TabPrecoCursor queryByDescricao(String descricao) {

        return queryTabPrecos(false, descricao);
    }

    /**
     * Obtém todas as tabelas de preço, sem filtrar por descrição.
     *
     * @param insertEmptyFirst Adicionar o primeiro elemento vazio
     * @return Cursor com o resultado da consulta.
     */
    public TabPrecoCursor queryWithOptionalEmpty(boolean insertEmptyFirst) {

        return queryTabPrecos(insertEmptyFirst, "");
    }

    /**
     * Obtém as tabelas de preço, podendo adicionar um primeiro elemento vazio e filtrar pela descrição.
     *
     * @param insertEmptyFirst Adicionar o primeiro elemento vazio.
     * @param descricao Conteúdo do nome da tabela de preço.
     * @return Cursor com o resultado da consulta.
     */
	public TabPrecoCursor queryTabPrecos(boolean insertEmptyFirst, String descricao) {
		StringBuilder sql = new StringBuilder("");

        if (insertEmptyFirst) {
            // The blank row must have the same three columns, in the same order, as the table
            // SELECT.
            sql.append("SELECT '' AS _id, '' AS TABPRECO_DESCRICAO, '' AS TABPRECO_VALIDADE UNION ");
        }

        sql.append("SELECT TABPRECO_COD AS _id, TABPRECO_DESCRICAO, TABPRECO_VALIDADE FROM TABPRECO ");

        // Stays null when there is no filter, because the SQL then has no placeholder.
        String[] args = null;
		if (!TextUtils.isEmpty(descricao)) {
            sql.append("WHERE TABPRECO_DESCRICAO LIKE ? ");
            // "tab sp" becomes "%tab%sp%", matching both fragments in order anywhere in the
            // description.
            args = new String[] { String.format("%%%s%%", descricao.trim().replace(' ', '%')) };
        }
        // ORDER BY covers the whole UNION. The blank row's empty description sorts ahead of every
        // non-empty one.
        sql.append("ORDER BY TABPRECO_DESCRICAO");

        TabPrecoCursor tabsPreco = null;
		
		tabsPreco = (TabPrecoCursor) database.rawQueryWithFactory(
				new TabPrecoCursor.TabPrecoCursorFactory(),
                sql.toString(), args, null);
		// Returned on the first row; the caller closes it.
		tabsPreco.moveToFirst();

		return tabsPreco;
	}

    /**
     * Verifica se a tabela de preço está vencida ou não em relação a data de hoje
     *
     * @param cod Código da tabela de preço que será usada para realizar a validação
     * @return Retorna se a tabela de preço está vencida
     */
    public boolean isExpired(String cod) {
        String sql =
                "SELECT TABPRECO_COD AS _id, TABPRECO_DESCRICAO, TABPRECO_VALIDADE " +
                "FROM TABPRECO " +
                "WHERE TABPRECO_COD = ?";
        TabPrecoCursor tabPreco = null;

        tabPreco = (TabPrecoCursor) database.rawQueryWithFactory(
                new TabPrecoCursor.TabPrecoCursorFactory(),
                sql, new String[] { cod }, null);

        Date validade = null;
        // An unknown code leaves validade null, which counts as not expired.
        if (tabPreco.moveToFirst()) {
            validade = tabPreco.getValidade();
        }
        // Closed here because the cursor is not handed back.
        tabPreco.close();

        // Compared against the current instant, time of day included, and strictly before it.
        return validade != null && validade.before(new Date());
    }
}
