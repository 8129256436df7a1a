// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

public final class HarnessContentBlockDelta {
    private final String text;

    private HarnessContentBlockDelta(Builder builder) {
        this.text = builder.text;
    }

    public String text() {
        return text;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.text = text;
        return builder;
    }

    public static final class Builder {
        private String text;

        private Builder() {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public HarnessContentBlockDelta build() {
            return new HarnessContentBlockDelta(this);
        }
    }
}
