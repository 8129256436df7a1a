/*
 * Identifies an endpoint by a single ARN string; two instances are equal exactly when their ARNs
 * are equal, null included.
 */
package com.daltetra.dip.savedmodels.externalmodelidentifier;

import java.util.Objects;

public class SagemakerEndpointIdentifier extends ExternalEndpointIdentifier {
    public static final String NAME = "sagemaker";

    public String endpointArn;

    /**
     * Leaves endpointArn null; such instances equal each other and share one hash.
     */
    public SagemakerEndpointIdentifier() {}

    public SagemakerEndpointIdentifier(String endpointArn) {
        this.endpointArn = endpointArn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SagemakerEndpointIdentifier that = (SagemakerEndpointIdentifier) o;
        return Objects.equals(endpointArn, that.endpointArn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpointArn);
    }
}
