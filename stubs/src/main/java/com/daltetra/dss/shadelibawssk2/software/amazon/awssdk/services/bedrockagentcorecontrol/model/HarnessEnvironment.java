// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessEnvironment {
    private final HarnessAgentCoreRuntimeEnvironment agentCoreRuntimeEnvironment;

    private HarnessEnvironment(Builder builder) {
        this.agentCoreRuntimeEnvironment = builder.agentCoreRuntimeEnvironment;
    }

    public HarnessAgentCoreRuntimeEnvironment agentCoreRuntimeEnvironment() {
        return agentCoreRuntimeEnvironment;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.agentCoreRuntimeEnvironment = agentCoreRuntimeEnvironment;
        return builder;
    }

    public static final class Builder {
        private HarnessAgentCoreRuntimeEnvironment agentCoreRuntimeEnvironment;

        private Builder() {
        }

        public Builder agentCoreRuntimeEnvironment(HarnessAgentCoreRuntimeEnvironment agentCoreRuntimeEnvironment) {
            this.agentCoreRuntimeEnvironment = agentCoreRuntimeEnvironment;
            return this;
        }

        public HarnessEnvironment build() {
            return new HarnessEnvironment(this);
        }
    }
}
