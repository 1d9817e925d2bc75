/*
 * Loads the items of one invoice from NF_IT with each product's description, in NFIT_NUMITEM
 * order. queryItems computes two line totals in SQL and returns an InvoiceItemCursor on its first
 * row. The cursor's getters format unit prices with the decimal count from AppPreferences, while
 * totals use formatFloat's one-argument form.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.util.onLibrary;

public class InvoiceItemDao {

    private SQLiteDatabase database;

    public InvoiceItemDao() {
        database = AppDatabase.getReadableDatabase();
    }

    public InvoiceItemCursor queryItems(String invoiceNum) {

        String[] selectionArgs = {  invoiceNum };

        // NFIT_VRTOTAL multiplies the delivered quantity NFIT_QTDEATD, not the ordered
        // NFIT_QTDEPED, by NFIT_VRUNIT: 3 delivered at 2.50 gives 7.50. NFIT_VRTOTAL2 does the
        // same with NFIT_VRUNIT2. The LEFT JOIN keeps items whose product is absent from PRODUTO,
        // and their description reads as null.
        String sql = "SELECT I.VENDEDOR_COD, I.NF_NUM, I.PRODUTO_COD, I.NFIT_NUMITEM, I.NFIT_QTDEPED, I.NFIT_QTDEATD, I.NFIT_VRUNIT, I.NFIT_VRUNIT2, I.NFIT_OBS, (I.NFIT_QTDEATD * I.NFIT_VRUNIT) AS NFIT_VRTOTAL, (I.NFIT_QTDEATD * I.NFIT_VRUNIT2) AS NFIT_VRTOTAL2, P.PRODUTO_DESCRICAO FROM NF_IT I LEFT JOIN PRODUTO P ON  I.PRODUTO_COD = P.PRODUTO_COD WHERE (I.NF_NUM = ?) ORDER BY I.NFIT_NUMITEM";
        final InvoiceItemCursor cursor = (InvoiceItemCursor) database.rawQueryWithFactory(
                new InvoiceItemCursor.CursorFactory(),
                sql,
                selectionArgs,
                null
        );
        cursor.moveToFirst();
        return cursor;
    }

    public static class InvoiceItemCursor extends SQLiteCursor {

        /**
         * Fetched once, when the class is initialized, and shared by every cursor; produtoValorDec
         * is read from it on each getter call.
         */
        private static AppPreferences prefs = AppPreferences.getInstance();

        public String getNotes() {
            return getString(getColumnIndexOrThrow("NFIT_OBS"));
        }

        public String getQuantityDelivered() {
            // Quantities come back as the raw column text, with no formatting applied.
            return getString(getColumnIndexOrThrow("NFIT_QTDEATD"));
        }

        public String getQuantityOrdered() {
            return getString(getColumnIndexOrThrow("NFIT_QTDEPED"));
        }

        public String getTotal() {
            // Reads the alias computed in the query, so the total reflects delivered quantity
            // times unit price.
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_VRTOTAL")));
        }

        public String getTotalWithTax() {
                return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_VRTOTAL2")));
        }

        public String getUnitPrice() {
            // Passing produtoValorDec makes unit prices follow the configured decimal count, while
            // the totals above do not.
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_VRUNIT")), prefs.produtoValorDec);
        }

        public String getUnitPriceWithTax() {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_VRUNIT2")), prefs.produtoValorDec);
        }

        public String getInvoiceNumber() {
            return getString(getColumnIndexOrThrow("NF_NUM"));
        }

        public String getProductCode() {
            return getString(getColumnIndexOrThrow("PRODUTO_COD"));
        }

        public String getProductDescription() {
            return getString(getColumnIndexOrThrow("PRODUTO_DESCRICAO"));
        }

        // -- private --
        private InvoiceItemCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                  SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        private static class CursorFactory implements SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase sqLiteDatabase, SQLiteCursorDriver sqLiteCursorDriver, String s, SQLiteQuery sqLiteQuery) {
                return new InvoiceItemCursor(sqLiteDatabase, sqLiteCursorDriver, s, sqLiteQuery);
            }
        }
    }
}
