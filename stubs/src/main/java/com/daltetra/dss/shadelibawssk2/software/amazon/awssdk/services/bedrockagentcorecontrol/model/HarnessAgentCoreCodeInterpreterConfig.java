// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessAgentCoreCodeInterpreterConfig {
    private final String codeInterpreterArn;

    private HarnessAgentCoreCodeInterpreterConfig(Builder builder) {
        this.codeInterpreterArn = builder.codeInterpreterArn;
    }

    public String codeInterpreterArn() {
        return codeInterpreterArn;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.codeInterpreterArn = codeInterpreterArn;
        return builder;
    }

    public static final class Builder {
        private String codeInterpreterArn;

        private Builder() {
        }

        public Builder codeInterpreterArn(String codeInterpreterArn) {
            this.codeInterpreterArn = codeInterpreterArn;
            return this;
        }

        public HarnessAgentCoreCodeInterpreterConfig build() {
            return new HarnessAgentCoreCodeInterpreterConfig(this);
        }
    }
}
