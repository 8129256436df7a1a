/*
 * Lets one fetch task serve any endpoint kind: it needs a queryable name and log text.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import org.jspecify.annotations.NonNull;

public interface EndpointOrigin {
    @NonNull String getExternalEndpointName();

    @NonNull String describeForLogs();
}
