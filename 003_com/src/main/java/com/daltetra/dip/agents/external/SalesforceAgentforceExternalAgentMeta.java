/*
 * Singleton metadata for the Salesforce Agentforce agent type, linking its type string to its
 * config class, a fresh default config and its executor.
 */
package com.daltetra.dip.agents.external;

public class SalesforceAgentforceExternalAgentMeta extends ExternalAgentMeta<SalesforceAgentforceExternalAgentConfig> {
    public static final String TYPE = "SALESFORCE_AGENTFORCE";
    public static final SalesforceAgentforceExternalAgentMeta META = new SalesforceAgentforceExternalAgentMeta();

    /**
     * A private constructor keeps META the only instance.
     */
    private SalesforceAgentforceExternalAgentMeta() {}

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Defaults come from field initializers, so networkTimeoutSec starts at 900.
     */
    @Override
    public SalesforceAgentforceExternalAgentConfig createDefaultConfig() {
        return new SalesforceAgentforceExternalAgentConfig();
    }

    @Override
    protected Class<SalesforceAgentforceExternalAgentConfig> configClass() {
        return SalesforceAgentforceExternalAgentConfig.class;
    }

    @Override
    protected ExternalAgentExecutor<SalesforceAgentforceExternalAgentConfig> buildExecutor() {
        return new SalesforceAgentforceExternalAgentExecutor();
    }
}
