package com.daltetra.dip.externalinfras.snowpark.datamodel;

import org.jspecify.annotations.NonNull;

/**
 * Instance counts and resource requests/limits used to size a {@link SnowparkService}
 */
public class SnowparkMachineConfig {
    /**
     * The defaults give one fixed instance with no resource requests or limits.
     */
    public int minInstances = 1;
    public int maxInstances = 1;
    public @NonNull SnowparkResource requests = new SnowparkResource();
    public @NonNull SnowparkResource limits = new SnowparkResource();
}
