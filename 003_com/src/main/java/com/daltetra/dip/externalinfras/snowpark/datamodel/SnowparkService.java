/*
 * Immutable description of a Snowflake service: its name, database and schema, an optional compute
 * pool, instance bounds and an endpoint name that is always ENDPOINT_NAME. equals and hashCode
 * cover these fields and are extended by SnowparkDetailedService.
 */
package com.daltetra.dip.externalinfras.snowpark.datamodel;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Contains the information we need about a Snowflake service to deploy DSS capabilities onto it
 */
public class SnowparkService {
    public static final String ENDPOINT_NAME = "prediction-endpoint";
    public final @NonNull String name;
    public final @NonNull String databaseName;
    public final @NonNull String schemaName;
    public final @NonNull String endpointName = ENDPOINT_NAME;
    /**
     * May be null; compared with Objects.equals, so two services without a pool are equal on this
     * field.
     */
    public final @Nullable String computePoolName;
    public final int minInstances;
    public final int maxInstances;


    public SnowparkService(@NonNull String name, @NonNull String databaseName,
                           @NonNull String schemaName,
                           @Nullable String computePoolName, int minInstances, int maxInstances) {
        this.name = name;
        this.databaseName = databaseName;
        this.schemaName = schemaName;
        this.computePoolName = computePoolName;
        this.minInstances = minInstances;
        this.maxInstances = maxInstances;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a SnowparkService never equals a SnowparkDetailedService,
        // even when every shared field matches.
        if (o == null || getClass() != o.getClass()) return false;
        SnowparkService that = (SnowparkService) o;
        return minInstances == that.minInstances && maxInstances == that.maxInstances &&
                name.equals(that.name) && databaseName.equals(that.databaseName) &&
                schemaName.equals(that.schemaName) && ENDPOINT_NAME.equals(that.endpointName) &&
                Objects.equals(computePoolName, that.computePoolName);
    }

    @Override
    public int hashCode() {
        // Uses the constant ENDPOINT_NAME, which is equal to endpointName for every instance, so
        // the hash agrees with equals.
        return Objects.hash(name, databaseName, schemaName, ENDPOINT_NAME, computePoolName, minInstances, maxInstances);
    }

}
