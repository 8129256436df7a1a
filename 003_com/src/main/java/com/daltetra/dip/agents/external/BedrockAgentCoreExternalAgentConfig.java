/*
 * Holds the settings for a Bedrock AgentCore agent, which is either a RUNTIME or a HARNESS kind,
 * each with its own ARN and endpoint-name pair. Several fields have initial values, and their
 * IgnoreDefaultValueForHash annotations repeat those same values.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class BedrockAgentCoreExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;

    /**
     * The annotation value "RUNTIME" must stay equal to the initializer below.
     */
    @JSON.IgnoreDefaultValueForHash("RUNTIME")
    public AgentCoreKind agentCoreKind = AgentCoreKind.RUNTIME;

    @UINullable
    public String agentRuntimeArn;

    @JSON.IgnoreDefaultValueForHash("DEFAULT")
    @UINullable
    public String agentRuntimeEndpointName = "DEFAULT";

    @UINullable
    public String harnessArn;

    @UINullable
    public String harnessEndpointName;

    @JSON.IgnoreDefaultValueForHash("true")
    public boolean forwardDssUserId = true;

    /**
     * As an int with no initializer, this defaults to 0.
     */
    public int networkTimeoutSec;

    public static enum AgentCoreKind {
        RUNTIME,
        HARNESS
    }
}
