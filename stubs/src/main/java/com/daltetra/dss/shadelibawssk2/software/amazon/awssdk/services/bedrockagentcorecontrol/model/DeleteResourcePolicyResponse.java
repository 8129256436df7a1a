// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class DeleteResourcePolicyResponse {
    private DeleteResourcePolicyResponse(Builder builder) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public DeleteResourcePolicyResponse build() {
            return new DeleteResourcePolicyResponse(this);
        }
    }
}
