/*
 * Declares the Bedrock AgentCore configuration, identified by TYPE and defaulting to the RUNTIME
 * kind, with nullable runtime, harness, memory and system-prompt fields.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class PlatformDeclaredBedrockAgentCoreConfiguration extends PlatformDeclaredAgentConfiguration {
    public static final String TYPE = "BEDROCK_AGENT_CORE";

    public BedrockKnownAgent.AgentCoreKind platformAgentCoreKind = BedrockKnownAgent.AgentCoreKind.RUNTIME;

    @Nullable @UINullable public String platformRuntimeId;
    @Nullable @UINullable public String platformRuntimeEndpointId;

    @Nullable @UINullable public String platformHarnessId;
    @Nullable @UINullable public String platformHarnessEndpointName;

    @Nullable @UINullable public String platformMemoryRef;
    @Nullable @UINullable public Boolean platformHasSystemPrompt;

    /**
     * Starts as an empty list rather than null, so callers can add to it or iterate it without a
     * null check.
     */
    public List<String> platformAllowedTools = new ArrayList<String>();
}
