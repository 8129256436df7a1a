package com.daltetra.dip.externalinfras.snowpark.datamodel;

import org.jspecify.annotations.NonNull;

/**
 * Contains the information we need about a Snowflake compute pool for code env and service creation
 */
public class SnowparkComputePool {
    public final @NonNull String name;
    public final @NonNull String state;

    /**
     * Both values are kept exactly as given; the state is raw text, not checked against any fixed
     * set.
     */
    public SnowparkComputePool(@NonNull String name, @NonNull String state) {
        this.name = name;
        this.state = state;
    }
}
