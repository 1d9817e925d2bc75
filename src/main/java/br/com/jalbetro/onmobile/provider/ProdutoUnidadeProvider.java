/*
 * Lists the units of a product from PRODUTO_UNIDADE through a typed cursor. queryByProdutoCod
 * returns the cursor on its first row, with the product code exposed as _id, so every row of one
 * result shares the same _id. findPositionByCodAndUnidade scans that cursor for a code and unit
 * pair and then puts the cursor back where it was.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class ProdutoUnidadeProvider {

    private SQLiteDatabase database = AppDatabase.getReadableDatabase();
	
	public ProdutoUnidadeProvider() {
		
	}
	
	public static class ProdutoUnidadeCursor extends SQLiteCursor {
        private static class ProdutoUnidadeCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public SQLiteCursor newCursor(
                                SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                                String editTable, SQLiteQuery query) {
                return new ProdutoUnidadeCursor(
                                db, masterQuery, editTable, query);
            }
        }
		
		public ProdutoUnidadeCursor(
                SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                String editTable, SQLiteQuery query) {
                        super(db, masterQuery, editTable, query);
        }
		
		public String getUnidade() {
			return getString(getColumnIndexOrThrow("UNIDADE"));
		}
		
		/**
		 * Linear scan that compares both columns case-insensitively. With rows (P1, UN) and (P1,
		 * CX), findPositionByCodAndUnidade("p1", "cx") returns 1, and a pair that is not present
		 * returns -1. The original position is restored before returning.
		 */
		public int findPositionByCodAndUnidade(String cod, String unidade) {
			int codColumnIndex = getColumnIndexOrThrow("_id");
			int unidadeColumnIndex = getColumnIndexOrThrow("UNIDADE");
			int currentPosition = getPosition();
			int foundPosition = -1;
			
			if (moveToFirst()) {
				do {
					if (getString(codColumnIndex).equalsIgnoreCase(cod) && 
						getString(unidadeColumnIndex).equalsIgnoreCase(unidade)) {
						foundPosition = getPosition();
						break;
					}
				} while (moveToNext());
			}
			
			moveToPosition(currentPosition);
			return foundPosition;
		}
		
	}
	
	public ProdutoUnidadeCursor queryByProdutoCod(String produtoCod) {
		String sql = "SELECT PRODUTO_COD AS _id, UNIDADE " +
                     "FROM PRODUTO_UNIDADE " +
                     "WHERE PRODUTO_COD = ?";
		ProdutoUnidadeCursor produtoUnidade = null;
		
		produtoUnidade = (ProdutoUnidadeCursor) database.rawQueryWithFactory(
				new ProdutoUnidadeCursor.ProdutoUnidadeCursorFactory(),
				sql, new String[] { produtoCod }, null);
		// An empty result leaves the cursor before its first row, so the getters cannot be used
		// until getCount is checked.
		produtoUnidade.moveToFirst();

		return produtoUnidade;
	}

}
