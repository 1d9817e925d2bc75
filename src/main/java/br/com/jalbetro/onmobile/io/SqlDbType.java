package br.com.jalbetro.onmobile.io;

/**
 * Field types of the import layouts.
 */
public enum SqlDbType {
    NVarChar,
    NChar,
    Int,
    SmallInt,
    Float,
    DateTime
}
