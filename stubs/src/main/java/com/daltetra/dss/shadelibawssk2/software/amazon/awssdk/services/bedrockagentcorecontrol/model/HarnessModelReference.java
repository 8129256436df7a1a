// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessModelReference {
    private final String modelId;

    private HarnessModelReference(Builder builder) {
        this.modelId = builder.modelId;
    }

    public String modelId() {
        return modelId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.modelId = modelId;
        return builder;
    }

    public static final class Builder {
        private String modelId;

        private Builder() {
        }

        public Builder modelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public HarnessModelReference build() {
            return new HarnessModelReference(this);
        }
    }
}
