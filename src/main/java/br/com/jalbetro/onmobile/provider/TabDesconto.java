/*
 * Finds the discount rule from a TABDESCONTO code that applies to a client's unidade-empresa
 * amount and value. loadDesconto combines a zero-discount default row with the matching
 * TABDESCONTO rows, orders them by the precedence preference and keeps one row. It returns that
 * row as a DescontoCursor already positioned on it. Distribuido converts the stored distribution
 * code into an enum, and the constructor opens the readable database once for later queries.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;

public class TabDesconto {
    /**
     * Column names shared by the SQL text and the DescontoCursor getters, so renaming one keeps
     * both in step.
     */
    public static final String COL_COD = "TABDESCONTO_COD";
    public static final String COL_MIN_UE = "TABDESCONTO_MIN_UE";
    public static final String COL_MIN_VR = "TABDESCONTO_MIN_VR";
    public static final String COL_DESCONTO = "TABDESCONTO_DESCONTO";
    public static final String COL_TIPO = "TABDESCONTO_TIPO";
    public static final String COL_DISTRIBUIDO = "TABDESCONTO_DISTRIBUIDO";
    
    private SQLiteDatabase database;
    
    public static enum Distribuido {
    	Desabilitado("0"),
    	TodosProdutos("1"),
    	ProdutosUE("2");
    	
    	private String value;
    	
    	Distribuido(String value) {
			this.value = value;
		}
    	
    	/**
    	 * Compares against each constant's stored code through toString, so "2" yields ProdutosUE,
    	 * while any unknown code, or null, falls back to Desabilitado.
    	 */
    	public static Distribuido fromValue(String value) {
    		for (Distribuido dist : Distribuido.values()) {
    			if (dist.toString().equals(value))
    				return dist;
    		}
    		
    		return Desabilitado;
    	}
    	
		@Override
    	public String toString() {
    		return value;
    	}
    }
    
    public static class DescontoCursor extends SQLiteCursor {
        public DescontoCursor(SQLiteDatabase db,
                SQLiteCursorDriver driver, String editTable,
                SQLiteQuery query) {
            super(db, driver, editTable, query);
        }
        
        public float getDesconto() {
            return getFloat(getColumnIndexOrThrow(COL_DESCONTO));
        }
        
        public float getMinUe() {
        	return getFloat(getColumnIndexOrThrow(COL_MIN_UE));
        }
        
        public float getMinVr() {
        	return getFloat(getColumnIndexOrThrow(COL_MIN_VR));
        }
        
        public Parametros.Desconto getTipo() {
        	return Parametros.Desconto.fromValue(getString(getColumnIndexOrThrow(COL_TIPO)));
        }
        
        public Distribuido getDistribuido() {
        	return Distribuido.fromValue(getString(getColumnIndexOrThrow(COL_DISTRIBUIDO)));
        }
        
        private static class DescontoCursorFactory implements SQLiteDatabase.CursorFactory {

            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db,
                    SQLiteCursorDriver driver, String editTable,
                    SQLiteQuery query) {
                return new DescontoCursor(db, driver, editTable, query);
            }
            
        }
    }
    
    public TabDesconto() {
        database = AppDatabase.getReadableDatabase();
    }
    
    /**
     * Consulta o desconto da tabela informada
     * @return Um cursor posicionado no primeiro registro
     */
    public DescontoCursor loadDesconto(String tabDescontoCod, float clienteUnidadeEmpresa, float clienteValor) {
        StringBuilder sql = new StringBuilder();
        
        // Configura um desconto padrão de zero
        sql.append(String.format("SELECT ? AS _id, 0 AS %s, 0 AS %s, ", COL_MIN_UE, COL_MIN_VR));
        // The default row has type 'P' and distribution '0', which Distribuido.fromValue maps to
        // Desabilitado.
        sql.append("0 AS " + COL_DESCONTO + ", 'P' AS " + COL_TIPO + ", '0' AS " + COL_DISTRIBUIDO + " ");
        sql.append("UNION ");

        sql.append(String.format("SELECT %s AS _id, %s, %s, ", COL_COD, COL_MIN_UE, COL_MIN_VR));
        sql.append(String.format("%s, %s, %s FROM TABDESCONTO ",
        		COL_DESCONTO, COL_TIPO, COL_DISTRIBUIDO));
        // A table row qualifies only when the client reaches both minimums. With rows (UE 10,
        // desconto 5) and (UE 20, desconto 8), both with a zero value minimum, and a client UE of
        // 15, only the first qualifies.
        sql.append(String.format("WHERE %s = ? AND (%s <= ? AND %s <= ?) ", COL_COD, COL_MIN_UE, COL_MIN_VR));
        
        // ORDER BY and LIMIT apply to the whole UNION, so the highest qualifying minimums win. The
        // zero default row sorts last; on equal minimums the larger discount wins.
        Parametros.DescontoPrecedencia descontoPrecedencia = AppPreferences.getInstance().descontoPrecedencia;
        // If the preference is neither UnidadeEmpresa nor Valor, no ORDER BY is added, and LIMIT 1
        // keeps whichever row SQLite returns first.
        if (descontoPrecedencia == Parametros.DescontoPrecedencia.UnidadeEmpresa) {
        	sql.append(String.format("ORDER BY %s DESC, %s DESC, %s DESC ", COL_MIN_UE, COL_MIN_VR, COL_DESCONTO));
        } else if (descontoPrecedencia == Parametros.DescontoPrecedencia.Valor) {
        	sql.append(String.format("ORDER BY %s DESC, %s DESC, %s DESC ", COL_MIN_VR, COL_MIN_UE, COL_DESCONTO));
        }
        
        sql.append("LIMIT 1");
        
        // Order matches the placeholders: the code as the default row's _id, the code in the WHERE
        // filter, then the client's UE and value for the minimum checks.
        String sqlParams[] = new String[] {
                tabDescontoCod,
                tabDescontoCod,
                Float.toString(clienteUnidadeEmpresa),
                Float.toString(clienteValor),
        };
        
        DescontoCursor cursor = (DescontoCursor) database.rawQueryWithFactory(new DescontoCursor.DescontoCursorFactory(),
                sql.toString(), sqlParams, null);
        // The default SELECT always yields one row, so at least one row is always present and this
        // move lands on the chosen rule. The caller must close the cursor.
        cursor.moveToFirst();
        
        return cursor;
    }
}
