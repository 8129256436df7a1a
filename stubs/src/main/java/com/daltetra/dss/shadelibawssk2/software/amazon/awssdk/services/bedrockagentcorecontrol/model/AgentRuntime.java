// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Unlike SDK model classes, equals, hashCode and toString are not overridden, so matching fields
 * don't make instances equal.
 */
public final class AgentRuntime {
    private final String agentRuntimeId;
    private final String agentRuntimeArn;
    private final String agentRuntimeName;
    private final String agentRuntimeVersion;
    private final String status;

    private AgentRuntime(Builder builder) {
        this.agentRuntimeId = builder.agentRuntimeId;
        this.agentRuntimeArn = builder.agentRuntimeArn;
        this.agentRuntimeName = builder.agentRuntimeName;
        this.agentRuntimeVersion = builder.agentRuntimeVersion;
        this.status = builder.status;
    }

    public String agentRuntimeId() {
        return agentRuntimeId;
    }

    public String agentRuntimeArn() {
        return agentRuntimeArn;
    }

    public String agentRuntimeName() {
        return agentRuntimeName;
    }

    public String agentRuntimeVersion() {
        return agentRuntimeVersion;
    }

    /**
     * Only the raw string is offered; the SDK also has status(), which maps it to an enum.
     */
    public String statusAsString() {
        return status;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.agentRuntimeId = agentRuntimeId;
        builder.agentRuntimeArn = agentRuntimeArn;
        builder.agentRuntimeName = agentRuntimeName;
        builder.agentRuntimeVersion = agentRuntimeVersion;
        builder.status = status;
        return builder;
    }

    public static final class Builder {
        private String agentRuntimeId;
        private String agentRuntimeArn;
        private String agentRuntimeName;
        private String agentRuntimeVersion;
        private String status;

        private Builder() {
        }

        public Builder agentRuntimeId(String agentRuntimeId) {
            this.agentRuntimeId = agentRuntimeId;
            return this;
        }

        public Builder agentRuntimeArn(String agentRuntimeArn) {
            this.agentRuntimeArn = agentRuntimeArn;
            return this;
        }

        public Builder agentRuntimeName(String agentRuntimeName) {
            this.agentRuntimeName = agentRuntimeName;
            return this;
        }

        public Builder agentRuntimeVersion(String agentRuntimeVersion) {
            this.agentRuntimeVersion = agentRuntimeVersion;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public AgentRuntime build() {
            return new AgentRuntime(this);
        }
    }
}
