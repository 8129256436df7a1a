/*
 * Holds the settings that capture endpoint traffic into tables: the target catalog, schema, table
 * name prefix and an enabled flag. Only code in the same package can build it, because the
 * constructor is package-private.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.NonNull;

public class DatabricksServingEndpointAutoCaptureConfig {

    @SerializedName("catalog_name")
    public @NonNull String catalogName;

    @SerializedName("schema_name")
    public @NonNull String schemaName;

    @SerializedName("table_name_prefix")
    public @NonNull String tableNamePrefix;

    public boolean enabled;

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws a
     * NullPointerException.
     */
    DatabricksServingEndpointAutoCaptureConfig(@NonNull String catalogName, @NonNull String schemaName, @NonNull String tableNamePrefix, @NonNull Boolean enabled) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableNamePrefix = tableNamePrefix;
        this.enabled = enabled;
    }
}
