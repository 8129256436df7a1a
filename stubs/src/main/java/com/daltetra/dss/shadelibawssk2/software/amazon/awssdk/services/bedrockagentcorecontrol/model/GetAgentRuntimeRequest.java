// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Immutable request naming a runtime id and a version through Builder; unlike the SDK, it extends
 * no SDK request base and keeps Object's equals.
 */
public final class GetAgentRuntimeRequest {
    private final String agentRuntimeId;
    private final String agentRuntimeVersion;

    private GetAgentRuntimeRequest(Builder builder) {
        this.agentRuntimeId = builder.agentRuntimeId;
        this.agentRuntimeVersion = builder.agentRuntimeVersion;
    }

    public String agentRuntimeId() {
        return agentRuntimeId;
    }

    public String agentRuntimeVersion() {
        return agentRuntimeVersion;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.agentRuntimeId = agentRuntimeId;
        builder.agentRuntimeVersion = agentRuntimeVersion;
        return builder;
    }

    public static final class Builder {
        private String agentRuntimeId;
        private String agentRuntimeVersion;

        private Builder() {
        }

        public Builder agentRuntimeId(String agentRuntimeId) {
            this.agentRuntimeId = agentRuntimeId;
            return this;
        }

        public Builder agentRuntimeVersion(String agentRuntimeVersion) {
            this.agentRuntimeVersion = agentRuntimeVersion;
            return this;
        }

        public GetAgentRuntimeRequest build() {
            return new GetAgentRuntimeRequest(this);
        }
    }
}
