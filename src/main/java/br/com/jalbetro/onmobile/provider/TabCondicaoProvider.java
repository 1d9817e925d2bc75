/*
 * Reads the TABCONDICAO table into a TabCondicaoCursor, optionally with a blank row added to the
 * result. queryAll is simply queryWithOptionalEmpty(false). The cursor is returned moved to its
 * first row and exposes the code as _id, which getCod and findPositionByCod read.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class TabCondicaoProvider {

    private SQLiteDatabase database = AppDatabase.getReadableDatabase();

    public TabCondicaoProvider() {
		
	}
	
	public static class TabCondicaoCursor extends SQLiteCursor {
		private static class TabCondicaoCursorFactory implements SQLiteDatabase.CursorFactory {
			@Override
			public SQLiteCursor newCursor(
					SQLiteDatabase db, SQLiteCursorDriver masterQuery,
					String editTable, SQLiteQuery query) {
                return new TabCondicaoCursor(
						db, masterQuery, editTable, query);
			}
		}
		
		public TabCondicaoCursor(
                SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                String editTable, SQLiteQuery query) {
			super(db, masterQuery, editTable, query);
		}
		
		public String getCod() {
			return getString(getColumnIndexOrThrow("_id"));
		}
		
		/**
		 * Scans every row from the first, comparing codes case-insensitively, and restores the
		 * original position afterwards; it returns -1 when no code matches. When the blank row is
		 * included, findPositionByCod("") finds that row.
		 */
		public int findPositionByCod(String cod) {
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
			
			moveToPosition(currentPosition);
			return foundPosition;
		}
		
	}

	/**
     * Obtém todos os registros da tabela TABCONDICAO.
     *
     * @return Cursor com o resultado da consulta.
     */
    public TabCondicaoCursor queryAll() {
        return queryWithOptionalEmpty(false);
	}

    /**
     * Obtém os registros da tabela TABCONDICAO, podendo optar adicionar o primeiro elemento em branco
     *
     * @return Cursor com o resultado da consulta.
     */
    public TabCondicaoCursor queryWithOptionalEmpty(boolean insertEmptyFirst) {
        StringBuilder sql = new StringBuilder("");

        if (insertEmptyFirst) {
            // The blank row has an empty _id and description. Using UNION rather than UNION ALL
            // also drops any duplicate rows from the whole result.
            sql.append("SELECT '' AS _id, '' AS TABCONDICAO_DESCRICAO UNION ");
        }

        sql.append("SELECT TABCONDICAO_COD AS _id, TABCONDICAO_DESCRICAO FROM TABCONDICAO");

        TabCondicaoProvider.TabCondicaoCursor tabCondicao = null;

        // No arguments are bound because the query has no placeholders; the factory is what makes
        // the cast to TabCondicaoCursor hold.
        tabCondicao = (TabCondicaoProvider.TabCondicaoCursor) database.rawQueryWithFactory(
                new TabCondicaoProvider.TabCondicaoCursor.TabCondicaoCursorFactory(),
                sql.toString(), null, null);
        tabCondicao.moveToFirst();

        return tabCondicao;
    }
}
