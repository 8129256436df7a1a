package com.daltetra.dip.externalinfras.snowpark.datamodel;

import org.jspecify.annotations.NonNull;

/**
 * Contains the information we need about a registered Snowflake user-defined-function
 */
public class SnowparkDeployedUserFunction {
    public final @NonNull String name;
    public final @NonNull String schemaName;

    /**
     * A function is identified by its name together with its schema name.
     */
    public SnowparkDeployedUserFunction(@NonNull String name, @NonNull String schemaName) {
        this.name = name;
        this.schemaName = schemaName;
    }
}
