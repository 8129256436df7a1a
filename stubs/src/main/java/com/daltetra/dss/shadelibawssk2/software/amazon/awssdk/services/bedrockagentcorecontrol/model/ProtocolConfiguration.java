// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class ProtocolConfiguration {
    private final String serverProtocol;

    private ProtocolConfiguration(Builder builder) {
        this.serverProtocol = builder.serverProtocol;
    }

    public String serverProtocolAsString() {
        return serverProtocol;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.serverProtocol = serverProtocol;
        return builder;
    }

    public static final class Builder {
        private String serverProtocol;

        private Builder() {
        }

        public Builder serverProtocol(String serverProtocol) {
            this.serverProtocol = serverProtocol;
            return this;
        }

        public ProtocolConfiguration build() {
            return new ProtocolConfiguration(this);
        }
    }
}
