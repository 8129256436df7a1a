/*
 * Holds a Vertex AI external agent's settings as public fields, exposed as a UI model. It reports
 * that it takes a connection, which is read and written through connectionName; framework starts
 * as LANGCHAIN and networkTimeoutSec as 0.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class VertexExternalAgentConfig extends AbstractExternalAgentConfig {

    public enum VertexAgentFramework { LANGCHAIN, ADK }

    public String connectionName;
    public VertexAgentFramework framework = VertexAgentFramework.LANGCHAIN;
    public String projectId;
    public String region;
    public String reasoningEngineId;
    public int networkTimeoutSec;

    @Override
    public boolean supportsConnection() { return true; }

    @Override
    public @Nullable String getConnectionName() { return connectionName; }

    @Override
    public void setConnectionName(String connectionName) { this.connectionName = connectionName; }
}
