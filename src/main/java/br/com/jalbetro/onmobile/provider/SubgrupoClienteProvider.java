package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SubgrupoClienteProvider {

    private SQLiteDatabase database = AppDatabase.getReadableDatabase();
	
	public SubgrupoClienteProvider() {
		
	}

    /**
     * Creates a provider only to reach its database. Returns 0 if the query fails.
     */
    public static int countSubgrupos() {
        String sql = "SELECT COUNT(SUBGRUPOCLIENTE_COD) FROM SUBGRUPOCLIENTE";
        int total = 0;

        SubgrupoClienteProvider subgrupoClienteProvider = new SubgrupoClienteProvider();
        SQLiteStatement statement = subgrupoClienteProvider.database.compileStatement(sql);
        try {
            // COUNT comes back as a long and is narrowed to int.
            total = (int)statement.simpleQueryForLong();
            return total;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success and the failure path, so the statement is always released.
            statement.close();
        }

        return 0;
    }
	
	/**
	 * Cursor whose _id holds SUBGRUPOCLIENTE_COD.
	 */
	public static class SubgrupoClienteCursor extends SQLiteCursor {
        private static class SubgrupoClienteCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public SQLiteCursor newCursor(
                    SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                    String editTable, SQLiteQuery query) {
                return new SubgrupoClienteCursor(
                        db, masterQuery, editTable, query);
            }
        }
		
		private SubgrupoClienteCursor(
                SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                String editTable, SQLiteQuery query) {
                        super(db, masterQuery, editTable, query);
        }
		
		public String getDescricao() {
			return getString(getColumnIndexOrThrow("SUBGRUPOCLIENTE_DESCRICAO"));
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
			// Linear scan from the first row; codes are compared ignoring case and the first match
			// wins.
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
			
			// Restores the caller's position even when nothing was found.
			moveToPosition(currentPosition);
			return foundPosition;
		}
		
	}

	/**
	 * Always filters by group. A null or empty search returns the whole group, ordered by
	 * description.
	 */
	public SubgrupoClienteCursor searchSubgrupos(String grupoCod, String search) {
        List<String> args = new ArrayList<>();
        String sql = "SELECT SUBGRUPOCLIENTE_COD AS _id, SUBGRUPOCLIENTE_DESCRICAO " +
                "FROM SUBGRUPOCLIENTE " +
                "WHERE (GRUPOCLIENTE_COD = ?) ";
        // Arguments are added in the order their ? appear in the SQL.
        args.add(grupoCod);
        if (!TextUtils.isEmpty(search)) {
            sql += "AND (_id = ? OR SUBGRUPOCLIENTE_DESCRICAO LIKE ?) ";
            args.add(search);
            // " abc def " becomes "%abc%def%", so the words must appear in that order with
            // anything between them. SQLite LIKE ignores ASCII case.
            args.add(String.format("%%%s%%", search.trim().replace(' ', '%')));
        }
        sql += "ORDER BY SUBGRUPOCLIENTE_DESCRICAO";
		SubgrupoClienteCursor subgruposCliente = null;
		
		subgruposCliente = (SubgrupoClienteCursor) database.rawQueryWithFactory(
				new SubgrupoClienteCursor.SubgrupoClienteCursorFactory(),
				sql, args.toArray(new String[args.size()]), null);
		// Returned on its first row; the caller closes it.
		subgruposCliente.moveToFirst();

		return subgruposCliente;
	}

    /**
     * Consulta um subgrupo específico.
     * @param grupoCod Código do grupo; se vazio, não filtra por grupo
     * @param cod Filtra por um código específico
     * @return Cursor com o resultado da consulta.
     */
    public SubgrupoClienteCursor findSubgrupo(String grupoCod, String cod) {
        List<String> args = new ArrayList<>();
        String sql = "SELECT SUBGRUPOCLIENTE_COD as _id, SUBGRUPOCLIENTE_DESCRICAO FROM SUBGRUPOCLIENTE WHERE ";
        if (!TextUtils.isEmpty(grupoCod)) {
            // The trailing AND depends on the code condition always being appended next.
            sql += "(GRUPOCLIENTE_COD = ?) AND ";
            args.add(grupoCod);
        }
        sql += "(SUBGRUPOCLIENTE_COD = ?)";
        args.add(cod);
        SubgrupoClienteCursor bairros = null;

        bairros = (SubgrupoClienteCursor) database.rawQueryWithFactory(
                new SubgrupoClienteCursor.SubgrupoClienteCursorFactory(),
                sql, args.toArray(new String[args.size()]), null);
        // If no row matches, the cursor is empty and moveToFirst returns false.
        bairros.moveToFirst();

        return bairros;
    }

    /**
     * Consulta todos os itens da tabela SUBGRUPOCLIENTE de um determinado grupo de clientes
     * @param grupoCod Código do grupo de clientes
     * @return Cursor com o resultado da consulta.
     */
	public SubgrupoClienteCursor queryByGrupo(String grupoCod) {
        // An empty search adds no text filter.
        return searchSubgrupos(grupoCod, "");
	}

}
