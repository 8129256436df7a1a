// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Holds two optional memory references, each null when unset. The builder has no Consumer
 * overloads, and the class keeps Object's equals, hashCode and toString, unlike SDK-generated
 * models.
 */
public final class HarnessMemoryConfiguration {
    private final HarnessMemoryReference agentCoreMemoryConfiguration;
    private final HarnessMemoryReference managedMemoryConfiguration;

    private HarnessMemoryConfiguration(Builder builder) {
        this.agentCoreMemoryConfiguration = builder.agentCoreMemoryConfiguration;
        this.managedMemoryConfiguration = builder.managedMemoryConfiguration;
    }

    public HarnessMemoryReference agentCoreMemoryConfiguration() {
        return agentCoreMemoryConfiguration;
    }

    public HarnessMemoryReference managedMemoryConfiguration() {
        return managedMemoryConfiguration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.agentCoreMemoryConfiguration = agentCoreMemoryConfiguration;
        builder.managedMemoryConfiguration = managedMemoryConfiguration;
        return builder;
    }

    public static final class Builder {
        private HarnessMemoryReference agentCoreMemoryConfiguration;
        private HarnessMemoryReference managedMemoryConfiguration;

        private Builder() {
        }

        public Builder agentCoreMemoryConfiguration(HarnessMemoryReference agentCoreMemoryConfiguration) {
            this.agentCoreMemoryConfiguration = agentCoreMemoryConfiguration;
            return this;
        }

        public Builder managedMemoryConfiguration(HarnessMemoryReference managedMemoryConfiguration) {
            this.managedMemoryConfiguration = managedMemoryConfiguration;
            return this;
        }

        public HarnessMemoryConfiguration build() {
            return new HarnessMemoryConfiguration(this);
        }
    }
}
