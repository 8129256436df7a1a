// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessInlineFunctionConfig {
    private final String description;

    private HarnessInlineFunctionConfig(Builder builder) {
        this.description = builder.description;
    }

    public String description() {
        return description;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.description = description;
        return builder;
    }

    public static final class Builder {
        private String description;

        private Builder() {
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public HarnessInlineFunctionConfig build() {
            return new HarnessInlineFunctionConfig(this);
        }
    }
}
