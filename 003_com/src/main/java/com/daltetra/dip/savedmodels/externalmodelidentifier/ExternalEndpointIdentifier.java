/*
 * Serves as the common base for endpoint identifiers; the annotation ties each subclass's NAME
 * constant to its class under the "protocol" type property, so a stored value names the subclass
 * to build.
 */
package com.daltetra.dip.savedmodels.externalmodelidentifier;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON(typeProperty = "protocol", value = {
        @Mapping(type = AzureMLEndpointIdentifier.NAME, value = AzureMLEndpointIdentifier.class),
        @Mapping(type = SagemakerEndpointIdentifier.NAME, value = SagemakerEndpointIdentifier.class),
        @Mapping(type = SnowparkEndpointIdentifier.NAME, value = SnowparkEndpointIdentifier.class),
        @Mapping(type = VertexAIEndpointIdentifier.NAME, value = VertexAIEndpointIdentifier.class),
        @Mapping(type = DatabricksEndpointIdentifier.NAME, value = DatabricksEndpointIdentifier.class)
})
public abstract class ExternalEndpointIdentifier {

    // Declared abstract so every subclass must supply its own value equality instead of inheriting
    // identity.
    @Override
    public abstract boolean equals(Object o);
    @Override
    public abstract int hashCode();
}
