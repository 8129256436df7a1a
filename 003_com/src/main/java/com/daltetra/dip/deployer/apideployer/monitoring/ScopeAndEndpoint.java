/*
 * Value object naming an external endpoint by the scope it lives in plus its endpoint name, usable
 * wherever an EndpointOrigin is expected. Equality and hashing cover both fields, so two instances
 * with the same scope and endpoint name are interchangeable as map or set keys.
 * getExternalEndpointName returns only the endpoint name, and the log description reuses toString.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Objects;

import org.jspecify.annotations.NonNull;

@UIModel
public class ScopeAndEndpoint implements EndpointOrigin {
    public @NonNull String externalEndpointsScopeName;
    public @NonNull String endpointName;

    public ScopeAndEndpoint(@NonNull String externalEndpointsScopeName, @NonNull String endpointName) {
        this.externalEndpointsScopeName = externalEndpointsScopeName;
        this.endpointName = endpointName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScopeAndEndpoint that = (ScopeAndEndpoint) o;
        return Objects.equal(externalEndpointsScopeName, that.externalEndpointsScopeName) &&
            Objects.equal(endpointName, that.endpointName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(externalEndpointsScopeName, endpointName);
    }

    @Override
    public String toString() {
        // Endpoint name comes first, e.g. endpoint "predict" on scope "prod" renders as "endpoint:
        // predict on scope: prod".
        return String.format("endpoint: %s on scope: %s", endpointName, externalEndpointsScopeName);
    }

    @Override
    public @NonNull String getExternalEndpointName() {
        return endpointName;
    }

    @Override
    public @NonNull String describeForLogs() {
        return this.toString();
    }
}
