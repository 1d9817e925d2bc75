/*
 * Describes one brinde line attached to an order product, and finds which brinde rules a product
 * earns for an ordered quantity. queryBrindes joins PRODUTO_BRINDE with PRODUTO and BRINDE and
 * returns a BrindeCursor. hasBrinde only asks whether that cursor has a row. loadFrom copies the
 * cursor's current row into the fields, and toString turns those fields into a fixed-width text
 * record. The same cursor type also reads saved rows for PedidoBrindeList.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import br.com.jalbetro.onmobile.util.onLibrary;

public class PedidoBrinde {
	private String vendedorCod;
	private String pedidoNum;
	private String produtoCod;
	private String produtoDescricao;
	private String brindeCod;
	private String brindeDescricao;
	private String brindeUnidade;
	/**
	 * Holds the brinde quantity already computed by the query (QTDE column); toString writes it
	 * scaled by 1000 with no decimals.
	 */
	private float quantidade;
	
	public PedidoBrinde() {
	}
	
	public String getBrindeCod() {
		return brindeCod;
	}

	public String getBrindeDescricao() {
		return brindeDescricao;
	}

	public String getBrindeUnidade() {
		return brindeUnidade;
	}

	public String getProdutoCod() {
		return produtoCod;
	}

	public String getProdutoDescricao() {
		return produtoDescricao;
	}

	public float getQuantidade() {
		return quantidade;
	}

	@Override
	public String toString() {
		StringBuilder data = new StringBuilder();
		// Columns are emitted in a fixed order with widths 14, 10, 15, 15 and 8, then one trailing
		// space. For quantidade 2.5, 2.5 * 1000 gives "2500", padded left with '0' to "00002500".
		data.append(onLibrary.padRight(vendedorCod, 14, ' '));
		data.append(onLibrary.padRight(pedidoNum, 10, ' '));
		data.append(onLibrary.padRight(produtoCod, 15, ' '));
		data.append(onLibrary.padRight(brindeCod, 15, ' '));
		data.append(onLibrary.padLeft(String.format("%.0f", quantidade * 1000f), 8, '0'));
		data.append(" ");
		
		return data.toString();
	}

	/**
	 * Opens its own cursor and closes it before returning, so the result is simply whether at
	 * least one rule matched; the object's own fields are not read or changed.
	 */
	public boolean hasBrinde(String vendedorCod, String pedidoNum, String prodCod, float qtde) {
        BrindeCursor cursor = queryBrindes(vendedorCod, pedidoNum, prodCod, qtde);
        boolean hasRows = cursor.moveToFirst();
        cursor.close();
        
        return hasRows;
    }
	
	/**
	 * The args array must follow the placeholder order in the SQL text: two for the _id key,
	 * vendedor and pedido as literal columns, qtde twice for the computed quantities, prodCod for
	 * the filter, then qtde for the minimum check. Moving any placeholder means reordering args
	 * too. The caller owns the returned cursor and must close it.
	 */
	public BrindeCursor queryBrindes(String vendedorCod, String pedidoNum, String prodCod, float qtde) {
        SQLiteDatabase database = AppDatabase.getReadableDatabase();
        
        StringBuilder sql = new StringBuilder();
        // Builds _id by concatenating vendedor, pedido, product and brinde codes, so each rule row
        // gets a composite key.
        sql.append("SELECT ? || ? || PB.PRODUTO_COD || PB.BRINDE_COD AS _id, ");
        sql.append("? AS VENDEDOR_COD, ");
        sql.append("? AS PEDIDO_NUM, ");
        sql.append("PB.PRODUTO_COD, P.PRODUTO_DESCRICAO, P.PRODUTO_UNIDADE, ");
        sql.append("PB.BRINDE_COD, B.BRINDE_DESCRICAO, ");
        // CAST to INT truncates the ratio of ordered to rule quantity, so only full multiples earn
        // brindes. With PRODUTO_QTDE 10, BRINDE_QTDE 2 and qtde 25: 25/10 = 2.5, truncated to 2,
        // giving 4. Here the product goes into a text label of the form "4 - unit - description".
        sql.append("CAST(PB.BRINDE_QTDE * "); 
         	// CAST((QTDE PEDIDO / QTDE PROMOCAO) INT)
        sql.append("     CAST((? / PB.PRODUTO_QTDE) AS INT) "); 
        	// FIM CAST((QTDE PEDIDO / QTDE PROMOCAO) INT)
        sql.append("  AS VARCHAR) || ' - ' || "); 
        sql.append("  B.BRINDE_UNIDADE || ' - ' || ");
        sql.append("  B.BRINDE_DESCRICAO AS BRINDE_DESCRICAO_COMPLETA, ");
        sql.append("B.BRINDE_UNIDADE, ");
        // Repeats the same truncated calculation as a numeric QTDE column, which getQuantidade
        // reads.
        sql.append("PB.BRINDE_QTDE * CAST((? / PB.PRODUTO_QTDE) AS INT) AS QTDE ");
        sql.append("FROM PRODUTO_BRINDE PB ");
        sql.append("INNER JOIN PRODUTO P ON PB.PRODUTO_COD = P.PRODUTO_COD ");
        sql.append("INNER JOIN BRINDE B ON PB.BRINDE_COD = B.BRINDE_COD ");
        sql.append("WHERE PB.PRODUTO_COD = ? ");
        // Keeps only rules whose product quantity the order reaches. For a rule of 10 and qtde 25
        // the row stays; with qtde 8 it is dropped.
        sql.append("AND PB.PRODUTO_QTDE <= ? ");
        sql.append("ORDER BY PB.PRODUTO_BRINDE_REC_NO");
        
        String[] args = new String[] {
                vendedorCod,
                pedidoNum,
                vendedorCod,
                pedidoNum,
                Float.toString(qtde),
                Float.toString(qtde),
                prodCod,
                Float.toString(qtde),
        };
        
        
        // Passing BrindeCursorFactory makes SQLite build a BrindeCursor, which is what makes this
        // cast valid.
        BrindeCursor cursor = (BrindeCursor) database.rawQueryWithFactory(new BrindeCursor.BrindeCursorFactory(), sql.toString(), args, null);
        return cursor;
    }

    /**
     * Each getter looks up its column by name on every call, and getColumnIndexOrThrow throws
     * IllegalArgumentException when the running query did not select that column.
     */
    public static class BrindeCursor extends SQLiteCursor {
        public BrindeCursor(SQLiteDatabase db,
                SQLiteCursorDriver driver, String editTable,
                SQLiteQuery query) {
            super(db, driver, editTable, query);
        }
        
        public String getBrindeCod() {
            return getString(getColumnIndexOrThrow("BRINDE_COD"));
        }
        
        public String getBrindeDescricao() {
            return getString(getColumnIndexOrThrow("BRINDE_DESCRICAO"));
        }
        
        public String getBrindeUnidade() {
            return getString(getColumnIndexOrThrow("BRINDE_UNIDADE"));
        }
        
        public String getPedidoNum() {
            return getString(getColumnIndexOrThrow("PEDIDO_NUM"));
        }
        
        public String getProdutoCod() {
            return getString(getColumnIndexOrThrow("PRODUTO_COD"));
        }
        
        public String getProdutoDescricao() {
            return getString(getColumnIndexOrThrow("PRODUTO_DESCRICAO"));
        }
        
        public String getProdutoUnidade() {
            return getString(getColumnIndexOrThrow("PRODUTO_UNIDADE"));
        }
        
        public float getQuantidade() {
            return getFloat(getColumnIndexOrThrow("QTDE"));
        }
        
        public String getVendedorCod() {
            return getString(getColumnIndexOrThrow("VENDEDOR_COD"));
        }
        
        /**
         * Scans from the first row and returns the position of the first row whose product and
         * brinde codes both equal the arguments, or -1 if none match. The comparison is
         * case-sensitive.
         */
        public int findPosition(String prodCod, String brindeCod) {
            int indexOfProdCod = getColumnIndexOrThrow("PRODUTO_COD");
            int indexOfBrindeCod = getColumnIndexOrThrow("BRINDE_COD");
            int initialPosition = getPosition();
            int newPosition = -1;
            
            if (moveToFirst()) {
                do {
                    if (getString(indexOfProdCod).equals(prodCod) && getString(indexOfBrindeCod).equals(brindeCod)) {
                        newPosition = getPosition();
                        break;
                    }
                } while (moveToNext());
            }
            
            // Puts the cursor back where the caller left it, so a search does not disturb ongoing
            // iteration, whether or not a match was found.
            moveToPosition(initialPosition);
            
            return newPosition;
        }
        
        /**
         * Declared protected so that PedidoBrindeList in the same package can pass it to
         * rawQueryWithFactory.
         */
        protected static class BrindeCursorFactory implements SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db,
                    SQLiteCursorDriver driver, String editTable,
                    SQLiteQuery query) {
                return new BrindeCursor(db, driver, editTable, query);
            }
            
        }
    }
	
	
	/**
	 * The cursor must already be positioned on a row. Every field is overwritten from that row's
	 * columns.
	 */
	public void loadFrom(BrindeCursor cursor) {
		vendedorCod = cursor.getVendedorCod();
		pedidoNum = cursor.getPedidoNum();
		produtoCod = cursor.getProdutoCod();
		produtoDescricao = cursor.getProdutoDescricao();
		cursor.getProdutoUnidade();
		brindeCod = cursor.getBrindeCod();
		brindeDescricao = cursor.getBrindeDescricao();
		brindeUnidade = cursor.getBrindeUnidade();
		quantidade = cursor.getQuantidade();
	}
}
