/*
 * Describes the Vertex AI external agent type through one shared instance, META, pairing the type
 * key with VertexExternalAgentConfig. Each buildExecutor call returns a new executor and does not
 * pass on the connection or network settings.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection;

public class VertexExternalAgentMeta extends ExternalAgentMeta<VertexExternalAgentConfig> {

    public static final String TYPE = "VERTEX_AI";

    public static final VertexExternalAgentMeta META = new VertexExternalAgentMeta();

    /**
     * Private, so META stays the only instance of this class.
     */
    private VertexExternalAgentMeta() { /* singleton */ }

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
    protected ExternalAgentExecutor<VertexExternalAgentConfig> buildExecutor(AbstractLLMConnection<?,?,?> connection, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        return new VertexExternalAgentExecutor();
    }
}
