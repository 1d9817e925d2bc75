/*
 * Builds sales summary reports from the local SQLite database. Orders (PEDIDO/PEDIDOITEM) and
 * invoices (NF/NF_IT) are each grouped by client, product group, product subgroup or product, and
 * client visit statistics come from POSITIVACAO. Each report method builds SQL text with optional
 * filter clauses and binds an argument array in the same placeholder order. It runs the query
 * through rawQueryWithFactory so the rows arrive as one of the nested typed cursors, walks every
 * row once to sum quantity and value, rewinds the cursor, and wraps the sums and the still-open
 * cursor in a small report holder. The cursor getters format values with decimal counts from the
 * AppPreferences singleton, and the summing loops parse that formatted text back, so both sides
 * depend on the same settings. Whoever receives a report owns its cursor and must close it.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros.SubGrupo;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.util.Date;

/**
 * Holds a readable database handle and the preferences singleton for every report method. The
 * report holder classes below are non-static, so creating one needs an enclosing instance of this
 * class.
 */
public class SalesReportQueries {
    /**
     * Obtained once in the constructor and shared by every query; no method here closes it, only
     * the four short-lived cursors of the visit statistics are closed.
     */
    private SQLiteDatabase database;
    /**
     * Consulted each time a report is built, for the quantity decimal count used in totals and for
     * the subgroup join mode.
     */
    private AppPreferences preferences;

    public SalesReportQueries() {
        database = AppDatabase.getReadableDatabase();
        preferences = AppPreferences.getInstance();
    }

    /**
     * Sums order items per client in the date range, both ends inclusive, leaving out orders whose
     * number ends in T. When tipoOperacao is non-empty, only that operation code is kept. An
     * item's quantity is loose units plus packs times pack size: 3 units and 2 packs of 12 count
     * as 27. The LEFT JOIN keeps orders whose client row is missing, showing the client code in
     * place of both names. Rows are ordered by total sold, largest first.
     */
    public ClientOrderReport getClientOrderSummary(Date dateStart, Date dateEnd, String tipoOperacao) {
        // The client code appears twice because Android list adapters look up a column named _id,
        // while getClientCode reads CLIENTE_COD. DATE() output is compared as text with the bound
        // dates, so formatIsoDate must produce the same text form that SQLite DATE() returns.
        String sqlQuery = "SELECT " +
                "   PEDIDO.CLIENTE_COD as _id, " +
                "   PEDIDO.CLIENTE_COD AS CLIENTE_COD, " +
                "   COALESCE(CLIENTE.CLIENTE_RAZAOSOCIAL, " +
                "            PEDIDO.CLIENTE_COD) AS CLIENTE_RAZAOSOCIAL, " +
                " COALESCE(CLIENTE.CLIENTE_NOMEFANTASIA, " +
                "           PEDIDO.CLIENTE_COD) AS CLIENTE_NOMEFANTASIA, " +
                "   SUM(PEDIDOITEM.PEDIDOITEM_QTDE + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PRODUTO_PACK_QTDE)) AS CLIENTE_QTDE, " +
                "   SUM((PEDIDOITEM.PEDIDOITEM_QTDE * PEDIDOITEM.PEDIDOITEM_VRUNITBASE) + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_PACK_VRUNITBASE)) AS CLIENTE_TOTALVENDIDOBASE, " +
                "   SUM(PEDIDOITEM.PEDIDOITEM_SUBTOTAL_VR) AS CLIENTE_TOTALVENDIDO " +
                "FROM PEDIDO INNER JOIN PEDIDOITEM ON " +
                "   PEDIDO.VENDEDOR_COD = PEDIDOITEM.VENDEDOR_COD AND " +
                "   PEDIDO.PEDIDO_NUM = PEDIDOITEM.PEDIDO_NUM LEFT JOIN CLIENTE ON " +
                "   PEDIDO.VENDEDOR_COD = CLIENTE.VENDEDOR_COD AND " +
                "   PEDIDO.CLIENTE_COD = CLIENTE.CLIENTE_COD " +
                "WHERE " +
                "   DATE(PEDIDO.PEDIDO_DATA) BETWEEN ? AND ? AND " +
                (TextUtils.isEmpty(tipoOperacao) ? "" : "TIPOOPERACAO_COD = ? AND ") +
                "  PEDIDO.PEDIDO_NUM NOT LIKE ? " +
                "GROUP BY " +
                "   PEDIDO.CLIENTE_COD, " +
                "   CLIENTE.CLIENTE_RAZAOSOCIAL, " +
                "   CLIENTE.CLIENTE_NOMEFANTASIA " +
                "ORDER BY " +
                "   CLIENTE_TOTALVENDIDO DESC";

        // Order must match the placeholders: start date, end date, the operation code only when
        // its clause was added, then the NOT LIKE pattern. The pattern '%T' matches any order
        // number ending in T, which removes those orders from the report. Dropping the
        // operation-code branch here without dropping it from the SQL would shift the pattern into
        // the wrong placeholder.
        String[] selectionArgs = TextUtils.isEmpty(tipoOperacao) ? new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                "%" + "T"
        } : new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                tipoOperacao,
                "%" + "T"
        };

        float totalQuantity = 0;
        float totalValue = 0;
        // The cast succeeds because the factory makes SQLite build a ClientOrderCursor. The cursor
        // is not closed here; it leaves through the report.
        ClientOrderCursor cursor = (ClientOrderCursor) database.rawQueryWithFactory(
                new ClientOrderCursor.ClientOrderCursorFactory(), sqlQuery, selectionArgs, null);

        // One full pass over the result to build the totals. With no rows, moveToFirst returns
        // false and both totals stay zero.
        if (cursor.moveToFirst()) {
            do {
                // getQuantity returns text already formatted with produtoQtdeDec, and it is parsed
                // back with the same decimal count. Each row therefore adds its value as the
                // getter formatted it, not the raw column float.
                totalQuantity += onLibrary.parseLocalizedFloat(cursor.getQuantity(),
                        preferences.produtoQtdeDec);
                // The value goes through the default formatFloat and parseFloat pair, with no
                // decimal setting passed.
                totalValue += onLibrary.parseFloat(cursor.getTotalSold());
            } while (cursor.moveToNext());
        }

        // The loop left the cursor past the last row, so this rewinds it and the caller's first
        // read lands on the top row. On an empty result the call just returns false.
        cursor.moveToFirst();

        // Totals are stored as display text: quantity with produtoQtdeDec and value with default
        // formatting, the same way the cursor getters render each row.
        ClientOrderReport result = new ClientOrderReport();
        result.setTotalQuantity(onLibrary.formatFloat(totalQuantity,
                preferences.produtoQtdeDec));
        result.setTotalValue(onLibrary.formatFloat(totalValue));
        result.setCursor(cursor);

        return result;
    }

    /**
     * Sums invoice data per client in the inclusive date range, optionally for one operation code.
     * There is no order-number exclusion, so the argument array carries no pattern. The inner
     * query reduces each invoice to one row, summing item quantities but taking NF_VRPAGAR once,
     * and the outer query adds those rows per client. Summing over the raw join instead would
     * repeat the invoice amount for every item: an invoice of 100.00 with three items would count
     * as 300.00.
     */
    public ClientInvoiceReport getClientInvoiceSummary(Date dateStart, Date dateEnd, String tipoOperacao) {
        // NF_VRPAGAR is listed in the inner GROUP BY so it can be selected as a plain column
        // beside the item sums. The final ORDER BY uses the outer summed alias, largest first.
        String sqlQuery = "SELECT " +
                " CLIENTE_COD AS _id, " +
                "  CLIENTE_COD, " +
                "  CLIENTE_RAZAOSOCIAL, " +
                "  CLIENTE_NOMEFANTASIA, " +
                "  SUM(CLIENTE_QTDEPED) AS CLIENTE_QTDEPED, " +
                "  SUM(CLIENTE_QTDEATD) AS CLIENTE_QTDEATD, " +
                "  SUM(CLIENTE_TOTALVENDIDO) AS CLIENTE_TOTALVENDIDO " +
                "FROM " +
                "  (SELECT " +
                "   NF.NF_NUM AS NF_NUM, " +
                "   NF.CLIENTE_COD AS CLIENTE_COD, " +
                "   COALESCE(CLIENTE.CLIENTE_RAZAOSOCIAL, " +
                "            NF.CLIENTE_COD) AS CLIENTE_RAZAOSOCIAL, " +
                "   COALESCE(CLIENTE.CLIENTE_NOMEFANTASIA, " +
                "            NF.CLIENTE_COD) AS CLIENTE_NOMEFANTASIA, " +
                "   SUM(NF_IT.NFIT_QTDEPED) AS CLIENTE_QTDEPED, " +
                "   SUM(NF_IT.NFIT_QTDEATD) AS CLIENTE_QTDEATD, " +
                "   NF.NF_VRPAGAR AS CLIENTE_TOTALVENDIDO " +
                "FROM NF INNER JOIN NF_IT ON " +
                "  NF.NF_NUM = NF_IT.NF_NUM AND " +
                "  NF.VENDEDOR_COD = NF_IT.VENDEDOR_COD LEFT JOIN CLIENTE ON " +
                "   NF.VENDEDOR_COD = CLIENTE.VENDEDOR_COD AND " +
                "   NF.CLIENTE_COD = CLIENTE.CLIENTE_COD " +
                "WHERE " +
                "   DATE(NF.NF_DATA) BETWEEN ? AND ? " +
                (TextUtils.isEmpty(tipoOperacao) ? "" : "AND TIPOOPERACAO_COD = ? ") +
                "GROUP BY " +
                "   NF.NF_NUM, " +
                "   NF.CLIENTE_COD, " +
                "   CLIENTE.CLIENTE_RAZAOSOCIAL, " +
                "   CLIENTE.CLIENTE_NOMEFANTASIA, " +
                "  NF.NF_VRPAGAR) " +
                "GROUP BY " +
                "   CLIENTE_COD, " +
                "   CLIENTE_RAZAOSOCIAL, " +
                "   CLIENTE_NOMEFANTASIA " +
                "ORDER BY " +
                "   CLIENTE_TOTALVENDIDO DESC";

        // Holds two or three values: the dates, then the operation code only when its clause was
        // added. This must follow the same isEmpty test as the SQL text.
        String[] selectionArgs = TextUtils.isEmpty(tipoOperacao) ? new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
        } : new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                tipoOperacao,
        };

        float totalQuantity = 0;
        float totalValue = 0;
        ClientInvoiceCursor cursor = (ClientInvoiceCursor) database.rawQueryWithFactory(
                new ClientInvoiceCursor.ClientInvoiceCursorFactory(), sqlQuery, selectionArgs, null);

        // The quantity total uses delivered quantity (CLIENTE_QTDEATD), not ordered quantity. The
        // value total adds each client's summed invoice amounts.
        if (cursor.moveToFirst()) {
            do {
                totalQuantity += onLibrary.parseLocalizedFloat(cursor.getQuantityDelivered(),
                        preferences.produtoQtdeDec);
                totalValue += onLibrary.parseFloat(cursor.getTotalSold());
            } while (cursor.moveToNext());
        }

        // Rewinds past-the-end cursor to the first row for the caller; returns false on an empty
        // result.
        cursor.moveToFirst();

        ClientInvoiceReport result = new ClientInvoiceReport();
        result.setTotalQuantity(onLibrary.formatFloat(totalQuantity,
                preferences.produtoQtdeDec));
        result.setTotalValue(onLibrary.formatFloat(totalValue));
        result.setCursor(cursor);

        return result;
    }

    /**
     * Summarises order items per product group, with the same date, operation-code and
     * order-number filters as the client order report. Items whose product or group row is missing
     * survive the LEFT JOINs and fall into one row with an empty _id and description. Each average
     * divides summed value by summed quantity. For example, 3 units at base 1.50 plus 2 packs of
     * 12 at pack base 15.00 give 34.50 over 27 units, about 1.28.
     */
    public GroupOrderReport getGroupOrderSummary(Date dateStart, Date dateEnd, String tipoOperacao) {
        // If a group's quantities sum to zero, SQLite yields NULL for both averages. If every
        // operand in a division is an integer, SQLite divides as integers and drops the fraction.
        // The base average and base total use the VRUNITBASE prices, while the plain average uses
        // VRUNIT prices.
        String sqlQuery = "SELECT " +
                "   COALESCE(PRODUTO.GRUPOPRODUTO_COD, '') as _id, " +
                "   COALESCE(GRUPOPRODUTO.GRUPOPRODUTO_DESCRICAO, '') " +
                "           AS GRUPOPRODUTO_DESCRICAO, " +
                "   SUM(PEDIDOITEM.PEDIDOITEM_QTDE + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PRODUTO_PACK_QTDE)) AS PEDIDOITEM_QTDE, " +
                "   SUM((PEDIDOITEM.PEDIDOITEM_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_VRUNITBASE) + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_PACK_VRUNITBASE)) / " +
                "    SUM(PEDIDOITEM.PEDIDOITEM_QTDE + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PRODUTO_PACK_QTDE)) AS PEDIDOITEM_VRMEDIOBASE, " +
                "   SUM((PEDIDOITEM.PEDIDOITEM_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_VRUNIT) + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_PACK_VRUNIT)) / " +
                "    SUM(PEDIDOITEM.PEDIDOITEM_QTDE + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PRODUTO_PACK_QTDE)) AS PEDIDOITEM_VRMEDIO, " +
                "   SUM((PEDIDOITEM.PEDIDOITEM_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_VRUNITBASE) + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_PACK_VRUNITBASE)) AS PEDIDOITEM_TOTALVENDIDOBASE, " +
                "   SUM(PEDIDOITEM.PEDIDOITEM_SUBTOTAL_VR) AS PEDIDOITEM_TOTALVENDIDO " +
                "FROM PEDIDO INNER JOIN PEDIDOITEM ON " +
                "   PEDIDO.VENDEDOR_COD = PEDIDOITEM.VENDEDOR_COD AND " +
                "   PEDIDO.PEDIDO_NUM = PEDIDOITEM.PEDIDO_NUM LEFT JOIN PRODUTO ON " +
                "   PEDIDOITEM.PRODUTO_COD = PRODUTO.PRODUTO_COD LEFT JOIN GRUPOPRODUTO ON " +
                "   PRODUTO.GRUPOPRODUTO_COD = GRUPOPRODUTO.GRUPOPRODUTO_COD " +
                "WHERE " +
                "   DATE(PEDIDO.PEDIDO_DATA) BETWEEN ? AND ? AND " +
                (TextUtils.isEmpty(tipoOperacao) ? "" : "TIPOOPERACAO_COD = ? AND ") +
                "  PEDIDO.PEDIDO_NUM NOT LIKE ? " +
                "GROUP BY " +
                "   PRODUTO.GRUPOPRODUTO_COD, " +
                "   GRUPOPRODUTO.GRUPOPRODUTO_DESCRICAO " +
                "ORDER BY " +
                "   PEDIDOITEM_TOTALVENDIDO DESC";

        // Same layout as the client order report: two dates, the optional operation code, then the
        // '%T' exclusion pattern last.
        String[] selectionArgs = TextUtils.isEmpty(tipoOperacao) ? new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                "%" + "T"
        } : new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                tipoOperacao,
                "%" + "T"
        };

        float totalQuantity = 0;
        float totalValue = 0;
        // The factory yields a GroupOrderCursor, so the cast holds. The open cursor passes to the
        // caller through the report.
        GroupOrderCursor cursor = (GroupOrderCursor) database.rawQueryWithFactory(
                new GroupOrderCursor.GroupOrderCursorFactory(), sqlQuery, selectionArgs, null);

        // The quantity total uses ordered quantity including packs. The value total uses summed
        // item subtotals, not the base-price total.
        if (cursor.moveToFirst()) {
            do {
                totalQuantity += onLibrary.parseLocalizedFloat(cursor.getQuantityOrdered(),
                        preferences.produtoQtdeDec);
                totalValue += onLibrary.parseFloat(cursor.getTotalSold());
            } while (cursor.moveToNext());
        }

        // Rewinds to the first row for the caller after the totalling pass.
        cursor.moveToFirst();

        GroupOrderReport result = new GroupOrderReport();
        result.setTotalQuantity(onLibrary.formatFloat(totalQuantity,
                preferences.produtoQtdeDec));
        result.setTotalValue(onLibrary.formatFloat(totalValue));
        result.setCursor(cursor);

        return result;
    }

    /**
     * Summarises invoice items per product group with ordered and delivered sums, a weighted
     * average unit price and a total of delivered quantity times unit price. For example, 10
     * delivered at 2.00 and 5 at 3.20 give a total of 36.00 and an average of 2.40. Unlike the
     * client invoice report, the value comes from the items, not from the invoice amount to pay.
     * Items with no product or group row collapse into a row with empty _id and description.
     */
    public GroupInvoiceReport getGroupInvoiceSummary(Date dateStart, Date dateEnd, String tipoOperacao) {
        // A group whose delivered quantity sums to zero gets NULL as its average from SQLite.
        String sqlQuery = "SELECT " +
                " COALESCE(PRODUTO.GRUPOPRODUTO_COD, '') AS _id, " +
                " COALESCE(GRUPOPRODUTO.GRUPOPRODUTO_DESCRICAO, '') " +
                "           AS GRUPOPRODUTO_DESCRICAO, " +
                " SUM(NF_IT.NFIT_QTDEPED) AS NFIT_QTDEPED, " +
                " SUM(NF_IT.NFIT_QTDEATD) AS NFIT_QTDEATD, " +
                " SUM(NF_IT.NFIT_QTDEATD * NF_IT.NFIT_VRUNIT) / " +
                "   SUM(NF_IT.NFIT_QTDEATD) AS NFIT_VRMEDIO, " +
                " SUM(NF_IT.NFIT_QTDEATD * NF_IT.NFIT_VRUNIT) AS NFIT_TOTALVENDIDO " +
                "FROM NF INNER JOIN NF_IT ON " +
                " NF.VENDEDOR_COD = NF_IT.VENDEDOR_COD AND " +
                " NF.NF_NUM = NF_IT.NF_NUM LEFT JOIN PRODUTO ON " +
                " PRODUTO.PRODUTO_COD = NF_IT.PRODUTO_COD LEFT JOIN GRUPOPRODUTO ON " +
                " GRUPOPRODUTO.GRUPOPRODUTO_COD = PRODUTO.GRUPOPRODUTO_COD " +
                "WHERE DATE(NF.NF_DATA) BETWEEN ? AND ? " +
                (TextUtils.isEmpty(tipoOperacao) ? "" : "AND TIPOOPERACAO_COD = ? ") +
                "GROUP BY " +
                " PRODUTO.GRUPOPRODUTO_COD, " +
                " GRUPOPRODUTO.GRUPOPRODUTO_DESCRICAO " +
                "ORDER BY " +
                " NFIT_TOTALVENDIDO DESC";

        // Dates first, then the operation code only when the SQL gained its clause; there is no
        // order-number pattern for invoices.
        String[] selectionArgs = TextUtils.isEmpty(tipoOperacao) ? new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
        } : new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                tipoOperacao,
        };

        float totalQuantity = 0;
        float totalValue = 0;
        GroupInvoiceCursor cursor = (GroupInvoiceCursor) database.rawQueryWithFactory(
                new GroupInvoiceCursor.GroupInvoiceCursorFactory(), sqlQuery, selectionArgs, null);

        // The quantity total follows delivered quantity; ordered quantity is shown per row but not
        // totalled.
        if (cursor.moveToFirst()) {
            do {
                totalQuantity += onLibrary.parseLocalizedFloat(cursor.getQuantityDelivered(),
                        preferences.produtoQtdeDec);
                totalValue += onLibrary.parseFloat(cursor.getTotalSold());
            } while (cursor.moveToNext());
        }

        // After a loop over one or more rows, the last moveToNext has failed and the cursor sits
        // past the end, so this rewinds it. For an empty cursor Android also reports isAfterLast
        // as true, and moveToFirst just returns false.
        if (cursor.isAfterLast()) {
            cursor.moveToFirst();
        }

        GroupInvoiceReport result = new GroupInvoiceReport();
        result.setTotalQuantity(onLibrary.formatFloat(totalQuantity,
                preferences.produtoQtdeDec));
        result.setTotalValue(onLibrary.formatFloat(totalValue));
        result.setCursor(cursor);

        return result;
    }

    /**
     * Counts clients and visit outcomes in the inclusive date range, optionally limited to one
     * client group. clienteGrupo must not be null, because equalsIgnoreCase is called on it; an
     * empty string turns the group filter off. Four single-value queries run in turn and the
     * percentages are derived afterwards in Java.
     */
    public PositivationStats getPositivationStats(Date dateStart, Date dateEnd, String clienteGrupo) {
        // Used as an IN or NOT IN subquery. Its ? becomes the third placeholder of each visit
        // query, after the two dates.
        String grupoClientesSql =
                "SELECT CLIENTE_COD FROM CLIENTE WHERE (GRUPOCLIENTE_COD = ?)";

        // True only for the exact empty string. A string of spaces still turns the filter on and
        // is bound as that group code.
        boolean showAll = clienteGrupo.equalsIgnoreCase("");

        // Without a group, every CLIENTE row is counted; with one, only clients whose group code
        // matches the bound value.
        String clientesTotalSql = showAll ? "SELECT COUNT(CLIENTE_COD) AS TOTAL_CLIENTE " +
                                    "FROM CLIENTE" :
                                       "SELECT COUNT(CLIENTE_COD) AS TOTAL_CLIENTE " +
                                    "FROM CLIENTE" +
                                    " WHERE (GRUPOCLIENTE_COD = ?)";

        // Type '1' records, each client counted once however many fall in the range.
        String clientesPositivadosSql = showAll ?
                "SELECT COUNT(DISTINCT CLIENTE_COD) AS TOTAL_POSITIVADO " +
                "FROM POSITIVACAO " +
                "WHERE (POSITIVACAO_TIPO = '1') AND (DATE(POSITIVACAO_DATA) BETWEEN ? AND ?)" :

                "SELECT COUNT(DISTINCT CLIENTE_COD) AS TOTAL_POSITIVADO " +
                "FROM POSITIVACAO " +
                "WHERE (POSITIVACAO_TIPO = '1') AND (DATE(POSITIVACAO_DATA) BETWEEN ? AND ?)" +
                String.format(" AND (CLIENTE_COD IN (%s))", grupoClientesSql);

        // Type '0' records, counted per client the same way. A client with both a '1' and a '0'
        // record in the range is counted here and in the positive count.
        String clientesNegativadosSql = showAll ?
                "SELECT COUNT(DISTINCT CLIENTE_COD) AS TOTAL_NEGATIVADO " +
                "FROM POSITIVACAO " +
                "WHERE (POSITIVACAO_TIPO = '0') AND (DATE(POSITIVACAO_DATA) BETWEEN ? AND ?)" :

                "SELECT COUNT(DISTINCT CLIENTE_COD) AS TOTAL_NEGATIVADO " +
                "FROM POSITIVACAO " +
                "WHERE (POSITIVACAO_TIPO = '0') AND (DATE(POSITIVACAO_DATA) BETWEEN ? AND ?)" +
                String.format(" AND (CLIENTE_COD IN (%s))", grupoClientesSql);

        // Counts distinct clients with any record in the range, whatever the type. With a group
        // filter it counts those outside the group; without one it counts every client with a
        // record.
        String clientesForaRotaSql = showAll ?
                "SELECT COUNT(DISTINCT CLIENTE_COD) AS FORA_ROTA " +
                "FROM POSITIVACAO " +
                "WHERE (DATE(POSITIVACAO_DATA) BETWEEN ? AND ?)" :

                "SELECT COUNT(DISTINCT CLIENTE_COD) AS FORA_ROTA " +
                "FROM POSITIVACAO " +
                "WHERE (DATE(POSITIVACAO_DATA) BETWEEN ? AND ?)" +
                String.format(" AND (CLIENTE_COD NOT IN (%s))", grupoClientesSql);

        // The total query has a placeholder only when a group is set. Passing null when there is
        // none is accepted by rawQuery.
        String[] clientesTotalSelectionArgs = showAll ? null : new String[]{clienteGrupo};

        // The client group, when filtered on, binds the subquery after the two dates
        String[] positivationSelectionArgs = showAll ? new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
        } : new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                clienteGrupo,
        };

        // Counts start at zero, so a query that yields no row leaves its count at zero.
        int totalClientes = 0;
        int totalPositivados = 0;
        int totalNegativados = 0;
        int totalForaRota = 0;

        Cursor cursor = database.rawQuery(clientesTotalSql, clientesTotalSelectionArgs);
        if (cursor.moveToFirst()) {
            totalClientes = cursor.getInt(0);
        }

        // Each cursor is closed before the variable is reused, so at most one of the four is open
        // at a time.
        cursor.close();

        // The same argument array serves the three visit queries; each has either two placeholders
        // or, with the subquery, three.
        cursor = database.rawQuery(clientesPositivadosSql, positivationSelectionArgs);
        if (cursor.moveToFirst()) {
            totalPositivados = cursor.getInt(0);
        }

        cursor.close();

        cursor = database.rawQuery(clientesNegativadosSql, positivationSelectionArgs);
        if (cursor.moveToFirst()) {
            totalNegativados = cursor.getInt(0);
        }

        cursor.close();

        cursor = database.rawQuery(clientesForaRotaSql, positivationSelectionArgs);
        if (cursor.moveToFirst()) {
            totalForaRota = cursor.getInt(0);
        }

        cursor.close();

        // Visited is the sum of the two counts, not a distinct count, so a client with both
        // outcomes in the range counts twice.
        int totalVisitados = totalPositivados + totalNegativados;

        float percentualClientesVisitados;
        // Guards the division when no clients exist. For example, 40 visited of 200 clients gives
        // 20; with 0 clients the percent is 0. Double counting or visits by clients absent from
        // CLIENTE can push this above 100.
        if (totalClientes != 0) {
            percentualClientesVisitados = totalVisitados * 100.0F / totalClientes;
        } else {
            percentualClientesVisitados = 0.0F;
        }

        float percentualPositivados;
        float percentualNegativados;
        // Both shares are of visited clients, so they add up to 100 whenever any were visited: 30
        // positive and 10 negative give 75 and 25.
        if (totalVisitados != 0) {
            percentualPositivados = totalPositivados * 100.0F / totalVisitados;
            percentualNegativados = totalNegativados * 100.0F / totalVisitados;
        } else {
            percentualPositivados = 0.0F;
            percentualNegativados = 0.0F;
        }

        // The out-of-route count is stored but takes no part in any percentage.
        PositivationStats stats = new PositivationStats();
        stats.setTotalClients(totalClientes);
        stats.setPositivatedClients(totalPositivados);
        stats.setPositivatedPercent(percentualPositivados);
        stats.setNegatedClients(totalNegativados);
        stats.setNegatedPercent(percentualNegativados);
        stats.setOutOfRouteClients(totalForaRota);
        stats.setContactedClients(totalVisitados);
        stats.setContactedPercent(percentualClientesVisitados);

        return stats;
    }

    /**
     * Summarises order items per product code, with the usual order filters, ordered by total
     * sold. When the PRODUTO row is missing, the description falls back to the product code.
     * Averages and totals use the same formulas as the group order report.
     */
    public ProductOrderReport getProductOrderSummary(Date dateStart, Date dateEnd, String tipoOperacao) {
        // Grouping on PEDIDOITEM.PRODUTO_COD rather than the joined PRODUTO column keeps each
        // unknown product on its own row instead of merging them.
        String sqlQuery = "SELECT " +
                "   PEDIDOITEM.PRODUTO_COD AS _id, " +
                "   COALESCE(PRODUTO.PRODUTO_DESCRICAO, " +
                "           PEDIDOITEM.PRODUTO_COD) AS PRODUTO_DESCRICAO, " +
                "   SUM(PEDIDOITEM.PEDIDOITEM_QTDE + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PRODUTO_PACK_QTDE)) AS PEDIDOITEM_QTDE, " +
                "   SUM((PEDIDOITEM.PEDIDOITEM_QTDE * PEDIDOITEM.PEDIDOITEM_VRUNITBASE) + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_PACK_VRUNITBASE)) / " +
                "    SUM(PEDIDOITEM.PEDIDOITEM_QTDE + " +
                "      (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "      PEDIDOITEM.PRODUTO_PACK_QTDE)) AS PEDIDOITEM_VRMEDIOBASE, " +
                "   SUM((PEDIDOITEM.PEDIDOITEM_QTDE * PEDIDOITEM.PEDIDOITEM_VRUNIT) + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * PEDIDOITEM.PEDIDOITEM_PACK_VRUNIT)) / " +
                "    SUM(PEDIDOITEM.PEDIDOITEM_QTDE + " +
                "      (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "      PEDIDOITEM.PRODUTO_PACK_QTDE)) AS PEDIDOITEM_VRMEDIO, " +
                "   SUM((PEDIDOITEM.PEDIDOITEM_QTDE * PEDIDOITEM.PEDIDOITEM_VRUNITBASE) + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_PACK_VRUNITBASE)) AS PEDIDOITEM_TOTALVENDIDOBASE, " +
                "   SUM(PEDIDOITEM.PEDIDOITEM_SUBTOTAL_VR) AS PEDIDOITEM_TOTALVENDIDO " +
                "FROM PEDIDO INNER JOIN PEDIDOITEM ON " +
                "   PEDIDO.VENDEDOR_COD = PEDIDOITEM.VENDEDOR_COD AND " +
                "   PEDIDO.PEDIDO_NUM = PEDIDOITEM.PEDIDO_NUM LEFT JOIN PRODUTO ON " +
                "   PEDIDOITEM.PRODUTO_COD = PRODUTO.PRODUTO_COD " +
                "WHERE " +
                "   DATE(PEDIDO.PEDIDO_DATA) BETWEEN ? AND ? AND " +
                (TextUtils.isEmpty(tipoOperacao) ? "" : "TIPOOPERACAO_COD = ? AND ") +
                "  PEDIDO.PEDIDO_NUM NOT LIKE ? " +
                "GROUP BY " +
                "   PEDIDOITEM.PRODUTO_COD, " +
                "   PRODUTO.PRODUTO_DESCRICAO " +
                "ORDER BY " +
                "   PEDIDOITEM_TOTALVENDIDO DESC";

        // The exclusion pattern must stay last, after the optional operation code, to match the
        // NOT LIKE placeholder.
        String[] selectionArgs = TextUtils.isEmpty(tipoOperacao) ? new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                "%" + "T"
        } : new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                tipoOperacao,
                "%" + "T"
        };

        float totalQuantity = 0;
        float totalValue = 0;
        // The factory yields a ProductOrderCursor, so the cast holds. The caller owns the returned
        // cursor.
        ProductOrderCursor cursor = (ProductOrderCursor) database.rawQueryWithFactory(
                new ProductOrderCursor.ProductOrderCursorFactory(), sqlQuery, selectionArgs, null);

        // With no rows, both totals remain zero and the report still carries the empty cursor.
        if (cursor.moveToFirst()) {
            do {
                // The ordered quantity, including packs, is parsed back from the getter's
                // formatted text using the same decimal count.
                totalQuantity += onLibrary.parseLocalizedFloat(cursor.getQuantityOrdered(),
                        preferences.produtoQtdeDec);
                totalValue += onLibrary.parseFloat(cursor.getTotalSold());
            } while (cursor.moveToNext());
        }

        // Rewinds to the first row before handing the cursor over.
        cursor.moveToFirst();

        ProductOrderReport result = new ProductOrderReport();
        result.setTotalQuantity(onLibrary.formatFloat(totalQuantity,
                preferences.produtoQtdeDec));
        result.setTotalValue(onLibrary.formatFloat(totalValue));
        result.setCursor(cursor);

        return result;
    }

    /**
     * Summarises invoice items per product code: ordered and delivered sums, the average price
     * weighted by delivered quantity, and delivered quantity times unit price as the total,
     * largest first. A missing PRODUTO row shows the product code as description.
     */
    public ProductInvoiceReport getProductInvoiceSummary(Date dateStart, Date dateEnd, String tipoOperacao) {
        // The date filter uses the unqualified NF_DATA column. The average is NULL in SQLite for a
        // product with zero delivered quantity.
        String sqlQuery = "SELECT " +
                "   NF_IT.PRODUTO_COD AS _id, " +
                "   COALESCE(PRODUTO.PRODUTO_DESCRICAO, " +
                "           NF_IT.PRODUTO_COD) AS PRODUTO_DESCRICAO, " +
                "   SUM(NF_IT.NFIT_QTDEPED) AS NFIT_QTDEPED, " +
                "   SUM(NF_IT.NFIT_QTDEATD) AS NFIT_QTDEATD, " +
                "   SUM(NF_IT.NFIT_QTDEATD * NF_IT.NFIT_VRUNIT) / " +
                "     SUM(NF_IT.NFIT_QTDEATD) AS NFIT_VRMEDIO, " +
                "   SUM(NF_IT.NFIT_QTDEATD * NF_IT.NFIT_VRUNIT) AS NFIT_TOTALVENDIDO " +
                "FROM NF INNER JOIN NF_IT ON " +
                "   NF.VENDEDOR_COD = NF_IT.VENDEDOR_COD AND " +
                "   NF.NF_NUM = NF_IT.NF_NUM LEFT JOIN PRODUTO ON " +
                "   NF_IT.PRODUTO_COD = PRODUTO.PRODUTO_COD " +
                "WHERE " +
                "   DATE(NF_DATA) BETWEEN ? AND ? " +
                (TextUtils.isEmpty(tipoOperacao) ? "" : "AND TIPOOPERACAO_COD = ? ") +
                "GROUP BY " +
                "   NF_IT.PRODUTO_COD, " +
                "   PRODUTO.PRODUTO_DESCRICAO " +
                "ORDER BY NFIT_TOTALVENDIDO DESC";

        // Two dates, plus the operation code only when the SQL gained its clause.
        String[] selectionArgs = TextUtils.isEmpty(tipoOperacao) ? new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
        } : new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                tipoOperacao,
        };

        float totalQuantity = 0;
        float totalValue = 0;
        ProductInvoiceCursor cursor = (ProductInvoiceCursor) database.rawQueryWithFactory(
                new ProductInvoiceCursor.ProductInvoiceCursorFactory(), sqlQuery, selectionArgs, null);

        // The quantity total sums delivered quantity, matching the other invoice reports.
        if (cursor.moveToFirst()) {
            do {
                totalQuantity += onLibrary.parseLocalizedFloat(cursor.getQuantityDelivered(),
                        preferences.produtoQtdeDec);
                totalValue += onLibrary.parseFloat(cursor.getTotalSold());
            } while (cursor.moveToNext());
        }

        // Rewinds past-the-end cursor for the caller.
        cursor.moveToFirst();

        ProductInvoiceReport result = new ProductInvoiceReport();
        result.setTotalQuantity(onLibrary.formatFloat(totalQuantity,
                preferences.produtoQtdeDec));
        result.setTotalValue(onLibrary.formatFloat(totalValue));
        result.setCursor(cursor);

        return result;
    }

    /**
     * Summarises order items per pair of product group and subgroup, with the same filters and
     * formulas as the group order report. The _id joins the two codes, with empty strings for
     * missing ones: group 01 and subgroup 003 give 01003.
     */
    public SubgroupOrderReport getSubgroupOrderSummary(Date dateStart, Date dateEnd, String tipoOperacao) {
        // In Hierarquico mode, the subgroup join is an INNER JOIN that must match both group and
        // subgroup codes, so items whose product has no such subgroup row drop out of the report.
        // In any other mode, a LEFT JOIN on the subgroup code alone keeps those items with an
        // empty subgroup description.
        String sqlQuery = "SELECT " +
                "   COALESCE(PRODUTO.GRUPOPRODUTO_COD, '') || " +
                "   COALESCE(PRODUTO.SUBGRUPOPRODUTO_COD, '') AS _id, " +
                "   COALESCE(GRUPOPRODUTO.GRUPOPRODUTO_DESCRICAO, '') " +
                "          AS GRUPOPRODUTO_DESCRICAO, " +
                "   COALESCE(SUBGRUPOPRODUTO.SUBGRUPOPRODUTO_DESCRICAO, '') " +
                "           AS SUBGRUPOPRODUTO_DESCRICAO, " +
                "   SUM(PEDIDOITEM.PEDIDOITEM_QTDE + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PRODUTO_PACK_QTDE)) AS PEDIDOITEM_QTDE, " +
                "   SUM((PEDIDOITEM.PEDIDOITEM_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_VRUNITBASE) + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_PACK_VRUNITBASE)) / " +
                "    SUM(PEDIDOITEM.PEDIDOITEM_QTDE + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PRODUTO_PACK_QTDE)) AS PEDIDOITEM_VRMEDIOBASE, " +
                "   SUM((PEDIDOITEM.PEDIDOITEM_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_VRUNIT) + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_PACK_VRUNIT)) / " +
                "    SUM(PEDIDOITEM.PEDIDOITEM_QTDE + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PRODUTO_PACK_QTDE)) AS PEDIDOITEM_VRMEDIO, " +
                "   SUM((PEDIDOITEM.PEDIDOITEM_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_VRUNITBASE) + " +
                "    (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * " +
                "    PEDIDOITEM.PEDIDOITEM_PACK_VRUNITBASE)) AS PEDIDOITEM_TOTALVENDIDOBASE, " +
                "   SUM(PEDIDOITEM.PEDIDOITEM_SUBTOTAL_VR) AS PEDIDOITEM_TOTALVENDIDO " +
                "FROM PEDIDO INNER JOIN PEDIDOITEM ON " +
                "   PEDIDO.VENDEDOR_COD = PEDIDOITEM.VENDEDOR_COD AND " +
                "   PEDIDO.PEDIDO_NUM = PEDIDOITEM.PEDIDO_NUM LEFT JOIN PRODUTO ON " +
                "   PEDIDOITEM.PRODUTO_COD = PRODUTO.PRODUTO_COD LEFT JOIN GRUPOPRODUTO ON " +
                "   PRODUTO.GRUPOPRODUTO_COD = GRUPOPRODUTO.GRUPOPRODUTO_COD " +
                (preferences.produtoSubgrupo == SubGrupo.Hierarquico ?
                        "INNER JOIN SUBGRUPOPRODUTO ON " +
                        "SUBGRUPOPRODUTO.GRUPOPRODUTO_COD = PRODUTO.GRUPOPRODUTO_COD AND " :
                        "LEFT JOIN SUBGRUPOPRODUTO ON ") +
                "  SUBGRUPOPRODUTO.SUBGRUPOPRODUTO_COD = PRODUTO.SUBGRUPOPRODUTO_COD " +
                "WHERE " +
                "   DATE(PEDIDO.PEDIDO_DATA) BETWEEN ? AND ? AND " +
                (TextUtils.isEmpty(tipoOperacao) ? "" : "TIPOOPERACAO_COD = ? AND ") +
                "  PEDIDO.PEDIDO_NUM NOT LIKE ? " +
                "GROUP BY " +
                "   PRODUTO.GRUPOPRODUTO_COD, " +
                "   PRODUTO.SUBGRUPOPRODUTO_COD, " +
                "   GRUPOPRODUTO.GRUPOPRODUTO_DESCRICAO,  " +
                "SUBGRUPOPRODUTO.SUBGRUPOPRODUTO_DESCRICAO " +
                "ORDER BY " +
                "   PEDIDOITEM_TOTALVENDIDO DESC";

        // Dates, the optional operation code, then the '%T' pattern, in placeholder order.
        String[] selectionArgs = TextUtils.isEmpty(tipoOperacao) ? new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                "%" + "T"
        } : new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                tipoOperacao,
                "%" + "T"
        };

        float totalQuantity = 0;
        float totalValue = 0;
        // The factory yields a SubgroupOrderCursor, so the cast holds; the cursor stays open for
        // the caller.
        SubgroupOrderCursor cursor = (SubgroupOrderCursor) database.rawQueryWithFactory(
                new SubgroupOrderCursor.SubgroupOrderCursorFactory(), sqlQuery, selectionArgs, null);

        // Totals ordered quantity, including packs, and summed item subtotals across all rows.
        if (cursor.moveToFirst()) {
            do {
                totalQuantity += onLibrary.parseLocalizedFloat(cursor.getQuantityOrdered(),
                        preferences.produtoQtdeDec);
                totalValue += onLibrary.parseFloat(cursor.getTotalSold());
            } while (cursor.moveToNext());
        }

        // Rewinds to the first row for the caller.
        cursor.moveToFirst();

        SubgroupOrderReport result = new SubgroupOrderReport();
        result.setTotalQuantity(onLibrary.formatFloat(totalQuantity,
                preferences.produtoQtdeDec));
        result.setTotalValue(onLibrary.formatFloat(totalValue));
        result.setCursor(cursor);

        return result;
    }

    /**
     * Summarises invoice items per pair of product group and subgroup, with ordered and delivered
     * sums, the delivered-weighted average price and delivered quantity times unit price as the
     * total. The _id and the subgroup join mode work as in the subgroup order report.
     */
    public SubgroupInvoiceReport getSubgroupInvoiceSummary(Date dateStart, Date dateEnd, String tipoOperacao) {
        // The Hierarquico preference switches the subgroup join between an INNER JOIN on both
        // codes and a LEFT JOIN on the subgroup code alone, which changes whether unmatched items
        // appear.
        String sqlQuery = "SELECT " +
                "   COALESCE(PRODUTO.GRUPOPRODUTO_COD, '') || " +
                "   COALESCE(PRODUTO.SUBGRUPOPRODUTO_COD, '') AS _id, " +
                "   COALESCE(GRUPOPRODUTO.GRUPOPRODUTO_DESCRICAO, '') " +
                "          AS GRUPOPRODUTO_DESCRICAO, " +
                "   COALESCE(SUBGRUPOPRODUTO.SUBGRUPOPRODUTO_DESCRICAO, '') " +
                "           AS SUBGRUPOPRODUTO_DESCRICAO, " +
                "   SUM(NF_IT.NFIT_QTDEPED) AS NFIT_QTDEPED, " +
                "   SUM(NF_IT.NFIT_QTDEATD) AS NFIT_QTDEATD, " +
                "   SUM(NF_IT.NFIT_QTDEATD * NF_IT.NFIT_VRUNIT) / " +
                "     SUM(NF_IT.NFIT_QTDEATD) AS NFIT_VRMEDIO, " +
                "   SUM(NF_IT.NFIT_QTDEATD * NF_IT.NFIT_VRUNIT) AS NFIT_TOTALVENDIDO " +
                "FROM NF INNER JOIN NF_IT ON " +
                "   NF.VENDEDOR_COD = NF_IT.VENDEDOR_COD AND " +
                "   NF.NF_NUM = NF_IT.NF_NUM LEFT JOIN PRODUTO ON " +
                "   PRODUTO.PRODUTO_COD = NF_IT.PRODUTO_COD LEFT JOIN GRUPOPRODUTO ON " +
                "   GRUPOPRODUTO.GRUPOPRODUTO_COD = PRODUTO.GRUPOPRODUTO_COD " +
                (preferences.produtoSubgrupo == SubGrupo.Hierarquico ?
                        "INNER JOIN SUBGRUPOPRODUTO ON " +
                        "SUBGRUPOPRODUTO.GRUPOPRODUTO_COD = PRODUTO.GRUPOPRODUTO_COD AND " :
                        "LEFT JOIN SUBGRUPOPRODUTO ON ") +
                "  SUBGRUPOPRODUTO.SUBGRUPOPRODUTO_COD = PRODUTO.SUBGRUPOPRODUTO_COD " +
                "WHERE DATE(NF.NF_DATA) BETWEEN ? AND ? " +
                (TextUtils.isEmpty(tipoOperacao) ? "" : "AND TIPOOPERACAO_COD = ? ") +
                "GROUP BY " +
                "   PRODUTO.GRUPOPRODUTO_COD, " +
                "   PRODUTO.SUBGRUPOPRODUTO_COD, " +
                "   GRUPOPRODUTO.GRUPOPRODUTO_DESCRICAO,  " +
                "SUBGRUPOPRODUTO.SUBGRUPOPRODUTO_DESCRICAO " +
                "ORDER BY " +
                "   NFIT_TOTALVENDIDO DESC";

        // Two dates, plus the operation code only when its clause is present.
        String[] selectionArgs = TextUtils.isEmpty(tipoOperacao) ? new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
        } : new String[]{
                onLibrary.formatIsoDate(dateStart),
                onLibrary.formatIsoDate(dateEnd),
                tipoOperacao,
        };

        float totalQuantity = 0;
        float totalValue = 0;
        SubgroupInvoiceCursor cursor = (SubgroupInvoiceCursor) database.rawQueryWithFactory(
                new SubgroupInvoiceCursor.SubgroupInvoiceCursorFactory(), sqlQuery, selectionArgs, null);

        // The quantity total follows delivered quantity, as in the other invoice reports.
        if (cursor.moveToFirst()) {
            do {
                totalQuantity += onLibrary.parseLocalizedFloat(cursor.getQuantityDelivered(),
                        preferences.produtoQtdeDec);
                totalValue += onLibrary.parseFloat(cursor.getTotalSold());
            } while (cursor.moveToNext());
        }

        // When the loop ran, the cursor is past the end here and gets rewound. An empty cursor
        // also reports after-last, and moveToFirst then returns false.
        if (cursor.isAfterLast()) {
            cursor.moveToFirst();
        }

        SubgroupInvoiceReport result = new SubgroupInvoiceReport();
        result.setTotalQuantity(onLibrary.formatFloat(totalQuantity,
                preferences.produtoQtdeDec));
        result.setTotalValue(onLibrary.formatFloat(totalValue));
        result.setCursor(cursor);

        return result;
    }

    /**
     * Result of getClientOrderSummary: totals as display text plus the open cursor positioned at
     * the first row. It is an inner class, so creating one needs an enclosing SalesReportQueries.
     */
    public class ClientOrderReport {

        private String totalQuantity;
        private String totalValue;
        /**
         * Open cursor belonging to whoever holds this report; nothing in this class closes it.
         */
        private ClientOrderCursor cursor;

        public String getTotalQuantity() {
            return totalQuantity;
        }

        public void setTotalValue(String value) {
            this.totalValue = value;
        }

        public String getTotalValue() {
            return totalValue;
        }

        public void setTotalQuantity(String value) {
            this.totalQuantity = value;
        }

        public ClientOrderCursor getCursor() {
            return cursor;
        }

        public void setCursor(ClientOrderCursor value) {
            this.cursor = value;
        }
    }

    /**
     * Result of getClientInvoiceSummary. Its quantity total is delivered quantity and its value
     * total is the summed invoice amounts to pay.
     */
    public class ClientInvoiceReport {

        private String totalQuantity;
        private String totalValue;
        /**
         * Left open and rewound to the first row; the holder of the report must close it.
         */
        private ClientInvoiceCursor cursor;

        public String getTotalQuantity() {
            return totalQuantity;
        }

        public void setTotalValue(String value) {
            this.totalValue = value;
        }

        public String getTotalValue() {
            return totalValue;
        }

        public void setTotalQuantity(String value) {
            this.totalQuantity = value;
        }

        public ClientInvoiceCursor getCursor() {
            return cursor;
        }

        public void setCursor(ClientInvoiceCursor value) {
            this.cursor = value;
        }
    }

    /**
     * Result of getGroupOrderSummary, with ordered quantity and item subtotal totals and the group
     * cursor.
     */
    public class GroupOrderReport {

        private String totalQuantity;
        private String totalValue;
        /**
         * Left open for the caller, who is responsible for closing it.
         */
        private GroupOrderCursor cursor;

        public String getTotalQuantity() {
            return totalQuantity;
        }

        public void setTotalValue(String value) {
            this.totalValue = value;
        }

        public String getTotalValue() {
            return totalValue;
        }

        public void setTotalQuantity(String value) {
            this.totalQuantity = value;
        }

        public GroupOrderCursor getCursor() {
            return cursor;
        }

        public void setCursor(GroupOrderCursor value) {
            this.cursor = value;
        }
    }

    /**
     * Result of getGroupInvoiceSummary: delivered quantity and item value totals plus the open
     * group cursor.
     */
    public class GroupInvoiceReport {

        private String totalQuantity;
        private String totalValue;
        /**
         * Left open by the summary method; closing it is up to the caller.
         */
        private GroupInvoiceCursor cursor;

        public String getTotalQuantity() {
            return totalQuantity;
        }

        public void setTotalValue(String value) {
            this.totalValue = value;
        }

        public String getTotalValue() {
            return totalValue;
        }

        public void setTotalQuantity(String value) {
            this.totalQuantity = value;
        }

        public GroupInvoiceCursor getCursor() {
            return cursor;
        }

        public void setCursor(GroupInvoiceCursor value) {
            this.cursor = value;
        }
    }

    /**
     * Result of getProductOrderSummary, carrying formatted totals and the open per-product cursor.
     */
    public class ProductOrderReport {

        private String totalQuantity;
        private String totalValue;
        /**
         * Open cursor handed over by the summary method; the caller closes it.
         */
        private ProductOrderCursor cursor;

        public String getTotalQuantity() {
            return totalQuantity;
        }

        public void setTotalValue(String value) {
            this.totalValue = value;
        }

        public String getTotalValue() {
            return totalValue;
        }

        public void setTotalQuantity(String value) {
            this.totalQuantity = value;
        }

        public ProductOrderCursor getCursor() {
            return cursor;
        }

        public void setCursor(ProductOrderCursor value) {
            this.cursor = value;
        }
    }

    /**
     * Result of getProductInvoiceSummary, with the delivered quantity total and the item value
     * total.
     */
    public class ProductInvoiceReport {

        private String totalQuantity;
        private String totalValue;
        /**
         * Open cursor handed over by the summary method; the caller closes it.
         */
        private ProductInvoiceCursor cursor;

        public String getTotalQuantity() {
            return totalQuantity;
        }

        public void setTotalValue(String value) {
            this.totalValue = value;
        }

        public String getTotalValue() {
            return totalValue;
        }

        public void setTotalQuantity(String value) {
            this.totalQuantity = value;
        }

        public ProductInvoiceCursor getCursor() {
            return cursor;
        }

        public void setCursor(ProductInvoiceCursor value) {
            this.cursor = value;
        }
    }

    /**
     * Result of getSubgroupOrderSummary; its cursor has one row per pair of group and subgroup.
     */
    public class SubgroupOrderReport {

        private String totalQuantity;
        private String totalValue;
        /**
         * Open cursor handed over by the summary method; the caller closes it.
         */
        private SubgroupOrderCursor cursor;

        public String getTotalQuantity() {
            return totalQuantity;
        }

        public void setTotalValue(String value) {
            this.totalValue = value;
        }

        public String getTotalValue() {
            return totalValue;
        }

        public void setTotalQuantity(String value) {
            this.totalQuantity = value;
        }

        public SubgroupOrderCursor getCursor() {
            return cursor;
        }

        public void setCursor(SubgroupOrderCursor value) {
            this.cursor = value;
        }
    }

    /**
     * Result of getSubgroupInvoiceSummary; its cursor has one row per pair of group and subgroup,
     * with delivered quantity totals.
     */
    public class SubgroupInvoiceReport {

        private String totalQuantity;
        private String totalValue;
        /**
         * Open cursor handed over by the summary method; the caller closes it.
         */
        private SubgroupInvoiceCursor cursor;

        public String getTotalQuantity() {
            return totalQuantity;
        }

        public void setTotalValue(String value) {
            this.totalValue = value;
        }

        public String getTotalValue() {
            return totalValue;
        }

        public void setTotalQuantity(String value) {
            this.totalQuantity = value;
        }

        public SubgroupInvoiceCursor getCursor() {
            return cursor;
        }

        public void setCursor(SubgroupInvoiceCursor value) {
            this.cursor = value;
        }
    }

    /**
     * Typed row reader for the client order query. Each getter looks up a column by its alias, so
     * it works only on a result carrying those aliases; getColumnIndexOrThrow throws
     * IllegalArgumentException otherwise.
     */
    public static class ClientOrderCursor extends SQLiteCursor {

        /**
         * Taken from the singleton when the cursor is built; the getters read its decimal counts
         * on every call.
         */
        private AppPreferences settings;

        public ClientOrderCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                 SQLiteQuery query) {
            super(db, driver, editTable, query);
            settings = AppPreferences.getInstance();
        }

        public String getClientCode()/*Cliente codigo*/ {
            return getString(getColumnIndexOrThrow("CLIENTE_COD"));
        }

        public String getClientFantasyName()/*Cliente nome fantasia*/ {
            return getString(getColumnIndexOrThrow("CLIENTE_NOMEFANTASIA"));
        }

        /**
         * Reads the summed quantity as a float and formats it with produtoQtdeDec.
         * getClientOrderSummary parses this text back to build its quantity total.
         */
        public String getQuantity()/*Quantidade*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("CLIENTE_QTDE")),
                    settings.produtoQtdeDec);
        }

        public String getClientCorporateName()/*Cliente razao social*/ {
            return getString(getColumnIndexOrThrow("CLIENTE_RAZAOSOCIAL"));
        }

        /**
         * Formatted with formatFloat's default precision, matching the default parse used for the
         * value total.
         */
        public String getTotalSold()/*Total vendido*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("CLIENTE_TOTALVENDIDO")));
        }

        public String getTotalSoldBase()/*Total vendido base*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("CLIENTE_TOTALVENDIDOBASE")));
        }

        /**
         * Returns this row's share of grandTotal as text ending in a percent sign: 250 out of 1000
         * gives 25, formatted by formatFloat, followed by %. A grandTotal of zero or less yields 0
         * instead of dividing. The report's total is text, so a caller must turn it into a float
         * before passing it here.
         */
        public String getPercentOfTotal(float grandTotal) {
            float value = getFloat(getColumnIndexOrThrow("CLIENTE_TOTALVENDIDO"));
            float percent = 0;

            if (grandTotal > 0) {
                percent = value / grandTotal * 100.0f;
            }

            return String.format("%s%%", onLibrary.formatFloat(percent));
        }

        /**
         * Passed to rawQueryWithFactory so SQLite builds this subclass, which is why the summary
         * method's cast succeeds.
         */
        public static class ClientOrderCursorFactory implements
                SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db,
                                          SQLiteCursorDriver masterQuery, String editTable,
                                          SQLiteQuery query) {
                return new ClientOrderCursor(db, masterQuery, editTable, query);
            }

        }
    }

    /**
     * Typed row reader for the group order query; every getter depends on the aliases that query
     * defines.
     */
    public static class GroupOrderCursor extends SQLiteCursor {

        /**
         * Captured at construction and read on each formatting call for quantity and value
         * decimals.
         */
        private AppPreferences settings;

        public GroupOrderCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                SQLiteQuery query) {
            super(db, driver, editTable, query);
            settings = AppPreferences.getInstance();
        }

        public String getGroupDescription()/*Grupo descricao*/ {
            return getString(getColumnIndexOrThrow("GRUPOPRODUTO_DESCRICAO"));
        }

        /**
         * Quantity including packs, formatted with produtoQtdeDec and parsed back by the summary
         * loop.
         */
        public String getQuantityOrdered()/*Quantidade pedida*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_QTDE")),
                    settings.produtoQtdeDec);
        }

        public String getTotalSold()/*Total vendido*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_TOTALVENDIDO")));
        }

        public String getTotalSoldBase()/*Total vendido base*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_TOTALVENDIDOBASE")));
        }

        /**
         * Uses produtoValorDec, the value decimal setting, unlike the totals, which use default
         * formatting. A NULL average from a zero-quantity group reads as 0.
         */
        public String getAverageValue()/*Valor medio*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRMEDIO")),
                    settings.produtoValorDec);
        }

        public String getAverageValueBase()/*Valor medio base*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRMEDIOBASE")),
                    settings.produtoValorDec);
        }

        /**
         * Share of grandTotal based on item subtotals; it stays 0 when grandTotal is not positive,
         * e.g. 30 of 120 gives 25 followed by %.
         */
        public String getPercentOfTotal(float grandTotal) {
            float value = getFloat(getColumnIndexOrThrow("PEDIDOITEM_TOTALVENDIDO"));
            float percent = 0;

            if (grandTotal > 0) {
                percent = value / grandTotal * 100.0f;
            }

            return String.format("%s%%", onLibrary.formatFloat(percent));
        }

        /**
         * Lets rawQueryWithFactory build a GroupOrderCursor for the group order query.
         */
        public static class GroupOrderCursorFactory implements
                SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db,
                                          SQLiteCursorDriver masterQuery, String editTable,
                                          SQLiteQuery query) {
                return new GroupOrderCursor(db, masterQuery, editTable, query);
            }

        }
    }

    /**
     * Typed row reader for the group invoice query; its columns use the NFIT_ aliases, not the
     * order-side names.
     */
    public static class GroupInvoiceCursor extends SQLiteCursor {

        /**
         * Captured once per cursor for the quantity and value decimal counts.
         */
        private AppPreferences settings;

        public GroupInvoiceCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                  SQLiteQuery query) {
            super(db, driver, editTable, query);
            settings = AppPreferences.getInstance();
        }

        public String getGroupDescription()/*Grupo descricao*/ {
            return getString(getColumnIndexOrThrow("GRUPOPRODUTO_DESCRICAO"));
        }

        /**
         * Delivered quantity, the figure getGroupInvoiceSummary totals.
         */
        public String getQuantityDelivered() {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_QTDEATD")),
                    settings.produtoQtdeDec);
        }

        /**
         * Ordered quantity, shown per row but not included in any report total.
         */
        public String getQuantityOrdered() {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_QTDEPED")),
                    settings.produtoQtdeDec);
        }

        public String getTotalSold() {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_TOTALVENDIDO")));
        }

        /**
         * Average price weighted by delivered quantity, formatted with produtoValorDec.
         */
        public String getAverageValue() {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_VRMEDIO")),
                    settings.produtoValorDec);
        }

        /**
         * Percent of grandTotal for this group's item value; returns 0 when grandTotal is zero or
         * negative.
         */
        public String getPercentOfTotal(float grandTotal) {
            float value = getFloat(getColumnIndexOrThrow("NFIT_TOTALVENDIDO"));
            float percent = 0;

            if (grandTotal > 0) {
                percent = value / grandTotal * 100.0f;
            }

            return String.format("%s%%", onLibrary.formatFloat(percent));
        }

        /**
         * Makes rawQueryWithFactory produce a GroupInvoiceCursor.
         */
        public static class GroupInvoiceCursorFactory implements
                SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db,
                                          SQLiteCursorDriver masterQuery, String editTable,
                                          SQLiteQuery query) {
                return new GroupInvoiceCursor(db, masterQuery, editTable, query);
            }

        }
    }

    /**
     * Typed row reader for the client invoice query, whose totals come from per-invoice amounts
     * summed per client.
     */
    public static class ClientInvoiceCursor extends SQLiteCursor {

        /**
         * Captured at construction; it provides the quantity decimal count.
         */
        private AppPreferences settings;

        public ClientInvoiceCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                   SQLiteQuery query) {
            super(db, driver, editTable, query);
            settings = AppPreferences.getInstance();
        }

        public String getClientCode()/*Cliente codigo*/ {
            return getString(getColumnIndexOrThrow("CLIENTE_COD"));
        }

        public String getClientFantasyName()/*Cliente nome fantasia*/ {
            return getString(getColumnIndexOrThrow("CLIENTE_NOMEFANTASIA"));
        }

        /**
         * Delivered quantity, the figure getClientInvoiceSummary totals.
         */
        public String getQuantityDelivered()/*Quantidade atendida*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("CLIENTE_QTDEATD")),
                    settings.produtoQtdeDec);
        }

        /**
         * Ordered quantity, shown per row only.
         */
        public String getQuantityOrdered()/*Quantidade pedida*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("CLIENTE_QTDEPED")),
                    settings.produtoQtdeDec);
        }

        public String getClientCorporateName()/*Cliente razao social*/ {
            return getString(getColumnIndexOrThrow("CLIENTE_RAZAOSOCIAL"));
        }

        public String getTotalSold()/*Total vendido*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("CLIENTE_TOTALVENDIDO")));
        }

        /**
         * This client's share of grandTotal, using the summed invoice amounts; a non-positive
         * grandTotal gives 0.
         */
        public String getPercentOfTotal(float grandTotal) {
            float value = getFloat(getColumnIndexOrThrow("CLIENTE_TOTALVENDIDO"));
            float percent = 0;

            if (grandTotal > 0) {
                percent = value / grandTotal * 100.0f;
            }

            return String.format("%s%%", onLibrary.formatFloat(percent));
        }

        /**
         * Makes rawQueryWithFactory produce a ClientInvoiceCursor.
         */
        public static class ClientInvoiceCursorFactory implements
                SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db,
                                          SQLiteCursorDriver masterQuery, String editTable,
                                          SQLiteQuery query) {
                return new ClientInvoiceCursor(db, masterQuery, editTable, query);
            }

        }
    }

    /**
     * Typed row reader for the subgroup order query. Descriptions are never NULL, because the
     * query turns missing ones into empty strings.
     */
    public static class SubgroupOrderCursor extends SQLiteCursor {

        /**
         * Captured at construction for the quantity and value decimal counts.
         */
        private AppPreferences settings;

        public SubgroupOrderCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                   SQLiteQuery query) {
            super(db, driver, editTable, query);
            settings = AppPreferences.getInstance();
        }

        public String getGroupDescription()/*Grupo descricao*/ {
            return getString(getColumnIndexOrThrow("GRUPOPRODUTO_DESCRICAO"));
        }

        public String getSubgroupDescription()/*Subgrupo descricao*/ {
            return getString(getColumnIndexOrThrow("SUBGRUPOPRODUTO_DESCRICAO"));
        }

        /**
         * Quantity including packs, formatted with produtoQtdeDec for display and for the summary
         * loop.
         */
        public String getQuantityOrdered()/*Quantidade pedida*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_QTDE")),
                    settings.produtoQtdeDec);
        }

        public String getTotalSold()/*Total vendido*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_TOTALVENDIDO")));
        }

        public String getTotalSoldBase()/*Total vendido base*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_TOTALVENDIDOBASE")));
        }

        /**
         * The average over VRUNIT prices, formatted with the value decimal setting.
         */
        public String getAverageValue()/*Valor medio*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRMEDIO")),
                    settings.produtoValorDec);
        }

        /**
         * The average over VRUNITBASE prices, with the same value decimal setting.
         */
        public String getAverageValueBase()/*Valor medio base*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRMEDIOBASE")),
                    settings.produtoValorDec);
        }

        /**
         * Share of grandTotal based on summed subtotals, or 0 when grandTotal is not positive.
         */
        public String getPercentOfTotal(float grandTotal) {
            float value = getFloat(getColumnIndexOrThrow("PEDIDOITEM_TOTALVENDIDO"));
            float percent = 0;

            if (grandTotal > 0) {
                percent = value / grandTotal * 100.0f;
            }

            return String.format("%s%%", onLibrary.formatFloat(percent));
        }

        /**
         * Makes rawQueryWithFactory produce a SubgroupOrderCursor.
         */
        public static class SubgroupOrderCursorFactory implements
                SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db,
                                          SQLiteCursorDriver masterQuery, String editTable,
                                          SQLiteQuery query) {
                return new SubgroupOrderCursor(db, masterQuery, editTable, query);
            }

        }
    }

    /**
     * Typed row reader for the subgroup invoice query, using the NFIT_ aliases.
     */
    public static class SubgroupInvoiceCursor extends SQLiteCursor {

        /**
         * Captured at construction for the decimal counts.
         */
        private AppPreferences settings;

        public SubgroupInvoiceCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
                                     String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
            settings = AppPreferences.getInstance();
        }

        public String getGroupDescription()/*Grupo descricao*/ {
            return getString(getColumnIndexOrThrow("GRUPOPRODUTO_DESCRICAO"));
        }

        public String getSubgroupDescription()/*Subgrupo descricao*/ {
            return getString(getColumnIndexOrThrow("SUBGRUPOPRODUTO_DESCRICAO"));
        }

        /**
         * Delivered quantity, totalled by getSubgroupInvoiceSummary.
         */
        public String getQuantityDelivered() {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_QTDEATD")),
                    settings.produtoQtdeDec);
        }

        /**
         * Ordered quantity, displayed per row but never totalled.
         */
        public String getQuantityOrdered() {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_QTDEPED")),
                    settings.produtoQtdeDec);
        }

        public String getTotalSold() {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_TOTALVENDIDO")));
        }

        /**
         * Delivered-weighted average price; a zero delivered quantity makes the SQL value NULL,
         * read here through getFloat.
         */
        public String getAverageValue() {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_VRMEDIO")),
                    settings.produtoValorDec);
        }

        /**
         * Share of grandTotal from delivered quantity times unit price; a non-positive grandTotal
         * yields 0.
         */
        public String getPercentOfTotal(float grandTotal) {
            float value = getFloat(getColumnIndexOrThrow("NFIT_TOTALVENDIDO"));
            float percent = 0;

            if (grandTotal > 0) {
                percent = value / grandTotal * 100.0f;
            }

            return String.format("%s%%", onLibrary.formatFloat(percent));
        }

        /**
         * Makes rawQueryWithFactory produce a SubgroupInvoiceCursor.
         */
        public static class SubgroupInvoiceCursorFactory implements
                SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db,
                                          SQLiteCursorDriver masterQuery, String editTable,
                                          SQLiteQuery query) {
                return new SubgroupInvoiceCursor(db, masterQuery, editTable, query);
            }

        }
    }

    /**
     * Typed row reader for the product order query. The description is the product code when the
     * product row is missing.
     */
    public static class ProductOrderCursor extends SQLiteCursor {

        /**
         * Captured at construction for the quantity and value decimal counts.
         */
        private AppPreferences settings;

        public ProductOrderCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                  SQLiteQuery query) {
            super(db, driver, editTable, query);
            settings = AppPreferences.getInstance();
        }

        public String getProductDescription()/*Produto descricao*/ {
            return getString(getColumnIndexOrThrow("PRODUTO_DESCRICAO"));
        }

        /**
         * Quantity including packs, with produtoQtdeDec; the summary loop parses this text back.
         */
        public String getQuantityOrdered()/*Quantidade pedida*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_QTDE")),
                    settings.produtoQtdeDec);
        }

        public String getTotalSold()/*Total vendido*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_TOTALVENDIDO")));
        }

        public String getTotalSoldBase()/*Total vendido base*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_TOTALVENDIDOBASE")));
        }

        /**
         * Average over VRUNIT prices, with produtoValorDec.
         */
        public String getAverageValue()/*Valor medio*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRMEDIO")),
                    settings.produtoValorDec);
        }

        /**
         * Average over VRUNITBASE prices, with produtoValorDec.
         */
        public String getAverageValueBase()/*Valor medio base*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRMEDIOBASE")),
                    settings.produtoValorDec);
        }

        /**
         * Share of grandTotal based on summed subtotals; it stays 0 unless grandTotal is positive.
         */
        public String getPercentOfTotal(float grandTotal) {
            float value = getFloat(getColumnIndexOrThrow("PEDIDOITEM_TOTALVENDIDO"));
            float percent = 0;

            if (grandTotal > 0) {
                percent = value / grandTotal * 100.0f;
            }

            return String.format("%s%%", onLibrary.formatFloat(percent));
        }

        /**
         * Makes rawQueryWithFactory produce a ProductOrderCursor.
         */
        public static class ProductOrderCursorFactory implements
                SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db,
                                          SQLiteCursorDriver masterQuery, String editTable,
                                          SQLiteQuery query) {
                return new ProductOrderCursor(db, masterQuery, editTable, query);
            }

        }
    }

    /**
     * Typed row reader for the product invoice query, using the NFIT_ aliases.
     */
    public static class ProductInvoiceCursor extends SQLiteCursor {

        /**
         * Captured at construction for the decimal counts.
         */
        private AppPreferences settings;

        public ProductInvoiceCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                    SQLiteQuery query) {
            super(db, driver, editTable, query);
            settings = AppPreferences.getInstance();
        }

        public String getProductDescription()/*Produto descricao*/ {
            return getString(getColumnIndexOrThrow("PRODUTO_DESCRICAO"));
        }

        /**
         * Delivered quantity, the figure getProductInvoiceSummary totals.
         */
        public String getQuantityDelivered()/*Quantidade atendida*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_QTDEATD")),
                    settings.produtoQtdeDec);
        }

        public String getQuantityOrdered()/*Quantidade pedida*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_QTDEPED")),
                    settings.produtoQtdeDec);
        }

        public String getTotalSold()/*Total vendido*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_TOTALVENDIDO")));
        }

        /**
         * Delivered-weighted average price with the value decimal setting.
         */
        public String getAverageValue()/*Valor medio*/ {
            return onLibrary.formatFloat(getFloat(getColumnIndexOrThrow("NFIT_VRMEDIO")),
                    settings.produtoValorDec);
        }

        /**
         * Share of grandTotal from the product's item value; 0 when grandTotal is not positive.
         */
        public String getPercentOfTotal(float grandTotal) {
            float value = getFloat(getColumnIndexOrThrow("NFIT_TOTALVENDIDO"));
            float percent = 0;

            if (grandTotal > 0) {
                percent = value / grandTotal * 100.0f;
            }

            return String.format("%s%%", onLibrary.formatFloat(percent));
        }

        /**
         * Makes rawQueryWithFactory produce a ProductInvoiceCursor.
         */
        public static class ProductInvoiceCursorFactory implements
                SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db,
                                          SQLiteCursorDriver masterQuery, String editTable,
                                          SQLiteQuery query) {
                return new ProductInvoiceCursor(db, masterQuery, editTable, query);
            }

        }
    }

    /**
     * Value holder filled by getPositivationStats; any field left unset reads as zero.
     */
    public class PositivationStats {

        private int totalClients = 0;
        private int positivatedClients = 0;
        private int negatedClients = 0;
        private int outOfRouteClients = 0;

        /**
         * Set to the positive count plus the negative count, so a client with both outcomes adds
         * two.
         */
        private int contactedClients = 0;

        /**
         * Percent values are scaled by 100, not fractions: 75 means 75 percent. The contacted
         * percent can exceed 100 when visits are double counted.
         */
        private float positivatedPercent = 0;
        private float negatedPercent = 0;
        private float contactedPercent = 0;


        public void setNegatedPercent(float percent) {
            this.negatedPercent = percent;
        }

        public void setPositivatedPercent(float percent) {
            this.positivatedPercent = percent;
        }

        public void setPositivatedClients(int clients) {
            this.positivatedClients = clients;
        }

        public void setTotalClients(int clients) {
            this.totalClients = clients;
        }

        public float getPositivatedPercent() {
            return positivatedPercent;
        }

        public int getTotalClients() {
            return totalClients;
        }

        public int getContactedClients() {
            return contactedClients;
        }

        public float getContactedPercent() {
            return contactedPercent;
        }

        public int getOutOfRouteClients() {
            return outOfRouteClients;
        }

        public int getNegatedClients() {
            return negatedClients;
        }

        public float getNegatedPercent() {
            return negatedPercent;
        }

        public int getPositivatedClients() {
            return positivatedClients;
        }

        public void setContactedClients(int value) {
            this.contactedClients = value;
        }

        public void setOutOfRouteClients(int value) {
            this.outOfRouteClients = value;
        }

        public void setNegatedClients(int value) {
            this.negatedClients = value;
        }

        public void setContactedPercent(float value) {
            this.contactedPercent = value;
        }
    }
}
