/*
 * Describes one fixed-width field of an import line: where it sits (size.first is the start
 * offset, size.second the length), how its text is typed, and an optional constant that replaces
 * the field's text when it is bound. copyFrom builds the per-statement binding copies, turning a
 * decimal digit count into a divisor and building a run of zeros that marks an empty date.
 */
package br.com.jalbetro.onmobile.io;

import java.text.SimpleDateFormat;
import java.util.Arrays;

public class ImportColumn {

    protected String name;
    protected int index;
    protected IntPair size;
    protected SqlDbType type;
    protected int decimals = 0;
    protected SimpleDateFormat dateFormat = null;
    protected String zeroPadding = null;
    protected Object constantValue = null;

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(IntPair size) {
        this.size = size;
    }

    public void setType(SqlDbType type) {
        this.type = type;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public void setDateFormat(SimpleDateFormat inputDateFormat) {
        this.dateFormat = inputDateFormat;
    }

    public void setConstantValue(Object constantValue) {
        this.constantValue = constantValue;
    }

    /**
     * With convertDecimals true, decimals is read as a digit count and converted, so the source must be
     * an unconverted layout column. Copying an already converted one would scale it again.
     */
    public void copyFrom(ImportColumn column, boolean convertDecimals) {
        this.name = column.name;
        this.index = column.index;
        this.size = column.size;
        this.type = column.type;

        if (convertDecimals) {
            // Example: decimals 2 becomes 100, so the field "12345" is later bound as 123.45.
            this.decimals = (int)Math.pow(10, column.decimals);
            // With size.second 8 the padding is "00000000"; a null size gives an empty padding
            // string.
            char[] zeros = new char[this.size == null ? 0 : this.size.second];
            Arrays.fill(zeros, '0');
            this.zeroPadding = String.valueOf(zeros);
        } else {
            this.decimals = column.decimals;
        }

        this.dateFormat = column.dateFormat;
        this.constantValue = column.constantValue;
    }
}
