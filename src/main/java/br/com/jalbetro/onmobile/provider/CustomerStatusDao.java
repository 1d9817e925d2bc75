/*
 * Serves the three fixed customer statuses A, B and P from an inline SQL union rather than a
 * table, filtered by code and by description and kept in REC_NO order. queryAll and queryFiltered
 * both go through queryStatuses, which returns a StatusCursor on its first row. The cursor's
 * getters return "" on an empty result, and findPosition maps a code to a row index.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

public class CustomerStatusDao {

    private SQLiteDatabase database;

    public CustomerStatusDao() {
        database = AppDatabase.getReadableDatabase();
    }

    public StatusCursor queryAll() {
        return queryStatuses(null, null);
    }

    public StatusCursor queryFiltered(String text) {
        return queryStatuses(null, text);
    }

    /**
     * Each filter value is sent twice because the WHERE pairs a comparison with a "? = ''" test,
     * and an empty argument makes that test true, which turns the filter off. With
     * queryFiltered("blo") the args are "", "", "%blo%", "%blo%", and only BLOQUEADO matches,
     * since LIKE ignores ASCII case. The text is not trimmed, so " blo" becomes "%%blo%".
     */
    private StatusCursor queryStatuses(String id, String text) {
        // Cria array de selection args contendo o ID e descrição selecionada
        final String[] selectionArgs = {
                TextUtils.isEmpty(id) ? "" : id,
                TextUtils.isEmpty(id) ? "" : id,
                TextUtils.isEmpty(text) ? "" : "%" + text.replace(' ', '%') + "%",
                TextUtils.isEmpty(text) ? "" : "%" + text.replace(' ', '%') + "%"
        };

        // Sorting on REC_NO keeps ATIVO, BLOQUEADO, PROSPECT in that order whatever the filter
        // leaves.
        final String sql = "SELECT * "
                + "FROM ("
                + "SELECT "
                + "  'A' AS _id, "
                + "  'ATIVO' AS CLIENTE_STATUS_DESCRICAO, "
                + "  1 AS REC_NO "
                + "UNION "
                + "SELECT "
                + "  'B' AS _id, "
                + "  'BLOQUEADO' AS CLIENTE_STATUS_DESCRICAO, "
                + "  2 AS REC_NO "
                + "UNION "
                + "SELECT "
                + "  'P' AS _id, "
                + "  'PROSPECT' AS CLIENTE_STATUS_DESCRICAO, "
                + "  3 AS REC_NO ) "
                + "WHERE (_id = ? OR ? = '') AND (CLIENTE_STATUS_DESCRICAO LIKE ? OR ? = '')  "
                + "ORDER BY REC_NO";

        // The factory below makes SQLite create a StatusCursor, so the cast is valid.
        final StatusCursor cursor = (StatusCursor) database.rawQueryWithFactory(
                new StatusCursor.CursorFactory(),
                sql,
                selectionArgs,
                null
        );
        cursor.moveToFirst();
        return cursor;
    }

    public static class StatusCursor extends SQLiteCursor {

        public StatusCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                            SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        public String getId() {
            // The getCount guard means no column is read when the filter matched nothing and the
            // cursor sits before the first row.
            return getCount() > 0 ? getString(getColumnIndexOrThrow("_id")) : "";
        }

        public String getDescription() {
            return getCount() > 0 ? getString(getColumnIndexOrThrow("CLIENTE_STATUS_DESCRICAO")) : "";
        }

        /**
         * Walks all rows for a code equal to id, ignoring case, and returns the match's index or
         * -1; a null id matches nothing. The previous position is restored before returning.
         */
        public int findPosition(String id) {
            final int idPos = getColumnIndexOrThrow("_id");
            final int orignialPosition = getPosition();

            int matchPosition = -1;
            if (moveToFirst()) {
                do {
                    String idValue = getString(idPos);
                    if (idValue.equalsIgnoreCase(id)) {
                        matchPosition = getPosition();
                        break;
                    }
                } while (moveToNext());
            }
            moveToPosition(orignialPosition);
            return matchPosition;
        }

        private static class CursorFactory implements SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase sqLiteDatabase, SQLiteCursorDriver sqLiteCursorDriver, String s, SQLiteQuery sqLiteQuery) {
                return new StatusCursor(sqLiteDatabase, sqLiteCursorDriver, s, sqLiteQuery);
            }
        }
    }
}
