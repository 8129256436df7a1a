/*
 * Identifies an endpoint by id, host and name, with value equality built from host and endpoint
 * name.
 */
package com.daltetra.dip.savedmodels.externalmodelidentifier;

import java.util.Objects;

public class DatabricksEndpointIdentifier extends ExternalEndpointIdentifier {
    /**
     * Key that selects this class through the "protocol" mapping on ExternalEndpointIdentifier.
     */
    public static final String NAME = "databricks";

    public String endpointId;
    public String host;
    public String endpointName;

    public DatabricksEndpointIdentifier() {}

    public DatabricksEndpointIdentifier(String endpointId, String host, String endpointName) {
        this.endpointId = endpointId;
        this.host = host;
        this.endpointName = endpointName;
    }

    /**
     * endpointId takes no part here or in hashCode, so instances that differ only in endpointId
     * are equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DatabricksEndpointIdentifier that = (DatabricksEndpointIdentifier) o;
        return Objects.equals(host, that.host) &&
                Objects.equals(endpointName, that.endpointName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, endpointName);
    }
}
