/*
 * Queries payment conditions in CONDICAO, each tied to a condition table TABCONDICAO_COD and
 * carrying a factor, a price table code and minimum-order settings. Lookups go by exact code, by
 * table with an optional text filter, or via the condition used on the newest matching invoice in
 * NF. Each lookup returns a ConditionCursor on its first row. The cursor exposes the columns as
 * typed values, maps the minimum-order mode through Parametros.PedidoMinimo, and findPosition
 * finds a condition's row by code.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.prefs.Parametros;

public class PaymentConditionDao {

    private SQLiteDatabase database;

    public PaymentConditionDao() {
        database = AppDatabase.getReadableDatabase();
    }

    public ConditionCursor queryByTableAndCode(String tableCode, String code) {
        // Both table and code are bound. When queryLastCondition finds no invoice it passes "" as
        // the code, and then only a condition stored with an empty code could match.
        final String sql = "SELECT CONDICAO_COD AS _id,"
                + " CONDICAO_DESCRICAO,"
                + " TABCONDICAO_COD,"
                + " TABPRECO_COD,"
                + " CONDICAO_FATOR,"
                + " CONDICAO_RN_MIN_MODO,"
                + " CONDICAO_RN_MIN_UE,"
                + " CONDICAO_RN_MIN_VR "
                + "FROM CONDICAO "
                + "WHERE TABCONDICAO_COD = ? "
                + "AND CONDICAO_COD = ?";

        // Executa query
        String[] selectionArgs = { tableCode, code };
        final ConditionCursor cursor = (ConditionCursor) database.rawQueryWithFactory(
                new ConditionCursor.CursorFactory(),
                sql,
                selectionArgs,
                null
        );
        cursor.moveToFirst();
        return cursor;
    }

    public ConditionCursor queryFiltered(String tableCode, String filterText) {
        StringBuilder sb = new StringBuilder("SELECT CONDICAO_COD AS _id,"
                + " CONDICAO_DESCRICAO,"
                + " TABCONDICAO_COD,"
                + " TABPRECO_COD,"
                + " CONDICAO_FATOR, "
                + "CONDICAO_RN_MIN_MODO, "
                + "CONDICAO_RN_MIN_UE, "
                + "CONDICAO_RN_MIN_VR "
                + "FROM CONDICAO "
                + "WHERE TABCONDICAO_COD = ? ");

        // Prepara o filtro por código ou descrição
        String[] selectionArgs;
        if(!TextUtils.isEmpty(filterText)) {
            // Accepts either an exact code or a description pattern. For example, "30 dias"
            // matches code "30 dias" or descriptions LIKE "%30%dias%". The code comparison uses
            // filterText untrimmed, while the pattern is built from the trimmed text.
            sb.append("AND (CONDICAO_COD = ? OR CONDICAO_DESCRICAO LIKE ?) ");
            selectionArgs = new String[]{tableCode, filterText, String.format("%%%s%%", filterText.trim().replace(' ', '%'))};
        } else {
            selectionArgs = new String[] { tableCode };
        }

        // Rows follow CONDICAO_REC_NO, a column that is sorted on but not selected.
        sb.append("ORDER BY CONDICAO_REC_NO");

        // Executa query
        final ConditionCursor cursor = (ConditionCursor) database.rawQueryWithFactory(
                new ConditionCursor.CursorFactory(),
                sb.toString(),
                selectionArgs,
                null
        );
        cursor.moveToFirst();
        return cursor;
    }

    public ConditionCursor queryByTable(String tableCode) {
        // The empty filter makes queryFiltered skip the extra predicate and return every condition
        // of the table.
        return queryFiltered(tableCode, "");
    }

    /**
     * Takes the condition code of the newest NF row matching all four codes. Invoices are ordered
     * by NF_DATA and then NF_NUM, both descending, so invoices on the same date fall back to the
     * highest number, and LIMIT 1 keeps only that one.
     */
    public ConditionCursor queryLastCondition(String salesRepCode, String customerCode,
                                              String operationCode, String tableCode) {
        // Executa a query e verifica se houve retorno
        final String[] selectionArgs = { salesRepCode, customerCode, operationCode, tableCode };
        final Cursor cursor = database.rawQuery("SELECT CONDICAO_COD "
                + "FROM NF "
                + "WHERE (VENDEDOR_COD = ?) "
                + "AND (CLIENTE_COD = ?) "
                + "AND (TIPOOPERACAO_COD = ?) "
                + "AND (TABCONDICAO_COD = ?) "
                + "ORDER BY NF_DATA DESC, NF_NUM DESC "
                + "LIMIT 1", selectionArgs);

        // Obtém o código da condição da nota mais recente
        String code = "";
        // With no matching invoice, code stays "" and the lookup below runs with it.
        if (cursor.moveToFirst()) {
            code = cursor.getString(0);
        }
        // Only the code is needed, so this cursor is closed before the second query opens another.
        cursor.close();

        // Consulta a condição
        return queryByTableAndCode(tableCode, code);
    }

    public static class ConditionCursor extends SQLiteCursor {

        public ConditionCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        public String getId() {
            return getString(getColumnIndexOrThrow("_id"));
        }

        public String getDescription() {
            return getString(getColumnIndexOrThrow("CONDICAO_DESCRICAO"));
        }

        public float getFactor() {
            return getFloat(getColumnIndexOrThrow("CONDICAO_FATOR"));
        }

        public Parametros.PedidoMinimo getMinOrderMode() {
            // The stored code is converted by Parametros.PedidoMinimo.fromCode; what an unknown
            // code yields is decided there.
            return Parametros.PedidoMinimo.fromCode(getString(getColumnIndexOrThrow("CONDICAO_RN_MIN_MODO")));
        }

        public float getMinOrderUnits() {
            return getFloat(getColumnIndexOrThrow("CONDICAO_RN_MIN_UE"));
        }

        public float getMinOrderValue() {
            return getFloat(getColumnIndexOrThrow("CONDICAO_RN_MIN_VR"));
        }

        public String getPriceTableCode() {
            return getString(getColumnIndexOrThrow("TABPRECO_COD"));
        }

        /**
         * Walks every row for an _id equal to id, ignoring case, restores the previous position,
         * and returns the match's index or -1.
         */
        public int findPosition(String id) {
            final int idPos = getColumnIndexOrThrow("_id");
            final int orignialPosition = getPosition();

            int matchPosition = -1;
            if(moveToFirst()) {
                do {
                    String idValue = getString(idPos);
                    if(idValue.equalsIgnoreCase(id)) {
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
                return new ConditionCursor(sqLiteDatabase, sqLiteCursorDriver, s, sqLiteQuery);
            }
        }
    }
}
