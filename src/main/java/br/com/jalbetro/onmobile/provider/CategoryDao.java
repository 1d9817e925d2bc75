/*
 * Reads product categories from the CATEGORIA table of the database that AppDatabase currently has
 * open. queryCategories builds the SQL, with an optional leading blank row and an optional
 * description filter, and runs it through a private factory, so the result comes back as a
 * CategoryCursor already moved to its first row. findPosition then maps a category code back to a
 * row index.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

public class CategoryDao {

    private SQLiteDatabase database;

    public CategoryDao() {
        // The handle is taken once, at construction, from AppDatabase, which opens its helper for
        // the company selected at that moment.
        database = AppDatabase.getReadableDatabase();
    }

    public CategoryCursor queryCategories(boolean includeAll) {
        return queryCategories(includeAll, "");
    }

    public CategoryCursor queryCategories(boolean includeAll, String text) {
        final StringBuilder sb = new StringBuilder();
        String[] selectionArgs = null;

        if (includeAll) {
            // The blank row gives callers an entry with an empty id. The WHERE added below applies
            // only to the second SELECT, so this row stays even when filtering. The ORDER BY sorts
            // the whole union, and '' sorts before any non-empty description.
            sb.append("SELECT '' AS _id, '' AS CATEGORIA_DESCRICAO UNION ");
        }
        sb.append("SELECT CATEGORIA_COD AS _id, CATEGORIA_DESCRICAO FROM CATEGORIA ");

        if (!TextUtils.isEmpty(text)) {
            sb.append("WHERE CATEGORIA_DESCRICAO LIKE ? ");
            // Spaces become wildcards. For example, " caixa azul " trims to "caixa azul", becomes
            // "caixa%azul", and is sent as "%caixa%azul%".
            selectionArgs = new String[] { String.format("%%%s%%", text.trim().replace(' ', '%')) };
        }

        sb.append("ORDER BY CATEGORIA_DESCRICAO");
        // The factory makes SQLite build a CategoryCursor, which is why this cast holds.
        final CategoryCursor cursor = (CategoryCursor) database.rawQueryWithFactory(
                new CategoryCursor.CursorFactory(),
                sb.toString(),
                selectionArgs,
                null
        );
        // On an empty result this returns false, and the cursor stays before the first row, where
        // getId cannot read.
        cursor.moveToFirst();
        return cursor;
    }

    public static class CategoryCursor extends SQLiteCursor {

        public String getId() {
            return getString(getColumnIndexOrThrow("_id"));
        }

        private CategoryCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable,
                               SQLiteQuery query) {
            super(database, driver, editTable, query);
        }

        /**
         * Scans from the first row for an _id equal to id, ignoring case, and returns its position
         * or -1. It then moves the cursor back, so the caller's current row is unchanged.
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
                return new CategoryCursor(sqLiteDatabase, sqLiteCursorDriver, s, sqLiteQuery);
            }
        }
    }
}
