/*
 * Pairs a saved model version id, marked non-null, with an external endpoint identifier that may
 * be null. Note that the constructor takes the endpoint first and the version id second.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.savedmodels.externalmodelidentifier.ExternalEndpointIdentifier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class UnifiedMonitoringProxySMV {
    public @NonNull FullModelId fullModelId;
    public @Nullable ExternalEndpointIdentifier externalEndpointIdentifier;

    public UnifiedMonitoringProxySMV(ExternalEndpointIdentifier externalEndpointIdentifier, FullModelId fullModelId) {
        this.externalEndpointIdentifier = externalEndpointIdentifier;
        this.fullModelId = fullModelId;
    }
}
