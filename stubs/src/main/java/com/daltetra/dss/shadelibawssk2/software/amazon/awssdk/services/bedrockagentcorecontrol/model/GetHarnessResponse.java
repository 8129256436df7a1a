// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class GetHarnessResponse {
    private final Harness harness;

    private GetHarnessResponse(Builder builder) {
        this.harness = builder.harness;
    }

    public Harness harness() {
        return harness;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.harness = harness;
        return builder;
    }

    public static final class Builder {
        private Harness harness;

        private Builder() {
        }

        public Builder harness(Harness harness) {
            this.harness = harness;
            return this;
        }

        public GetHarnessResponse build() {
            return new GetHarnessResponse(this);
        }
    }
}
