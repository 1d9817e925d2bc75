/*
 * Loads a fixed-width, Windows-1252 text file into the SQLite table described by a
 * LayoutImportacao. importData validates the settings and replays any leftover index restore file.
 * It then takes one of two paths: a bulk path that drops the table's indexes, inserts every line
 * in one transaction and recreates the indexes, or a row-by-row path that inserts, updates or
 * deletes each line by key. prepareStatement compiles each statement with an ordered list of
 * column copies, and bindValues cuts each line by those copies to fill the placeholders. The
 * database, file path, layout and restore path setters must be called before importData.
 */
package br.com.jalbetro.onmobile.io;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.jalbetro.onmobile.ui.widget.MessageListener;
import br.com.jalbetro.onmobile.ui.widget.ProgressListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Importacao {

    /**
     * Selects which SQL text and which bindings prepareStatement builds.
     */
    private enum TipoConsulta {
        Bulk,
        Insert,
        Update,
        Delete,
        DeleteDuplicate,
        DeleteAll,
        RecordsAffected
    }

    /**
     * Pairs a compiled statement with the column copies whose order matches its placeholders, so
     * binding i fills parameter i + 1.
     */
    private class QueryStatement {

        public SQLiteStatement statement;
        public List<ImportColumn> bindings;

        public QueryStatement() {
            bindings = new ArrayList<ImportColumn>();
        }

        /**
         * Only empties the binding list; the compiled statement is closed separately.
         */
        public void clearBindings() {
            bindings.clear();
        }
    }

    /**
     * Each statement kind has one holder, reused across imports; prepareStatement replaces both
     * its statement and its bindings.
     */
    private QueryStatement bulkStatement = new QueryStatement();
    private QueryStatement insertStatement = new QueryStatement();
    private QueryStatement updateStatement = new QueryStatement();
    private QueryStatement deleteStatement = new QueryStatement();
    private QueryStatement deleteDuplicateStatement = new QueryStatement();
    private QueryStatement deleteAllStatement = new QueryStatement();
    private QueryStatement recordsAffectedStatement = new QueryStatement();
    private SQLiteDatabase database;
    private LayoutImportacao layout;
    private String filePath;
    private ProgressListener progressListener;
    private MessageListener logListener;
    private MessageListener ombLogListener;
    /**
     * The text format that every DateTime value is rewritten into before binding.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * The file that records DROP and CREATE INDEX statements while a table's indexes are gone, so
     * a later run can rebuild them.
     */
    private String restoreFilePath;

    /**
     * Sends each message to both listeners when they are set; the OMB listener gets it with a
     * "[OMB] " prefix.
     */
    private void log(String message) {
        if (ombLogListener != null) {
            ombLogListener.onMessage(null, "[OMB] " + message);
        }

        if (logListener != null) {
            logListener.onMessage(null, message);
        }
    }

    /**
     * The checks run in order and the first failure throws: the data file must exist, a restore
     * path must be set, and the layout needs a non-blank table name and at least one column. The
     * database itself is not checked here.
     */
    private void validate() throws Exception {

        if (new File(filePath).exists() == false) {
            throw new Exception("O arquivo indicado não existe!");
        }

        if (restoreFilePath == null) {
            throw new Exception("Arquivo de Restauração não denifido!");
        }

        if (layout == null) {
            throw new Exception("LayoutArquivo não definido!");
        }

        if (layout.tableName.trim().length() == 0) {
            throw new Exception("Definição de NomeTabela ausente!");
        }

        if (layout.columns.size() == 0) {
            throw new Exception("Definição de Colunas inválida!");
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setLogListener(MessageListener logListener) {
        this.logListener = logListener;
    }

    public void setOmbLogListener(MessageListener ombLogListener) {
        this.ombLogListener = ombLogListener;
    }

    public void setRestoreFilePath(String restoreFilePath) {
        this.restoreFilePath = restoreFilePath;
    }

    private void notifyProgress(int progress) {
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * Closes the statement and nulls it, so a second call on the same holder does nothing.
     */
    private void closeStatement(QueryStatement query) {
        if (query.statement != null) {
            query.statement.close();
            query.statement = null;
        }
    }

    /**
     * Takes column positions from a cursor over at most one row and stores them in each layout
     * column's index; getColumnIndex gives -1 for a name the table lacks. bindValues binds by list
     * position, not by this index.
     */
    private void resolveColumnIndexes() {

        Cursor columns = database.rawQuery(String.format("SELECT * FROM %s LIMIT 0,1", layout.tableName), null);

        for (int i = 0, n = layout.columns.size(); i < n; i++) {
            layout.columns.get(i).index = columns.getColumnIndex(layout.columns.get(i).name);
        }

        for (int i = 0, n = layout.keyColumns.size(); i < n; i++) {
            layout.keyColumns.get(i).index = columns.getColumnIndex(layout.keyColumns.get(i).name);
        }

        columns.close();
    }

    /**
     * Replays a restore file left by an earlier run, if one is present. Its lines run in file
     * order, drops first and then index definitions, as backupIndexes writes them.
     */
    private void restoreIndexes() {

        File restoreFile = new File(restoreFilePath);
        if (restoreFile.exists() == false) {
            return;
        }

        try {

            log("Restaurando índices...");
            FileInputStream fis = new FileInputStream(restoreFile);
            // Uses the same charset that backupIndexes writes with.
            InputStreamReader isr = new InputStreamReader(fis, "WINDOWS-1252");
            BufferedReader br = new BufferedReader(isr);

            String line;
            List<String> statements = new ArrayList<String>();

            while ((line = br.readLine()) != null) {
                statements.add(line);
            }

            br.close();
            isr.close();

            // A replay that fails keeps the file, so a later run can still rebuild the indexes.
            if (executeSql(statements)) {
                restoreFile.delete();
            }

        } catch (Exception ex) {
            // Read and replay errors are printed and swallowed, so importData carries on.
            ex.printStackTrace();
        }
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLayout(LayoutImportacao layout) {
        this.layout = layout;
    }

    /**
     * Throws on invalid settings, on unreadable or badly formatted lines, or when indexes dropped
     * for a bulk load cannot be recreated.
     */
    public void importData() throws Exception {

        validate();
        // Runs before backupIndexes, so a leftover file is replayed before this run overwrites it.
        restoreIndexes();

        try {

            notifyProgress(0);
            // Estimated on a separate stream before the data reader opens, because it reads the
            // first line itself.
            long totalLines = estimateRecordCount(filePath);

            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader isr = new InputStreamReader(fis, "WINDOWS-1252");
            BufferedReader br = new BufferedReader(isr);

            // For an empty file this reads null, and the method closes the reader without touching
            // the table.
            String line = br.readLine();

            if (line != null) {

                resolveColumnIndexes();

                // Any mode other than Inteligente makes this condition true on its own, so
                // Automatico and Bulk always take the bulk path and Inteligente takes the
                // row-by-row path.
                if ((line.trim().equalsIgnoreCase("FULL") &&
                        layout.importMode == LayoutImportacao.ModoImportacao.Automatico) ||
                        layout.importMode != LayoutImportacao.ModoImportacao.Inteligente) {
                    log(String.format("Importando %s...", layout.displayName));

                    List<String> indexDrops = new ArrayList<String>();
                    List<String> indexSql = new ArrayList<String>();
                    // Saves the index definitions and writes the restore file before anything is
                    // dropped, so an interrupted load still leaves a way to rebuild them.
                    backupIndexes(layout.tableName, indexDrops, indexSql);
                    // The drop result is ignored; indexSql is replayed at the end whether or not
                    // the drops succeeded.
                    executeSql(indexDrops);
                    long elapsedRecords = 0;
                    int perc = 0, oldPerc = 0;
                    boolean indexesRebuilt = false;
                    database.beginTransaction();

                    try {

                        // A FULL marker line clears the table, limited by the layout's WHERE
                        // clause if it has one, inside the same transaction, so a failed load also
                        // undoes the clear.
                        if (line.trim().equalsIgnoreCase("FULL")) {
                            prepareStatement(TipoConsulta.DeleteAll, deleteAllStatement);
                            deleteAllStatement.statement.execute();
                            deleteAllStatement.statement.close();
                            deleteAllStatement.clearBindings();

                            line = br.readLine();
                            elapsedRecords = 1;
                        }

                        prepareStatement(TipoConsulta.Bulk, bulkStatement);

                        while (line != null) {

                            bindValues(line, bulkStatement, TipoConsulta.Bulk);
                            bulkStatement.statement.execute();

                            elapsedRecords++;
                            // Example: 250 of 1000 estimated lines gives 25. The estimate can be
                            // too low, so the value is capped at 100, and only rises are reported,
                            // at most once per percent.
                            perc = (int)(elapsedRecords * 100L / totalLines);

                            if (perc > 100) {
                                perc = 100;
                            }

                            if (perc > oldPerc) {
                                notifyProgress(perc);
                                oldPerc = perc;
                            }

                            line = br.readLine();
                        }

                        bulkStatement.statement.close();
                        bulkStatement.clearBindings();

                        database.setTransactionSuccessful();

                    } catch (Exception ex) {

                        // Closes the reader before rethrowing; the finally below still runs,
                        // rolling back the inserts and rebuilding the indexes.
                        br.close();
                        isr.close();
                        fis.close();

                        throw ex;

                    } finally {
                        // Rolls back all inserts unless setTransactionSuccessful was reached.
                        // Indexes are rebuilt on success and on failure alike. The restore file
                        // is removed only once this table's indexes are back; a file that it did
                        // not write holds another table's indexes, which the next replay rebuilds.
                        database.endTransaction();
                        log(String.format("Otimizando %s...", layout.displayName));
                        indexesRebuilt = executeSql(indexSql);

                        File restoreFile = new File(restoreFilePath);
                        if (indexesRebuilt && indexSql.size() > 0 && restoreFile.exists()) {
                            restoreFile.delete();
                        }
                        log(String.format("Otimização de %s concluída!", layout.displayName));
                    }

                    // This is reached only after the load has committed, so the data stays while
                    // the restore file is kept for the next run to replay.
                    if (!indexesRebuilt) {
                        br.close();
                        isr.close();
                        fis.close();
                        throw new Exception(String.format("Falha ao recriar os índices de %s!", layout.displayName));
                    }

                } else {

                    // Row-by-row path: each line is applied by key inside one transaction, so any
                    // failure rolls back the whole file.
                    database.beginTransaction();

                    try {

                        long elapsedRecords = 0,
                                affectedRecords;

                        int perc = 0, oldPerc = 0;
                        String mode;

                        // Each statement is compiled once here and reused for every line.
                        prepareStatement(TipoConsulta.Insert, insertStatement);
                        prepareStatement(TipoConsulta.Update, updateStatement);
                        prepareStatement(TipoConsulta.Delete, deleteStatement);
                        prepareStatement(TipoConsulta.DeleteDuplicate, deleteDuplicateStatement);
                        prepareStatement(TipoConsulta.RecordsAffected, recordsAffectedStatement);

                        log(String.format("Atualizando %s...", layout.displayName));

                        if (line.trim().equalsIgnoreCase("FULL")) {
                            prepareStatement(TipoConsulta.DeleteAll, deleteAllStatement);
                            deleteAllStatement.statement.execute();
                            deleteAllStatement.statement.close();
                            deleteAllStatement.clearBindings();

                            line = br.readLine();
                            elapsedRecords = 1;
                        }

                        while (line != null) {

                            // Um caractere além do layout indica a operação (I, U ou D); sem ele, assume U
                            if (line.length() > layout.getTotalSize()) {
                                mode = line.substring(line.length() - 1, line.length());
                            } else {
                                mode = "U";
                            }

                            affectedRecords = 0;

                            // A U line counts the rows that match its key and then runs the update
                            // whether or not any row matched.
                            if (mode.equalsIgnoreCase("U")) {
                                bindValues(line, recordsAffectedStatement, TipoConsulta.RecordsAffected);
                                affectedRecords = recordsAffectedStatement.statement.simpleQueryForLong();
                                bindValues(line, updateStatement, TipoConsulta.Update);
                                updateStatement.statement.execute();
                            }

                            if (mode.equalsIgnoreCase("I") || (mode.equalsIgnoreCase("U") && affectedRecords != 1)) {

                                bindValues(line, deleteDuplicateStatement, TipoConsulta.DeleteDuplicate);
                                deleteDuplicateStatement.statement.execute();

                                bindValues(line, insertStatement, TipoConsulta.Insert);
                                insertStatement.statement.execute();

                            } else if (mode.equalsIgnoreCase("D")) {

                                bindValues(line, deleteStatement, TipoConsulta.Delete);
                                deleteStatement.statement.execute();
                            }

                            elapsedRecords++;
                            perc = (int)(elapsedRecords * 100L / totalLines);

                            if (perc > 100) {
                                perc = 100;
                            }

                            if (perc > oldPerc) {
                                notifyProgress(perc);
                                oldPerc = perc;
                            }

                            line = br.readLine();
                        }

                        insertStatement.statement.close();
                        insertStatement.clearBindings();

                        updateStatement.statement.close();
                        updateStatement.clearBindings();

                        deleteStatement.statement.close();
                        deleteStatement.clearBindings();

                        deleteDuplicateStatement.statement.close();
                        deleteDuplicateStatement.clearBindings();

                        recordsAffectedStatement.statement.close();
                        recordsAffectedStatement.clearBindings();

                        database.setTransactionSuccessful();
                        log(String.format("%s atualizado com sucesso!", layout.displayName));

                    } catch (Exception ex) {
                        // Closes only the statements still held; closeStatement skips holders
                        // whose statement is null.
                        log(String.format("Falha ao atualizar %s. Restaurando...", layout.displayName));
                        closeStatement(insertStatement);
                        closeStatement(updateStatement);
                        closeStatement(deleteStatement);
                        closeStatement(deleteDuplicateStatement);
                        closeStatement(recordsAffectedStatement);
                        closeStatement(deleteAllStatement);

                        br.close();
                        isr.close();
                        fis.close();
                        throw ex;

                    } finally {
                        // Commits only if setTransactionSuccessful ran; otherwise every delete,
                        // update and insert of this run is discarded, including a FULL clear.
                        database.endTransaction();
                    }

                }
            }

            br.close();
            isr.close();
            fis.close();

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Guesses the line count as the file size divided by the first line's length plus two for a
     * CRLF ending. For example, a 10,200-byte file of 100-character lines gives 100. The result is
     * never below 1, so the progress division cannot divide by zero; a missing or empty file also
     * gives 1.
     */
    private long estimateRecordCount(String filePath) {

        long totalRecords = 1;

        try {

            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "WINDOWS-1252");
            BufferedReader br = new BufferedReader(isr);
            String line = br.readLine();

            if (line != null) {
                totalRecords = Math.max(1, (int)(file.length() / (line.length() + 2)));
            }

            br.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return totalRecords;
    }

    /**
     * Builds the value column list, the SET list and the key WHERE list from the layout, then
     * compiles the requested statement. It fills query.bindings with fresh copies whose decimals
     * have been turned into divisors. For example, value columns A and B with key K give "UPDATE T
     * SET A = ?, B = ? WHERE K = ?", bound as A, B, K. Table and column names go into the SQL text
     * as given; only values use placeholders.
     */
    private void prepareStatement(TipoConsulta tipoConsulta, QueryStatement query) {

        int i, n;
        StringBuilder sb = new StringBuilder();

        // Define as colunas para INSERT INTO
        String columnsSql;

        for (i = 0, n = layout.columns.size(); i < n; i++) {
            sb.append(layout.columns.get(i).name);
            if (i < n - 1) {
                sb.append(", ");
            }
        }

        columnsSql = sb.toString();
        sb.setLength(0);

        // Define as colunas para UPDATE (SET)
        String setSql;

        for (i = 0, n = layout.columns.size(); i < n; i++) {
            sb.append(layout.columns.get(i).name);
            sb.append(" = ?");
            if (i < n - 1) {
                sb.append(", ");
            }
        }

        setSql = sb.toString();
        sb.setLength(0);

        // Define as colunas para DELETE (WHERE)
        String whereSql;

        for (i = 0, n = layout.keyColumns.size(); i < n; i++) {
            sb.append(layout.keyColumns.get(i).name);
            sb.append(" = ?");
            if (i < n - 1) {
                sb.append(" AND ");
            }
        }

        whereSql = sb.toString();
        sb.setLength(0);

        // Prepara os parâmetros para BINDING
        query.clearBindings();

        switch (tipoConsulta) {
            case Bulk:
            case Insert:

                for (i = 0, n = layout.columns.size(); i < n; i++) {

                    ImportColumn col = new ImportColumn();
                    col.copyFrom(layout.columns.get(i), true);
                    query.bindings.add(col);

                    sb.append("?");
                    if (i < n - 1) {
                        sb.append(", ");
                    }
                }

                String replaceSql = sb.toString();
                query.statement = database.compileStatement(String.format("INSERT INTO %s (%s) VALUES (%s)",
                                layout.tableName,
                                columnsSql,
                                replaceSql));
                break;

            case Update:

                for (i = 0, n = layout.columns.size(); i < n; i++) {
                    ImportColumn col = new ImportColumn();
                    col.copyFrom(layout.columns.get(i), true);
                    query.bindings.add(col);
                }

                for (i = 0, n = layout.keyColumns.size(); i < n; i++) {
                    ImportColumn col = new ImportColumn();
                    col.copyFrom(layout.keyColumns.get(i), true);
                    query.bindings.add(col);
                }

                query.statement = database.compileStatement(String.format("UPDATE %s SET %s WHERE %s",
                                layout.tableName,
                                setSql,
                                whereSql));
                break;

            case Delete:

                query.statement = database.compileStatement(String.format("DELETE FROM %s WHERE %s",
                                layout.tableName,
                                whereSql));

                for (i = 0, n = layout.keyColumns.size(); i < n; i++) {
                    ImportColumn col = new ImportColumn();
                    col.copyFrom(layout.keyColumns.get(i), true);
                    query.bindings.add(col);
                }
                break;

            // Has no bindings, so bindValues is never called for it; the layout's WHERE clause is
            // inserted as raw SQL.
            case DeleteAll:

                query.statement = database.compileStatement(String.format("DELETE FROM %s%s",
                                layout.tableName,
                                (layout.whereClause != null ? " WHERE " + layout.whereClause : "")));
                break;

            // The extra clause is appended after one space, following the key conditions, so it
            // must begin with its own connector.
            case DeleteDuplicate:

                query.statement = database.compileStatement(String.format("DELETE FROM %s WHERE %s%s",
                                layout.tableName,
                                whereSql,
                                (layout.extraClause != null ? " " + layout.extraClause : "")));

                for (i = 0, n = layout.keyColumns.size(); i < n; i++) {
                    ImportColumn col = new ImportColumn();
                    col.copyFrom(layout.keyColumns.get(i), true);
                    query.bindings.add(col);
                }
                break;

            // Returns a single count, read through simpleQueryForLong.
            case RecordsAffected:

                query.statement = database.compileStatement(String.format("SELECT COUNT(*) FROM %s WHERE %s",
                                layout.tableName,
                                whereSql));

                for (i = 0, n = layout.keyColumns.size(); i < n; i++) {
                    ImportColumn col = new ImportColumn();
                    col.copyFrom(layout.keyColumns.get(i), true);
                    query.bindings.add(col);
                }
                break;
        }
    }

    /**
     * For each binding in order, takes the text from its constant or from the line at [size.first,
     * size.first + size.second), converts it by type and binds it to parameter i + 1. A line that
     * ends before a field's end makes substring throw, which aborts the import transaction.
     */
    private void bindValues(String line, QueryStatement q, TipoConsulta tipoConsulta) throws Exception {

        for (int i = 0, n = q.bindings.size(); i < n; i++) {

            String rawData = null;

            if (q.bindings.get(i).constantValue != null) {
                rawData = q.bindings.get(i).constantValue.toString();

            } else {
                rawData = line.substring(q.bindings.get(i).size.first, q.bindings.get(i).size.first + q.bindings.get(i).size.second);
            }

            switch (q.bindings.get(i).type) {
                case DateTime:
                    // An all-zero field of the full width binds NULL, for example "00000000" in an
                    // 8-wide date. Any other text is parsed with the column's own format and
                    // rewritten as yyyy-MM-dd HH:mm:ss.
                    if (rawData.equalsIgnoreCase(q.bindings.get(i).zeroPadding)) {
                        q.statement.bindNull(i + 1);
                    } else {
                        SimpleDateFormat dateFormat = q.bindings.get(i).dateFormat;
                        String dt = dateTimeFormat.format(dateFormat.parse(rawData));
                        q.statement.bindString(i + 1, dt);
                    }
                    break;

                case SmallInt:
                case Int:
                    // parseInt accepts leading zeros, but a space or an empty field throws
                    // NumberFormatException.
                    q.statement.bindLong(i + 1, Integer.parseInt(rawData));
                    break;

                case Float:
                    // decimals holds the divisor set by copyFrom, so "001250" with 2 decimals
                    // binds 12.5.
                    q.statement.bindDouble(i + 1, Double.parseDouble(rawData) / q.bindings.get(i).decimals);
                    break;

                default:
                    // Text fields wider than one character are trimmed of padding; one-character
                    // fields and constants without a size are bound unchanged.
                    if (q.bindings.get(i).size != null && q.bindings.get(i).size.second > 1) {
                        rawData = rawData.trim();
                    }
                    q.statement.bindString(i + 1, rawData);
                    break;
            }
        }
    }

    /**
     * Reads the names and definitions of the table's indexes from sqlite_master, leaving out the
     * automatic sqlite_autoindex_ ones that SQLite creates for constraints. It then overwrites the
     * restore file with all the drops followed by all the CREATE statements, one per CRLF-ended
     * line.
     */
    private void backupIndexes(String tableName, List<String> outDrops, List<String> outIndexes) {

        try {

            // After String.format, %% becomes a single %, so the LIKE pattern excludes every name
            // that starts with sqlite_autoindex_.
            String query = String.format("SELECT NAME, SQL " +
                    "FROM SQLITE_MASTER " +
                    "WHERE TYPE = 'index' AND TBL_NAME = '%s' AND NAME NOT LIKE 'sqlite_autoindex_%%' " +
                    "ORDER BY NAME, ROOTPAGE;", tableName);
            Cursor cursor = database.rawQuery(query, null);
            int i, n;

            cursor.moveToFirst();
            if (cursor.getCount() > 0) {

                do {
                    outDrops.add(String.format("DROP INDEX IF EXISTS %s", cursor.getString(0)));
                    outIndexes.add(cursor.getString(1));

                } while (cursor.moveToNext());
            }

            cursor.close();

            if (outDrops.size() > 0) {

                File restoreFile = new File(restoreFilePath);
                if (!restoreFile.exists()) {
                    restoreFile.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(restoreFile);

                OutputStreamWriter osw = new OutputStreamWriter(fos, "WINDOWS-1252");
                BufferedWriter bw = new BufferedWriter(osw);

                for (i = 0, n = outDrops.size(); i < n ; i++) {
                    bw.write(outDrops.get(i) + "\r\n");
                }
                bw.flush();

                for (i = 0, n = outIndexes.size(); i < n; i++) {
                    bw.write(outIndexes.get(i) + "\r\n");
                }
                bw.flush();

                bw.close();
                osw.close();
            }

        } catch (Exception ex) {
            // On any error both lists are emptied, so importData then drops nothing and rebuilds
            // nothing.
            ex.printStackTrace();
            outDrops.clear();
            outIndexes.clear();
        }
    }

    /**
     * Runs the whole list in one transaction. The first failing statement rolls back the batch;
     * the error is printed, not thrown, and false is returned.
     */
    private boolean executeSql(List<String> statements) {

        int n = statements.size();
        // An empty list returns true without opening a transaction, so a table without indexes
        // counts as rebuilt.
        if (n == 0) {
            return true;
        }

        database.beginTransaction();

        try {

            for (int i = 0; i < n; i++) {
                database.execSQL(statements.get(i));
            }

            database.setTransactionSuccessful();
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;

        } finally {
            database.endTransaction();
        }
    }
}
