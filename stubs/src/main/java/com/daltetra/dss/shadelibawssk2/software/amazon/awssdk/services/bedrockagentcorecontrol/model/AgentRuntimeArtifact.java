// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Unlike SDK model classes, equals, hashCode and toString are not overridden, so matching fields
 * don't make instances equal.
 */
public final class AgentRuntimeArtifact {
    private final ContainerConfiguration containerConfiguration;
    private final CodeConfiguration codeConfiguration;

    private AgentRuntimeArtifact(Builder builder) {
        this.containerConfiguration = builder.containerConfiguration;
        this.codeConfiguration = builder.codeConfiguration;
    }

    public ContainerConfiguration containerConfiguration() {
        return containerConfiguration;
    }

    public CodeConfiguration codeConfiguration() {
        return codeConfiguration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.containerConfiguration = containerConfiguration;
        builder.codeConfiguration = codeConfiguration;
        return builder;
    }

    public static final class Builder {
        private ContainerConfiguration containerConfiguration;
        private CodeConfiguration codeConfiguration;

        private Builder() {
        }

        public Builder containerConfiguration(ContainerConfiguration containerConfiguration) {
            this.containerConfiguration = containerConfiguration;
            return this;
        }

        public Builder codeConfiguration(CodeConfiguration codeConfiguration) {
            this.codeConfiguration = codeConfiguration;
            return this;
        }

        public AgentRuntimeArtifact build() {
            return new AgentRuntimeArtifact(this);
        }
    }
}
