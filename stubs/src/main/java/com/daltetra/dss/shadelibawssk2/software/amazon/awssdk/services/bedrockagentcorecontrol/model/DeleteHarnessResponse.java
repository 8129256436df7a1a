// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class DeleteHarnessResponse {
    private DeleteHarnessResponse(Builder builder) {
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

        public DeleteHarnessResponse build() {
            return new DeleteHarnessResponse(this);
        }
    }
}
