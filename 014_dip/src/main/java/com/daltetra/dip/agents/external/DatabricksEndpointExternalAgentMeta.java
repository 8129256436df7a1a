/*
 * Describes the Databricks endpoint agent type through the singleton META. It reports the type
 * DATABRICKS_ENDPOINT, creates empty default configs and builds a new executor for each query. The
 * passed connection and network settings are ignored, because the executor looks up its own
 * connection from config.connectionName.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection;

public class DatabricksEndpointExternalAgentMeta extends ExternalAgentMeta<DatabricksEndpointExternalAgentConfig> {
    public static final String TYPE = "DATABRICKS_ENDPOINT";
    public static final DatabricksEndpointExternalAgentMeta META = new DatabricksEndpointExternalAgentMeta();

    private DatabricksEndpointExternalAgentMeta() {
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public DatabricksEndpointExternalAgentConfig createDefaultConfig() {
        return new DatabricksEndpointExternalAgentConfig();
    }

    @Override
    protected Class<DatabricksEndpointExternalAgentConfig> configClass() {
        return DatabricksEndpointExternalAgentConfig.class;
    }

    @Override
    protected ExternalAgentExecutor<DatabricksEndpointExternalAgentConfig> buildExecutor(
        AbstractLLMConnection<?, ?, ?> connection,
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings
    ) {
        return new DatabricksEndpointExternalAgentExecutor();
    }
}
