/*
 * Describes the Databricks endpoint agent type. One shared META instance reports
 * DATABRICKS_ENDPOINT, supplies new default configs and names the config class that the
 * ExternalAgentMeta base casts to before running queries.
 */
package com.daltetra.dip.agents.external;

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
    protected ExternalAgentExecutor<DatabricksEndpointExternalAgentConfig> buildExecutor() {
        // A new executor is returned on each call. The executor holds no instance fields.
        return new DatabricksEndpointExternalAgentExecutor();
    }

}
