/*
 * Holds the import definition for one table: its name and label, the import mode, an optional
 * WHERE clause for FULL clears, an extra clause for duplicate deletes, and the ordered value and
 * key columns. Column order decides the order of the SQL placeholders.
 */
package br.com.jalbetro.onmobile.io;

import java.util.ArrayList;
import java.util.List;

public class LayoutImportacao {

    public enum ModoImportacao {
        Automatico,
        Bulk,
        Inteligente
    }

    protected String tableName = "";
    protected String displayName = "";
    protected ModoImportacao importMode = ModoImportacao.Automatico;
    protected String whereClause = null;
    protected String extraClause = null;
    protected List<ImportColumn> columns = new ArrayList<ImportColumn>();
    protected List<ImportColumn> keyColumns = new ArrayList<ImportColumn>();

    public void setImportMode(ModoImportacao importMode) {
        this.importMode = importMode;
    }

    public void setExtraClause(String extraClause) {
        this.extraClause = extraClause;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public List<ImportColumn> getKeyColumns() {
        return keyColumns;
    }

    /**
     * Adds up the field lengths and skips columns without a size; for example, widths 10, 8 and 5
     * give 23. A line longer than this carries an operation letter as its last character.
     */
    public int getTotalSize() {
        int total = 0;
        for (ImportColumn col : columns) {
            if (col.size != null) {
                total += col.size.second;
            }
        }
        return total;
    }

    public List<ImportColumn> getColumns() {
        return columns;
    }
}
