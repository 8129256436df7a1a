/*
 * Runtime state of a service: whether it is enabled, its active generations mapping and an
 * optional main endpoint id.
 */
package com.daltetra.lambda.model.serverconfig;

import org.jspecify.annotations.Nullable;

public class ServiceState {
    public boolean enabled;
    public GenerationsMapping activeMapping;
    public @Nullable String mainEndpointId;
}
