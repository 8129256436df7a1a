// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class ContainerConfiguration {
    private final String containerUri;

    private ContainerConfiguration(Builder builder) {
        this.containerUri = builder.containerUri;
    }

    public String containerUri() {
        return containerUri;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.containerUri = containerUri;
        return builder;
    }

    public static final class Builder {
        private String containerUri;

        private Builder() {
        }

        public Builder containerUri(String containerUri) {
            this.containerUri = containerUri;
            return this;
        }

        public ContainerConfiguration build() {
            return new ContainerConfiguration(this);
        }
    }
}
