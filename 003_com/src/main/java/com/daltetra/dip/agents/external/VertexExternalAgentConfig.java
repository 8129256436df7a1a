/*
 * Settings for one Vertex AI agent: the connection that supplies credentials and proxy, the
 * protocol to speak (LangChain by default), where the reasoning engine lives, and a network
 * timeout.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class VertexExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public VertexAgentFramework framework = VertexAgentFramework.LANGCHAIN;
    public String projectId;
    public String region;
    public String reasoningEngineId;
    /**
     * Seconds. When zero or negative, the executor leaves the read timeout at 0 and uses a 30
     * second connect timeout.
     */
    public int networkTimeoutSec;

    /**
     * Selects the request body shape and the response parsing: ADK sends the latest message inside
     * a session and reads content parts, while LangChain sends the message history and reads the
     * output field.
     */
    public enum VertexAgentFramework {
        LANGCHAIN,
        ADK
    }
}
