/*
 * A mutable description of a table to create, built through the of factories, which check that
 * tableId is present and schema is non-null; the other fields are set directly. Equality and hash
 * code depend on tableId alone, so two instances with the same id but different schemas are equal.
 * toString serialises the fields to JSON with Gson.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;

public class CreateTableInfo {
    public String tableId;
    public Schema schema;
    public String friendlyName;
    public String description;
    public Long expirationTime;
    public TablePartitioning partitioning;
    public EncryptionConfiguration encryptionConfiguration;

    public static CreateTableInfo of(String tableId, Schema schema) {
        // friendlyName is left null.
        return of(tableId, null, schema);
    }

    public static CreateTableInfo of(String tableId, String friendlyName, Schema schema) {
        // A null or "" tableId throws IllegalArgumentException, and a null schema throws
        // NullPointerException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(tableId), "tableId cannot be null or empty.");
        Preconditions.checkNotNull(schema, "schema cannot be null.");

        CreateTableInfo result = new CreateTableInfo();
        result.tableId = tableId;
        result.schema = schema;
        result.friendlyName = friendlyName;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CreateTableInfo that = (CreateTableInfo) o;
        return tableId != null ? tableId.equals(that.tableId) : that.tableId == null;
    }

    @Override
    public int hashCode() {
        return tableId != null ? tableId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
