/*
 * Pairs a scope name with an endpoint name. Equality and hashing are value-based, so instances can
 * serve as map keys or set members, and toString gives a readable label.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;

@UIModel
public class ScopeAndEndpoint {
    public @Nonnull String externalEndpointsScopeName;
    public @Nonnull String endpointName;

    public ScopeAndEndpoint(String externalEndpointsScopeName, String endpointName) {
        this.externalEndpointsScopeName = externalEndpointsScopeName;
        this.endpointName = endpointName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScopeAndEndpoint that = (ScopeAndEndpoint) o;
        return Objects.equal(externalEndpointsScopeName, that.externalEndpointsScopeName) && Objects.equal(endpointName, that.endpointName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(externalEndpointsScopeName, endpointName);
    }

    @Override
    public String toString() {
        return String.format("endpoint: %s on scope: %s", endpointName, externalEndpointsScopeName);
    }
}
