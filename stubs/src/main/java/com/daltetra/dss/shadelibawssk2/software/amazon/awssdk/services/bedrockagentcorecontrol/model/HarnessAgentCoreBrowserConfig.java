// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessAgentCoreBrowserConfig {
    private final String browserArn;

    private HarnessAgentCoreBrowserConfig(Builder builder) {
        this.browserArn = builder.browserArn;
    }

    public String browserArn() {
        return browserArn;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.browserArn = browserArn;
        return builder;
    }

    public static final class Builder {
        private String browserArn;

        private Builder() {
        }

        public Builder browserArn(String browserArn) {
            this.browserArn = browserArn;
            return this;
        }

        public HarnessAgentCoreBrowserConfig build() {
            return new HarnessAgentCoreBrowserConfig(this);
        }
    }
}
