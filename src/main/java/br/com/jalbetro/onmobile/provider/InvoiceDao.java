/*
 * Lists a customer's invoices from NF, newest first, joined with the descriptions of the operation
 * type, condition table and payment condition. queryInvoices picks one of two queries: with a
 * product code it also joins NF_IT and keeps only rows whose item is that product; without one, it
 * takes all of the customer's invoices. The result is an InvoiceCursor on its first row. Its
 * getters read the current row and pass dates and amounts through onLibrary for display.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.util.onLibrary;

public class InvoiceDao {

    private SQLiteDatabase database;

    public InvoiceDao() {
        // The handle is fetched once, when the object is built, from the company database
        // AppDatabase has open.
        database = AppDatabase.getReadableDatabase();
    }

    public InvoiceCursor queryInvoices(String clienteId, String productId) {
        // Constrói query para as notas do cliente
        String partial = "";
        String[] selectionArgs = null;
        // TextUtils.isEmpty treats null and "" alike, so either one selects the customer-only
        // query.
        if(!TextUtils.isEmpty(productId)) {
            StringBuilder sb = new StringBuilder();
            // The WHERE on IT.PRODUTO_COD drops rows where the left join found no item, so NF_IT
            // here behaves like an inner join.
            partial =
                  sb.append("SELECT N.NF_NUM, N.NF_PEDIDO_NUM, N.TIPOOPERACAO_COD, N.VENDEDOR_COD, N.CLIENTE_COD, N.TABCONDICAO_COD, N.CONDICAO_COD, N.PEDIDO_NUM, N.NF_NUMPEDCLI, N.NF_DATA, N.NF_VRITENS, N.NF_VRPAGAR, N.NF_OBS1, N.NF_OBS2, T.TIPOOPERACAO_DESCRICAO, TC.TABCONDICAO_DESCRICAO, C.CONDICAO_DESCRICAO FROM NF N ")
                    .append("LEFT JOIN TIPOOPERACAO T ON N.TIPOOPERACAO_COD = T.TIPOOPERACAO_COD ")
                    .append("LEFT JOIN TABCONDICAO TC ON N.TABCONDICAO_COD = TC.TABCONDICAO_COD ")
                    .append("LEFT JOIN CONDICAO C ON N.TABCONDICAO_COD = C.TABCONDICAO_COD AND N.CONDICAO_COD = C.CONDICAO_COD ")
                    .append("LEFT JOIN NF_IT IT ON N.NF_NUM = IT.NF_NUM ")
                    .append("WHERE (N.CLIENTE_COD = ?) AND (IT.PRODUTO_COD = ?)")
                    .toString();
            // Placeholders bind in order, customer first and product second. Android's rawQuery
            // rejects null bind values, so clienteId must be set.
            selectionArgs = new String[] { clienteId, productId};
        } else {
            final StringBuilder sb = new StringBuilder();
            partial = sb.append("SELECT N.NF_NUM, N.NF_PEDIDO_NUM, N.TIPOOPERACAO_COD, N.VENDEDOR_COD, N.CLIENTE_COD, N.TABCONDICAO_COD, N.CONDICAO_COD, N.PEDIDO_NUM, N.NF_NUMPEDCLI, N.NF_DATA, N.NF_VRITENS, N.NF_VRPAGAR, N.NF_OBS1, N.NF_OBS2, T.TIPOOPERACAO_DESCRICAO, TC.TABCONDICAO_DESCRICAO, C.CONDICAO_DESCRICAO FROM NF N ")
                    .append("LEFT JOIN TIPOOPERACAO T ON N.TIPOOPERACAO_COD = T.TIPOOPERACAO_COD ")
                    .append("LEFT JOIN TABCONDICAO TC ON N.TABCONDICAO_COD = TC.TABCONDICAO_COD ")
                    .append("LEFT JOIN CONDICAO C ON N.TABCONDICAO_COD = C.TABCONDICAO_COD AND N.CONDICAO_COD = C.CONDICAO_COD ")
                    .append("WHERE (N.CLIENTE_COD = ?)")
                    .toString();
            selectionArgs = new String[] { clienteId };
        }
        // Both branches stop at their WHERE clause, so the ordering is appended once here. NF_DATA
        // DESC puts the latest invoice first.
        String sql = partial + " ORDER BY N.NF_DATA DESC";

        // Executa a query
        final InvoiceCursor cursor = (InvoiceCursor) database.rawQueryWithFactory(
                new InvoiceCursor.CursorFactory(),
                sql,
                selectionArgs,
                null
        );
        // With no invoices this returns false, and the getters must not be called until the cursor
        // is on a row.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Each getter reads a column by the name or alias from the select list above, so renaming a
     * column there breaks the matching getter.
     */
    public static class InvoiceCursor extends SQLiteCursor {

        public String getClientId() {
            return getString(getColumnIndexOrThrow("CLIENTE_COD"));
        }

        public String getConditionDescription() {
            return getString(getColumnIndexOrThrow("CONDICAO_DESCRICAO"));
        }

        public String getDate() {
            // The raw NF_DATA value goes through onLibrary.convertDate with the SQLiteToDate mode;
            // callers only get the converted text.
            return onLibrary.convertDate(getString(getColumnIndexOrThrow("NF_DATA")), onLibrary.DateConversion.SQLiteToDate);
        }

        public String getInvoiceNumber() {
            return getString(getColumnIndexOrThrow("NF_NUM"));
        }

        public String getNotes() {
            // The two note columns are joined with " - ", so the separator appears even when one
            // of them is empty.
            return getString(getColumnIndexOrThrow("NF_OBS1"))
                    + " - " + getString(getColumnIndexOrThrow("NF_OBS2"));
        }

        public String getOrderNumber() {
            return getString(getColumnIndexOrThrow("NF_PEDIDO_NUM"));
        }

        public String getItemsTotal() {
            // The value is read as a float and formatted by the one-argument formatFloat, with no
            // decimal count passed, unlike the unit prices of invoice items.
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NF_VRITENS")));
        }

        public String getAmountDue() {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NF_VRPAGAR")));
        }

        public String getOperationDescription() {
            return getString(getColumnIndexOrThrow("TIPOOPERACAO_DESCRICAO"));
        }

        // -- private --
        private InvoiceCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                              SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        /**
         * Handed to rawQueryWithFactory, so every cursor from queryInvoices is an InvoiceCursor.
         */
        private static class CursorFactory implements SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase sqLiteDatabase, SQLiteCursorDriver sqLiteCursorDriver, String s, SQLiteQuery sqLiteQuery) {
                return new InvoiceCursor(sqLiteDatabase, sqLiteCursorDriver, s, sqLiteQuery);
            }
        }
    }


}
