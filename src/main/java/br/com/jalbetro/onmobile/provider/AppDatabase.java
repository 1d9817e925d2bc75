package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import br.com.jalbetro.onmobile.prefs.Empresa;
import br.com.jalbetro.onmobile.prefs.Empresas;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one shared helper for the selected company's database. Every DAO opens its database
 * through here.
 */
public class AppDatabase {

    private static DatabaseHelper helper;
    private static String companyId;

    // Método para importar script para o banco de dados
    public static void importScript(File file) {
        FileInputStream is;
        try {
            is = new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            is = null;
        }

        // Constrói o array de comandos a partir do arquivo de script SQL
        String script = readStream(is);
        // Splitting on every ';' assumes none appears inside string literals or trigger bodies.
        // Empty fragments, such as the one after a final ';', are skipped in executeStatements.
        String[] commands = script.split(";");

        // Obtém o banco de dados em modo de escrita
        SQLiteDatabase db = AppDatabase.getWritableDatabase();
        // All commands commit together. If any fails, the exception is printed and the whole
        // script rolls back.
        db.beginTransaction();
        try {
            // Executa os comandos
            executeStatements(db, commands);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    // Método para fechar o banco de dados
    public static void closeDatabase() {
        if(helper != null) {
            helper.close();
            helper = null;
        }
    }

    // Método para obter banco de dados em modo de leitura
    public static SQLiteDatabase getReadableDatabase() {
        openHelper();
        return helper.getReadableDatabase();
    }

    // Método para obter banco de dados em modo de gravação
    public static SQLiteDatabase getWritableDatabase() {
        openHelper();
        return helper.getWritableDatabase();
    }

    private static void openHelper() {
        // Fecha o banco de dados se a empresa mudou
        Empresa company = Empresas.getInstance().getEmpresa();
        String newCompanyId = company.getId();
        // companyId starts null, so the first call always takes this branch. Switching company
        // closes the old helper so the next step opens the new company's database.
        if(!newCompanyId.equals(companyId)) {
            companyId = newCompanyId;
            closeDatabase();
        }

        // Cria uma nova instância do banco de dados para a empresa selecionada
        if(helper == null) {
            helper = new DatabaseHelper(onLibrary.getContext(), companyId);
            // Opening for write right away creates or upgrades the file. disableWriteAheadLogging
            // exists only from API 16 (JELLY_BEAN).
            SQLiteDatabase db = helper.getWritableDatabase();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                db.disableWriteAheadLogging();
            }
        }
    }

    // Método para ler o stream de strings
    private static String readStream(InputStream stream) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            while ((len = stream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decoded with the platform default charset.
        return os.toString();
    }

    // Método auxiliar, executa um array de comandos fornecido
    private static void executeStatements(SQLiteDatabase db, String[] statements) {
        for(String command : statements) {
            if(command.trim().length() > 0) {
                db.execSQL(command);
            }
        }
    }

    public static void analyzeDatabase() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // ANALYZE gathers statistics for SQLite's query planner. Failures are printed and
            // ignored.
            db.execSQL("ANALYZE");
            db.execSQL("ANALYZE sqlite_master");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
