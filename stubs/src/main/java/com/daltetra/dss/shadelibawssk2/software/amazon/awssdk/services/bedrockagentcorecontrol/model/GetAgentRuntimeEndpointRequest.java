// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Immutable request naming a runtime id and an endpoint name through Builder; unlike the SDK, it
 * extends no SDK request base and keeps Object's equals.
 */
public final class GetAgentRuntimeEndpointRequest {
    private final String agentRuntimeId;
    private final String endpointName;

    private GetAgentRuntimeEndpointRequest(Builder builder) {
        this.agentRuntimeId = builder.agentRuntimeId;
        this.endpointName = builder.endpointName;
    }

    public String agentRuntimeId() {
        return agentRuntimeId;
    }

    public String endpointName() {
        return endpointName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.agentRuntimeId = agentRuntimeId;
        builder.endpointName = endpointName;
        return builder;
    }

    public static final class Builder {
        private String agentRuntimeId;
        private String endpointName;

        private Builder() {
        }

        public Builder agentRuntimeId(String agentRuntimeId) {
            this.agentRuntimeId = agentRuntimeId;
            return this;
        }

        public Builder endpointName(String endpointName) {
            this.endpointName = endpointName;
            return this;
        }

        public GetAgentRuntimeEndpointRequest build() {
            return new GetAgentRuntimeEndpointRequest(this);
        }
    }
}
