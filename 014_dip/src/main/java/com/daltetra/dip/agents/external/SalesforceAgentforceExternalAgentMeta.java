/*
 * Describes the Salesforce Agentforce external agent type through one shared instance, META, which
 * the private constructor keeps as the only one. It names the type with the TYPE string, reports
 * the config class, and hands out a fresh default config and a fresh executor on each call.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection;

public class SalesforceAgentforceExternalAgentMeta extends ExternalAgentMeta<SalesforceAgentforceExternalAgentConfig> {

    public static final String TYPE = "SALESFORCE_AGENTFORCE";

    public static final SalesforceAgentforceExternalAgentMeta META = new SalesforceAgentforceExternalAgentMeta();

    private SalesforceAgentforceExternalAgentMeta() {}

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SalesforceAgentforceExternalAgentConfig createDefaultConfig() {
        // A new object on every call, so changing one returned config leaves the others untouched.
        return new SalesforceAgentforceExternalAgentConfig();
    }

    @Override
    protected Class<SalesforceAgentforceExternalAgentConfig> configClass() {
        return SalesforceAgentforceExternalAgentConfig.class;
    }

    @Override
    protected ExternalAgentExecutor<SalesforceAgentforceExternalAgentConfig> buildExecutor(
            AbstractLLMConnection<?, ?, ?> connection,
            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        return new SalesforceAgentforceExternalAgentExecutor();
    }
}
