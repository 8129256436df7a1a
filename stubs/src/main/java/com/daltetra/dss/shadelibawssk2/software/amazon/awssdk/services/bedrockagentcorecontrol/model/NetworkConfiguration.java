// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Unlike the SDK model, this stub lacks the enum-typed networkMode getter and value-based equals,
 * hashCode and toString; instances compare by identity.
 */
public final class NetworkConfiguration {
    private final String networkMode;
    private final VpcConfig networkModeConfig;

    private NetworkConfiguration(Builder builder) {
        this.networkMode = builder.networkMode;
        this.networkModeConfig = builder.networkModeConfig;
    }

    public String networkModeAsString() {
        return networkMode;
    }

    public VpcConfig networkModeConfig() {
        return networkModeConfig;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.networkMode = networkMode;
        builder.networkModeConfig = networkModeConfig;
        return builder;
    }

    public static final class Builder {
        private String networkMode;
        private VpcConfig networkModeConfig;

        private Builder() {
        }

        public Builder networkMode(String networkMode) {
            this.networkMode = networkMode;
            return this;
        }

        public Builder networkModeConfig(VpcConfig networkModeConfig) {
            this.networkModeConfig = networkModeConfig;
            return this;
        }

        public NetworkConfiguration build() {
            return new NetworkConfiguration(this);
        }
    }
}
