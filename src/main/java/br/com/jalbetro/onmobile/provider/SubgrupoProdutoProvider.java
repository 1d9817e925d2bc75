package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SubgrupoProdutoProvider {

    private SQLiteDatabase database = AppDatabase.getReadableDatabase();
	
	public SubgrupoProdutoProvider() {
		
	}

    /**
     * Creates a provider only to reach its database. Returns 0 when the count fails.
     */
    public static int countSubgrupos() {
        String sql = "SELECT COUNT(SUBGRUPOPRODUTO_COD) FROM SUBGRUPOPRODUTO";
        int total = 0;

        SubgrupoProdutoProvider provider = new SubgrupoProdutoProvider();
        SQLiteStatement statement = provider.database.compileStatement(sql);
        try {
            // COUNT is read as a long and narrowed to int.
            total = (int)statement.simpleQueryForLong();
            return total;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed on both the success and the failure path.
            statement.close();
        }

        return 0;
    }
	
	/**
	 * Cursor whose _id holds SUBGRUPOPRODUTO_COD.
	 */
	public static class SubgrupoProdutoCursor extends SQLiteCursor {
        private static class SubgrupoProdutoCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public SQLiteCursor newCursor(
                    SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                    String editTable, SQLiteQuery query) {
                return new SubgrupoProdutoCursor(
                        db, masterQuery, editTable, query);
            }
        }
		
		private SubgrupoProdutoCursor(
                SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                String editTable, SQLiteQuery query) {
                        super(db, masterQuery, editTable, query);
        }
		
		public String getDescricao() {
			return getString(getColumnIndexOrThrow("SUBGRUPOPRODUTO_DESCRICAO"));
		}
		
        /**
         * Retorna o código do registro do cursor atual
         */
		public String getCod() {
			return getString(getColumnIndexOrThrow("_id"));
		}
		
        /**
         * Procura uma posição do cursor através do código passado
         *
         * @param cod Código do item que será utilizado para procurar a posição do cursor
         * @return Retorna -1 se nenhum item for encontrado com o código informado
         */
		public int findPositionByCod(String cod) {
			// Scans from the first row; the comparison ignores case and stops at the first hit.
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
			
			// Puts the cursor back at the position it had before the scan.
			moveToPosition(currentPosition);
			return foundPosition;
		}
		
	}

	/**
	 * The group filter always applies. A null or empty search lists the whole group sorted by
	 * description.
	 */
	public SubgrupoProdutoCursor searchSubgrupos(String grupoCod, String search) {
        List<String> args = new ArrayList<>();
        String sql =
                "SELECT SUBGRUPOPRODUTO_COD AS _id, SUBGRUPOPRODUTO_DESCRICAO " +
                "FROM SUBGRUPOPRODUTO " +
                "WHERE (GRUPOPRODUTO_COD = ?) ";
        // The order of args must follow the order of the ? in the SQL.
        args.add(grupoCod);
        if (!TextUtils.isEmpty(search)) {
            sql += "AND (_id = ? OR SUBGRUPOPRODUTO_DESCRICAO LIKE ?) ";
            args.add(search);
            // "caixa grande" becomes "%caixa%grande%", matching both words in that order with any
            // text between them.
            args.add(String.format("%%%s%%", search.trim().replace(' ', '%')));
        }
        sql += "ORDER BY SUBGRUPOPRODUTO_DESCRICAO";
        SubgrupoProdutoCursor subgrupo = null;

		subgrupo = (SubgrupoProdutoCursor) database.rawQueryWithFactory(
				new SubgrupoProdutoCursor.SubgrupoProdutoCursorFactory(),
				sql, args.toArray(new String[args.size()]), null);
		// Returned on the first row; the caller closes it.
		subgrupo.moveToFirst();

		return subgrupo;
	}

    /**
     * Consulta um subgrupo específico.
     * @param grupoCod Código do grupo; se vazio, não filtra por grupo
     * @param cod Filtra por um código específico
     * @return Cursor com o resultado da consulta.
     */
    public SubgrupoProdutoCursor findSubgrupo(String grupoCod, String cod) {
        List<String> args = new ArrayList<>();
        String sql = "SELECT SUBGRUPOPRODUTO_COD as _id, SUBGRUPOPRODUTO_DESCRICAO FROM SUBGRUPOPRODUTO WHERE ";
        if (!TextUtils.isEmpty(grupoCod)) {
            // The trailing AND is completed by the code condition appended right after.
            sql += "(GRUPOPRODUTO_COD = ?) AND ";
            args.add(grupoCod);
        }
        sql += "(SUBGRUPOPRODUTO_COD = ?)";
        args.add(cod);
        SubgrupoProdutoCursor bairros = null;

        bairros = (SubgrupoProdutoCursor) database.rawQueryWithFactory(
                new SubgrupoProdutoCursor.SubgrupoProdutoCursorFactory(),
                sql, args.toArray(new String[args.size()]), null);
        // An empty cursor means no subgroup has that code.
        bairros.moveToFirst();

        return bairros;
    }

    /**
     * Consulta todos os itens da tabela SUBGRUPOPRODUTO de um determinado grupo de produtos
     * @param grupoCod Código do grupo de produtos
     * @return Cursor com o resultado da consulta.
     */
	public SubgrupoProdutoCursor queryByGrupo(String grupoCod) {
        // An empty search means no text filter.
        return searchSubgrupos(grupoCod, "");
	}

}
