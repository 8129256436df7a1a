// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Unlike SDK model classes, equals, hashCode and toString are not overridden, so matching fields
 * don't make instances equal.
 */
public final class AgentRuntimeEndpoint {
    private final String id;
    private final String name;
    private final String agentRuntimeEndpointArn;
    private final String liveVersion;
    private final String targetVersion;
    private final String status;

    private AgentRuntimeEndpoint(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.agentRuntimeEndpointArn = builder.agentRuntimeEndpointArn;
        this.liveVersion = builder.liveVersion;
        this.targetVersion = builder.targetVersion;
        this.status = builder.status;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String agentRuntimeEndpointArn() {
        return agentRuntimeEndpointArn;
    }

    public String liveVersion() {
        return liveVersion;
    }

    public String targetVersion() {
        return targetVersion;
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
        builder.id = id;
        builder.name = name;
        builder.agentRuntimeEndpointArn = agentRuntimeEndpointArn;
        builder.liveVersion = liveVersion;
        builder.targetVersion = targetVersion;
        builder.status = status;
        return builder;
    }

    public static final class Builder {
        private String id;
        private String name;
        private String agentRuntimeEndpointArn;
        private String liveVersion;
        private String targetVersion;
        private String status;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder agentRuntimeEndpointArn(String agentRuntimeEndpointArn) {
            this.agentRuntimeEndpointArn = agentRuntimeEndpointArn;
            return this;
        }

        public Builder liveVersion(String liveVersion) {
            this.liveVersion = liveVersion;
            return this;
        }

        public Builder targetVersion(String targetVersion) {
            this.targetVersion = targetVersion;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public AgentRuntimeEndpoint build() {
            return new AgentRuntimeEndpoint(this);
        }
    }
}
