/*
 * Identifies an endpoint by project id, region and endpoint id, with equality and hash over all
 * three so instances behave as map keys and set members.
 */
package com.daltetra.dip.savedmodels.externalmodelidentifier;

import java.util.Objects;

public class VertexAIEndpointIdentifier extends ExternalEndpointIdentifier {
    public static final String NAME = "vertex-ai";

    public String projectId;
    public String region;
    public String endpointId;

    /**
     * Leaves all fields null; two such instances are equal.
     */
    public VertexAIEndpointIdentifier() {}

    /**
     * Arguments are stored as given, with no check on format or null.
     */
    public VertexAIEndpointIdentifier(String projectId, String region, String endpointId) {
        this.projectId = projectId;
        this.region = region;
        this.endpointId = endpointId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VertexAIEndpointIdentifier that = (VertexAIEndpointIdentifier) o;
        return Objects.equals(projectId, that.projectId) &&
                Objects.equals(region, that.region) &&
                Objects.equals(endpointId, that.endpointId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectId, region, endpointId);
    }
}
