// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessVersionSummary {
    private final String harnessVersion;

    private HarnessVersionSummary(Builder builder) {
        this.harnessVersion = builder.harnessVersion;
    }

    public String harnessVersion() {
        return harnessVersion;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.harnessVersion = harnessVersion;
        return builder;
    }

    public static final class Builder {
        private String harnessVersion;

        private Builder() {
        }

        public Builder harnessVersion(String harnessVersion) {
            this.harnessVersion = harnessVersion;
            return this;
        }

        public HarnessVersionSummary build() {
            return new HarnessVersionSummary(this);
        }
    }
}
