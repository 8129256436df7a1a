// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Builder-made request of two strings; this stub lacks overrideConfiguration, equals, hashCode and
 * toString, which SDK requests carry, so equal requests compare unequal.
 */
public final class ListAgentRuntimeEndpointsRequest {
    private final String agentRuntimeId;
    private final String nextToken;

    private ListAgentRuntimeEndpointsRequest(Builder builder) {
        this.agentRuntimeId = builder.agentRuntimeId;
        this.nextToken = builder.nextToken;
    }

    public String agentRuntimeId() {
        return agentRuntimeId;
    }

    public String nextToken() {
        return nextToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.agentRuntimeId = agentRuntimeId;
        builder.nextToken = nextToken;
        return builder;
    }

    public static final class Builder {
        private String agentRuntimeId;
        private String nextToken;

        private Builder() {
        }

        public Builder agentRuntimeId(String agentRuntimeId) {
            this.agentRuntimeId = agentRuntimeId;
            return this;
        }

        public Builder nextToken(String nextToken) {
            this.nextToken = nextToken;
            return this;
        }

        public ListAgentRuntimeEndpointsRequest build() {
            return new ListAgentRuntimeEndpointsRequest(this);
        }
    }
}
