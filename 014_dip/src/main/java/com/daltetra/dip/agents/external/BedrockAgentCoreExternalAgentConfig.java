/*
 * Settings for an external agent on Bedrock AgentCore: the connection to use, whether a runtime or
 * a harness is addressed along with its ARN and endpoint, whether the user id is forwarded, and a
 * network timeout.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

@UIModel
public class BedrockAgentCoreExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public enum AgentCoreKind {
        RUNTIME, HARNESS
    }

    /**
     * The fields below are grouped by kind, runtime fields first and then harness fields; RUNTIME
     * is the default kind.
     */
    @JSON.IgnoreDefaultValueForHash("RUNTIME")
    public AgentCoreKind agentCoreKind = AgentCoreKind.RUNTIME;

    // AgentCore Runtime variant
    @UINullable
    public String agentRuntimeArn;
    /**
     * Each JSON.IgnoreDefaultValueForHash annotation here repeats its field's initial value as a
     * string.
     */
    @JSON.IgnoreDefaultValueForHash("DEFAULT")
    @UINullable
    public String agentRuntimeEndpointName = "DEFAULT";

    // AgentCore Harness variant
    @UINullable
    public String harnessArn;
    @UINullable
    public String harnessEndpointName;

    @JSON.IgnoreDefaultValueForHash("true")
    public boolean forwardDssUserId = true;

    /**
     * Left at 0 unless set.
     */
    public int networkTimeoutSec;

    @Override
    public boolean supportsConnection() {
        return true;
    }

    @Override
    public @Nullable String getConnectionName() {
        return connectionName;
    }

    @Override
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }
}
