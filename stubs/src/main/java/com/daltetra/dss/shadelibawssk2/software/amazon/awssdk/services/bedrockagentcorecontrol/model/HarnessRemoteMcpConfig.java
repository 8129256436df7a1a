// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessRemoteMcpConfig {
    private final String url;

    private HarnessRemoteMcpConfig(Builder builder) {
        this.url = builder.url;
    }

    public String url() {
        return url;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.url = url;
        return builder;
    }

    public static final class Builder {
        private String url;

        private Builder() {
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public HarnessRemoteMcpConfig build() {
            return new HarnessRemoteMcpConfig(this);
        }
    }
}
