/*
 * Registers the Bedrock Agent external-agent type. The singleton META reports type
 * "BEDROCK_AGENT", gives a default BedrockAgentExternalAgentConfig and its class, and builds a new
 * BedrockAgentExternalAgentExecutor on each buildExecutor call.
 */
package com.daltetra.dip.agents.external;

public class BedrockAgentExternalAgentMeta extends ExternalAgentMeta<BedrockAgentExternalAgentConfig> {
    public static final String TYPE = "BEDROCK_AGENT";

    public static final BedrockAgentExternalAgentMeta META = new BedrockAgentExternalAgentMeta();

    /**
     * The private constructor makes META the only instance.
     */
    private BedrockAgentExternalAgentMeta() {
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public BedrockAgentExternalAgentConfig createDefaultConfig() {
        return new BedrockAgentExternalAgentConfig();
    }

    @Override
    protected Class<BedrockAgentExternalAgentConfig> configClass() {
        return BedrockAgentExternalAgentConfig.class;
    }

    @Override
    protected ExternalAgentExecutor<BedrockAgentExternalAgentConfig> buildExecutor() {
        return new BedrockAgentExternalAgentExecutor();
    }
}
