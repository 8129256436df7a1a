// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class GetResourcePolicyResponse {
    private final String policy;

    private GetResourcePolicyResponse(Builder builder) {
        this.policy = builder.policy;
    }

    public String policy() {
        return policy;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.policy = policy;
        return builder;
    }

    public static final class Builder {
        private String policy;

        private Builder() {
        }

        public Builder policy(String policy) {
            this.policy = policy;
            return this;
        }

        public GetResourcePolicyResponse build() {
            return new GetResourcePolicyResponse(this);
        }
    }
}
