/*
 * Base type for external agent configurations. PolyJSON maps each type string, such as
 * "AZURE_FOUNDRY", to its concrete subclass when configs are read or written as JSON. The base
 * reports no connection, and subclasses that use one override all three connection methods
 * together.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@PolyJSON({
        @Mapping(type = "BEDROCK_AGENT", value = BedrockAgentExternalAgentConfig.class),
        @Mapping(type = "BEDROCK_AGENT_CORE", value = BedrockAgentCoreExternalAgentConfig.class),
        @Mapping(type = "VERTEX_AI", value = VertexExternalAgentConfig.class),
        @Mapping(type = "DATABRICKS_ENDPOINT", value = DatabricksEndpointExternalAgentConfig.class),
        @Mapping(type = "AZURE_FOUNDRY", value = AzureFoundryExternalAgentConfig.class),
        @Mapping(type = "REMOTE_DSS_AGENT", value = RemoteDSSExternalAgentConfig.class),
        @Mapping(type = "SNOWFLAKE_AGENT", value = SnowflakeExternalAgentConfig.class),
        @Mapping(type = "SALESFORCE_AGENTFORCE", value = SalesforceAgentforceExternalAgentConfig.class)
})
@UIModel
public abstract class AbstractExternalAgentConfig {
    public boolean supportsConnection() {
        return false;
    }

    public @Nullable String getConnectionName() {
        return null;
    }

    // Throws unless overridden, so callers should check supportsConnection before setting a name.
    public void setConnectionName(String connectionName) {
        throw new UnsupportedOperationException("This external agent configuration does not use a connection");
    }
}
