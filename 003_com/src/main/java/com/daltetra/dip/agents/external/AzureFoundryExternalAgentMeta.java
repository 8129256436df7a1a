/*
 * Describes the AZURE_FOUNDRY agent type as a single shared instance. It supplies the type tag, an
 * empty default config, the config class and a new AzureFoundryExternalAgentExecutor for each
 * buildExecutor call.
 */
package com.daltetra.dip.agents.external;

public class AzureFoundryExternalAgentMeta extends ExternalAgentMeta<AzureFoundryExternalAgentConfig> {

    public static final String TYPE = "AZURE_FOUNDRY";
    /**
     * The private constructor makes META the only instance.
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

    @Override
    protected ExternalAgentExecutor<AzureFoundryExternalAgentConfig> buildExecutor() {
        return new AzureFoundryExternalAgentExecutor();
    }
}
