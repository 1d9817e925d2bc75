/*
 * Builds and upgrades the app's SQLite schema from SQL scripts stored as assets. Each script is
 * read by readStream, split on ';' and run by executeStatements, which executes each non-blank
 * piece separately and logs failures rather than rethrowing them. onCreate runs create_db.sql
 * inside a transaction, and onUpgrade runs the db_update scripts numbered above the old version,
 * in name order.
 */
package br.com.jalbetro.onmobile.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.jalbetro.onmobile.util.onLibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for databases created with a lower
     * version.
     */
    private static final int DATABASE_VERSION = 12;

	public DatabaseHelper(Context context, String databaseName) {
		super(context, databaseName, null, DATABASE_VERSION);
	}

	/**
	 * Decodes the bytes with the platform default charset; on an IOException it returns whatever
	 * was read before the failure.
	 */
	private String readStream(InputStream stream) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		try {
			while ((bytesRead = stream.read(buffer)) != -1) {
				result.write(buffer, 0, bytesRead);
			}
			result.close();
			stream.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result.toString();
	}

	/**
	 * Cria o banco de dados através das tabelas criadas no arquivo
	 * create_db.sql
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		InputStream inputStream = null;
		try {
			inputStream = onLibrary.getContext().getAssets().
					open("create_db.sql");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Splitting on every ';' means no single statement may contain ';', such as inside a
		// string literal.
		String createStatements[] = readStream(inputStream).split(";");

		db.beginTransaction();
		try {
			executeStatements(db, createStatements);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			 db.endTransaction();
		}	
	}
	
	/**
	 * Atualiza o banco de dados executando, em ordem de nome, os scripts da pasta
	 * db_update cuja versão seja maior que a versão anterior do banco.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		try {
			
			String[] files = onLibrary.getContext().getAssets().list("db_update");
			
			List<String> dbUpdates = new ArrayList<String>();
			
			// A versão do script fica nos caracteres 7 a 10 do nome do arquivo
			for(String file : files) {
				// The characters at indexes 7 to 10 must be digits: 0012 gives script 12, which
				// runs when upgrading from version 11 or lower.
				int updateNumber = Integer.parseInt(file.substring(7, 7 + 4));
				
				if (updateNumber > oldVersion) {
					dbUpdates.add(file);
				}
			}
			
			if (dbUpdates.size() >0) {
				// Names are compared as whole strings, so numeric order holds only while the names
				// share the same prefix.
				Collections.sort(dbUpdates);
				
				for(String file : dbUpdates) {
					try {
						InputStream inputStream = null;
						inputStream = onLibrary.getContext().getAssets().
								open("db_update/" + file);
						
						String createStatements[] = readStream(inputStream).split(";");
						
						executeStatements(db, createStatements);
						
					} catch (IOException exception) {
						exception.printStackTrace();
					}
				}
			}

		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	private void executeStatements(SQLiteDatabase database, String[] commands){
		for(String statement : commands){
			try {
				// Skips blank pieces, such as the text after the last ';'.
				if(statement.trim().length() > 0){
					database.execSQL(statement);
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
