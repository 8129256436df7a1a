/*
 * Registers the Vertex AI agent type through one shared instance, reachable only via META because
 * the constructor is private. It reports the type key VERTEX_AI, creates a default
 * VertexExternalAgentConfig (LangChain framework), exposes that config class, and builds a
 * VertexExternalAgentExecutor to run queries.
 */
package com.daltetra.dip.agents.external;

public class VertexExternalAgentMeta extends ExternalAgentMeta<VertexExternalAgentConfig> {

    public static final String TYPE = "VERTEX_AI";
    public static final VertexExternalAgentMeta META = new VertexExternalAgentMeta();

    private VertexExternalAgentMeta() {
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public VertexExternalAgentConfig createDefaultConfig() {
        return new VertexExternalAgentConfig();
    }

    @Override
    protected Class<VertexExternalAgentConfig> configClass() {
        return VertexExternalAgentConfig.class;
    }

    @Override
    protected ExternalAgentExecutor<VertexExternalAgentConfig> buildExecutor() {
        return new VertexExternalAgentExecutor();
    }
}
