/*
 * Reads the status entries of an order from the PEDIDO_STATUS table and marks an entry as read.
 * queryByPedidoNum returns a PedidoStatusCursor, whose getters read named columns of the current
 * row and convert the date columns from their stored SQLite form to date-time text.
 * updatePedidoStatus takes such a cursor and stamps the current time into PEDIDO_STATUS_LIDO of
 * the row whose other columns all equal the cursor's current row. The returned cursor stays open
 * until the caller closes it.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import br.com.jalbetro.onmobile.util.onLibrary;

public class PedidoStatusProvider {

    private SQLiteDatabase database = AppDatabase.getReadableDatabase();
	
	public PedidoStatusProvider() {
		
	}
	
	public static class PedidoStatusCursor extends SQLiteCursor {
        /**
         * rawQueryWithFactory builds its cursor through this factory, which is what lets
         * queryByPedidoNum cast the result to PedidoStatusCursor.
         */
        private static class PedidoStatusCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public SQLiteCursor newCursor(
                                SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                                String editTable, SQLiteQuery query) {
                return new PedidoStatusCursor(
                                db, masterQuery, editTable, query);
            }
        }
		
		public PedidoStatusCursor(
                SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                String editTable, SQLiteQuery query) {
                        super(db, masterQuery, editTable, query);
        }
		
		public String getPedidoNum() {
			return getString(getColumnIndexOrThrow("PEDIDO_NUM"));
		}
		
		public String getPedidoStatus() {
			return getString(getColumnIndexOrThrow("PEDIDO_STATUS"));
		}
		
		public boolean isAlerta() {
			// True only for the text "1", in any case; updatePedidoStatus writes the value back as
			// "1" or "0".
			return getString(getColumnIndexOrThrow("PEDIDO_STATUS_ALERTA")).equalsIgnoreCase("1");
		}
		
		public String getPedidoStatusApagar() {
			return getString(getColumnIndexOrThrow("PEDIDO_STATUS_APAGAR"));
		}
		
		public String getPedidoStatusData() {
			// Converted from SQLite form for display; updatePedidoStatus converts it back so it
			// matches the stored value.
			return onLibrary.convertDate(
                            getString(getColumnIndexOrThrow("PEDIDO_STATUS_DATA")),
                            onLibrary.DateConversion.SQLiteToDateTime);
		}
		
		public String getPedidoStatusDescricao() {
			return getString(getColumnIndexOrThrow("PEDIDO_STATUS_DESCRICAO"));
		}
		
		public String getPedidoStatusLido() {
			return onLibrary.convertDate(
                            getString(getColumnIndexOrThrow("PEDIDO_STATUS_LIDO")),
                            onLibrary.DateConversion.SQLiteToDateTime);
		}
		
		public String getVendedorCod() {
			return getString(getColumnIndexOrThrow("VENDEDOR_COD"));
		}
		
	}
	
	public PedidoStatusCursor queryByPedidoNum(String pedidoNum) {
		String sql = "SELECT PEDIDO_STATUS.ROWID AS _id, VENDEDOR_COD, PEDIDO_NUM, PEDIDO_STATUS_DATA, PEDIDO_STATUS_LIDO, PEDIDO_STATUS, PEDIDO_STATUS_DESCRICAO, PEDIDO_STATUS_ALERTA, PEDIDO_STATUS_APAGAR " +
                     "FROM PEDIDO_STATUS " +
                     "WHERE PEDIDO_NUM = ?";
		PedidoStatusCursor pedidoStatus = null;
		
		pedidoStatus = (PedidoStatusCursor) database.rawQueryWithFactory(
				new PedidoStatusCursor.PedidoStatusCursorFactory(),
				sql, new String[] { pedidoNum }, null);
		// The cursor is returned on its first row. When no entry exists, moveToFirst leaves it
		// before the start, so callers must check getCount before using the getters.
		pedidoStatus.moveToFirst();

		return pedidoStatus;
	}

    public void updatePedidoStatus(PedidoStatusCursor pedidoStatusCursor) {
        String sql = "UPDATE PEDIDO_STATUS " +
                     "SET PEDIDO_STATUS_LIDO = ? " +
                     "WHERE VENDEDOR_COD = ? " +
                     "AND PEDIDO_NUM = ? " +
                     "AND PEDIDO_STATUS_DATA = ? " +
                     "AND PEDIDO_STATUS = ? " +
                     "AND PEDIDO_STATUS_DESCRICAO = ? " +
                     "AND PEDIDO_STATUS_ALERTA = ? " +
                     "AND PEDIDO_STATUS_APAGAR = ?";
        // The row is found by matching every column rather than by ROWID, so the date goes through
        // DateTimeToSQLite to undo the conversion done by getPedidoStatusData. The only column
        // changed is PEDIDO_STATUS_LIDO, which is set from formatNowOffset(0).
        database.execSQL(sql, new String[]  {
                onLibrary.formatNowOffset(0),
                pedidoStatusCursor.getVendedorCod(),
                pedidoStatusCursor.getPedidoNum(),
                onLibrary.convertDate(pedidoStatusCursor.getPedidoStatusData(), onLibrary.DateConversion.DateTimeToSQLite),
                pedidoStatusCursor.getPedidoStatus(),
                pedidoStatusCursor.getPedidoStatusDescricao(),
                pedidoStatusCursor.isAlerta() ? "1" : "0",
                pedidoStatusCursor.getPedidoStatusApagar()
        });
    }

}
