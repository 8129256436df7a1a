// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessAgentCoreGatewayConfig {
    private final String gatewayArn;

    private HarnessAgentCoreGatewayConfig(Builder builder) {
        this.gatewayArn = builder.gatewayArn;
    }

    public String gatewayArn() {
        return gatewayArn;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.gatewayArn = gatewayArn;
        return builder;
    }

    public static final class Builder {
        private String gatewayArn;

        private Builder() {
        }

        public Builder gatewayArn(String gatewayArn) {
            this.gatewayArn = gatewayArn;
            return this;
        }

        public HarnessAgentCoreGatewayConfig build() {
            return new HarnessAgentCoreGatewayConfig(this);
        }
    }
}
