// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessMemoryReference {
    private final String arn;

    private HarnessMemoryReference(Builder builder) {
        this.arn = builder.arn;
    }

    public String arn() {
        return arn;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.arn = arn;
        return builder;
    }

    public static final class Builder {
        private String arn;

        private Builder() {
        }

        public Builder arn(String arn) {
            this.arn = arn;
            return this;
        }

        public HarnessMemoryReference build() {
            return new HarnessMemoryReference(this);
        }
    }
}
