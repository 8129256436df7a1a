/*
 * Describes the AZURE_FOUNDRY external agent type through a single shared instance: its type key,
 * its config class, a blank default config and how its executor is built.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection;

public class AzureFoundryExternalAgentMeta extends ExternalAgentMeta<AzureFoundryExternalAgentConfig> {
    public static final String TYPE = "AZURE_FOUNDRY";
    /**
     * The constructor is private, so META is the only instance.
     */
    public static final AzureFoundryExternalAgentMeta META = new AzureFoundryExternalAgentMeta();

    private AzureFoundryExternalAgentMeta() {
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public AzureFoundryExternalAgentConfig createDefaultConfig() {
        return new AzureFoundryExternalAgentConfig();
    }

    @Override
    protected Class<AzureFoundryExternalAgentConfig> configClass() {
        return AzureFoundryExternalAgentConfig.class;
    }

    /**
     * The connection and network settings passed in are not handed to the executor;
     * AzureFoundryExternalAgentExecutor looks up the connection by the config's connectionName on
     * each query.
     */
    @Override
    protected ExternalAgentExecutor<AzureFoundryExternalAgentConfig> buildExecutor(
            AbstractLLMConnection<?, ?, ?> connection,
            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        return new AzureFoundryExternalAgentExecutor();
    }
}
