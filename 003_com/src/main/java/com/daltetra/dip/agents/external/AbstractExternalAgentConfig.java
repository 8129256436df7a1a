/*
 * Declares the common base type for all external agent configurations, with no fields of its own.
 * The @PolyJSON mappings pair each type tag string with one concrete config subclass, so a
 * configuration's tag picks which subclass holds its settings. Each Meta class exposes the same
 * tag through TYPE.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * The AZURE_FOUNDRY and BEDROCK_AGENT_CORE tags here must stay equal to the TYPE constants of the
 * matching Meta classes.
 */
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
}
