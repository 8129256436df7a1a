/*
 * Describes the BEDROCK_AGENT_CORE agent type through the single META instance. It gives the type
 * tag used in the @PolyJSON mapping, a default config whose fields keep their declared initial
 * values, the config class, and a new BedrockAgentCoreExternalAgentExecutor for each buildExecutor
 * call.
 */
package com.daltetra.dip.agents.external;

public class BedrockAgentCoreExternalAgentMeta extends ExternalAgentMeta<BedrockAgentCoreExternalAgentConfig> {

    public static final String TYPE = "BEDROCK_AGENT_CORE";
    public static final BedrockAgentCoreExternalAgentMeta META = new BedrockAgentCoreExternalAgentMeta();

    private BedrockAgentCoreExternalAgentMeta() {
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public BedrockAgentCoreExternalAgentConfig createDefaultConfig() {
        return new BedrockAgentCoreExternalAgentConfig();
    }

    @Override
    protected Class<BedrockAgentCoreExternalAgentConfig> configClass() {
        return BedrockAgentCoreExternalAgentConfig.class;
    }

    @Override
    protected ExternalAgentExecutor<BedrockAgentCoreExternalAgentConfig> buildExecutor() {
        return new BedrockAgentCoreExternalAgentExecutor();
    }
}
