/*
 * Reads the logged-in sales rep's minimum markups and order allowance from VENDEDOR, keyed on
 * AppPreferences.vendedorCod. The simple lookups share queryForRep, which returns the single value
 * as text for the caller to parse. getOrdersMade adds this month's qualifying orders in PEDIDO to
 * a stored count, and the remaining-order helpers combine it with the allowance.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.util.onLibrary;

public final class SalesRepQuota {

    public static float getVendorMinMarkup(){
        // COALESCE turns a NULL column into 0, so Float.parseFloat gets a number. If the rep has
        // no VENDEDOR row at all, simpleQueryForString throws SQLiteDoneException instead.
        final String sql = "SELECT "
                + "  COALESCE(VENDEDOR_MKP_MINIMO, 0) "
                + "FROM VENDEDOR "
                + "WHERE VENDEDOR_COD = ?";
        return Float.parseFloat(queryForRep(sql));
    }

    public static float getVendorMinOrderMarkup() {
        final String sql = "SELECT "
                + "  COALESCE(VENDEDOR_MKP_PED_MINIMO, 0) "
                + "FROM VENDEDOR "
                + "WHERE VENDEDOR_COD = ?";
        return Float.parseFloat(queryForRep(sql));
    }

    public static int getAvailableOrders() {
        final String sql = "SELECT "
                + "  COALESCE(VENDEDOR_PED_DISPONIVEL, 0) "
                + "FROM VENDEDOR "
                + "WHERE VENDEDOR_COD = ?";
        return Integer.parseInt(queryForRep(sql));
    }

    /**
     * Runs a one-value query whose only placeholder is the logged-in rep's code. The statement is
     * closed even when the query throws.
     */
    private static String queryForRep(String sql) {
        SQLiteStatement stmt = AppDatabase.getReadableDatabase().compileStatement(sql);
        try {
            // SQLite bind indices start at 1, and this is the only placeholder in each query
            // passed in.
            stmt.bindString(1, AppPreferences.getInstance().vendedorCod);
            return stmt.simpleQueryForString();
        } finally {
            stmt.close();
        }
    }

    public static int getOrdersMade() {
        final AppPreferences prefs = AppPreferences.getInstance();
        final SQLiteDatabase db = AppDatabase.getReadableDatabase();
        // The order filters sit in the join's ON clause, so a rep with no qualifying orders still
        // yields one row, and COUNT gives 0. Without GROUP BY the aggregate always returns exactly
        // one row. A NULL VENDEDOR_PED_REALIZADO makes the sum NULL and the result 0. Qualifying
        // orders fall between the month bounds, start after VENDEDOR_PED_DATA, have PEDIDO_USA_MKP
        // 'S', and have a number not ending in T.
        final String sql = "SELECT "
                + "  COALESCE(V.VENDEDOR_PED_REALIZADO + COUNT(P.PEDIDO_NUM), 0) "
                + "FROM VENDEDOR V LEFT JOIN PEDIDO P ON "
                + "  V.VENDEDOR_COD = ? AND "
                + "  V.VENDEDOR_COD = P.VENDEDOR_COD AND "
                + "  P.PEDIDO_DATA BETWEEN ? AND ? AND "
                + "  P.PEDIDO_RINICIO > V.VENDEDOR_PED_DATA AND "
                + "  P.PEDIDO_USA_MKP = 'S' AND "
                + "  P.PEDIDO_NUM NOT LIKE '%T' "
                + "WHERE V.VENDEDOR_COD = ?";
        SQLiteStatement stmt = db.compileStatement(sql);
        // Binds follow placeholder order: rep code, month start, month end, then the rep code
        // again for the outer WHERE.
        stmt.bindString(1, prefs.vendedorCod);
        stmt.bindString(2, onLibrary.getFirstDayOfMonth());
        stmt.bindString(3, onLibrary.getLastDayOfMonth());
        stmt.bindString(4, prefs.vendedorCod);

        final int ordersMade = Integer.parseInt(stmt.simpleQueryForString());
        stmt.close();
        return ordersMade;
    }

    public static int getRemainingOrders() {
        final int availableOrders = getAvailableOrders();
        final int ordersMade = getOrdersMade();
        // The result can be negative: 10 available and 12 made gives -2.
        return availableOrders - ordersMade;
    }

    public static boolean hasAvailableOrders() {
        // Looks only at the allowance, not at orders already made.
        return getAvailableOrders() > 0;
    }

    public static boolean hasRemainingOrders() {
        // Runs both queries and is true only while made is below available, e.g. 10 available and
        // 9 made.
        return getRemainingOrders() > 0;
    }
}
