// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class MetadataConfiguration {
    private final Boolean requireMMDSV2;

    private MetadataConfiguration(Builder builder) {
        this.requireMMDSV2 = builder.requireMMDSV2;
    }

    public Boolean requireMMDSV2() {
        return requireMMDSV2;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.requireMMDSV2 = requireMMDSV2;
        return builder;
    }

    public static final class Builder {
        private Boolean requireMMDSV2;

        private Builder() {
        }

        public Builder requireMMDSV2(Boolean requireMMDSV2) {
            this.requireMMDSV2 = requireMMDSV2;
            return this;
        }

        public MetadataConfiguration build() {
            return new MetadataConfiguration(this);
        }
    }
}
