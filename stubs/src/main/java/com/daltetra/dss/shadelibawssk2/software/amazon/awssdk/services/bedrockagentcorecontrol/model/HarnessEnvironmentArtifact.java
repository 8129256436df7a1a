// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessEnvironmentArtifact {
    private final ContainerConfiguration containerConfiguration;

    private HarnessEnvironmentArtifact(Builder builder) {
        this.containerConfiguration = builder.containerConfiguration;
    }

    public ContainerConfiguration containerConfiguration() {
        return containerConfiguration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.containerConfiguration = containerConfiguration;
        return builder;
    }

    public static final class Builder {
        private ContainerConfiguration containerConfiguration;

        private Builder() {
        }

        public Builder containerConfiguration(ContainerConfiguration containerConfiguration) {
            this.containerConfiguration = containerConfiguration;
            return this;
        }

        public HarnessEnvironmentArtifact build() {
            return new HarnessEnvironmentArtifact(this);
        }
    }
}
