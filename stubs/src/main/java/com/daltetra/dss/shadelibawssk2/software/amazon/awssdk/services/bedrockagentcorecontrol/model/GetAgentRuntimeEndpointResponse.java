// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.time.Instant;

/**
 * Immutable endpoint description whose fields are set one by one through Builder; unlike SDK
 * responses, it carries no HTTP response metadata and keeps Object's equals, hashCode and
 * toString.
 */
public final class GetAgentRuntimeEndpointResponse {
    private final String agentRuntimeEndpointArn;
    private final String description;
    private final String targetVersion;
    private final String status;
    private final Instant createdAt;
    private final Instant lastUpdatedAt;
    private final String failureReason;

    private GetAgentRuntimeEndpointResponse(Builder builder) {
        this.agentRuntimeEndpointArn = builder.agentRuntimeEndpointArn;
        this.description = builder.description;
        this.targetVersion = builder.targetVersion;
        this.status = builder.status;
        this.createdAt = builder.createdAt;
        this.lastUpdatedAt = builder.lastUpdatedAt;
        this.failureReason = builder.failureReason;
    }

    public String agentRuntimeEndpointArn() {
        return agentRuntimeEndpointArn;
    }

    public String description() {
        return description;
    }

    public String targetVersion() {
        return targetVersion;
    }

    /**
     * Gives only the raw status text; the SDK pairs each AsString getter with a getter that
     * returns an enum, and this stub has no such getter.
     */
    public String statusAsString() {
        return status;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant lastUpdatedAt() {
        return lastUpdatedAt;
    }

    public String failureReason() {
        return failureReason;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.agentRuntimeEndpointArn = agentRuntimeEndpointArn;
        builder.description = description;
        builder.targetVersion = targetVersion;
        builder.status = status;
        builder.createdAt = createdAt;
        builder.lastUpdatedAt = lastUpdatedAt;
        builder.failureReason = failureReason;
        return builder;
    }

    public static final class Builder {
        private String agentRuntimeEndpointArn;
        private String description;
        private String targetVersion;
        private String status;
        private Instant createdAt;
        private Instant lastUpdatedAt;
        private String failureReason;

        private Builder() {
        }

        public Builder agentRuntimeEndpointArn(String agentRuntimeEndpointArn) {
            this.agentRuntimeEndpointArn = agentRuntimeEndpointArn;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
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

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder lastUpdatedAt(Instant lastUpdatedAt) {
            this.lastUpdatedAt = lastUpdatedAt;
            return this;
        }

        public Builder failureReason(String failureReason) {
            this.failureReason = failureReason;
            return this;
        }

        public GetAgentRuntimeEndpointResponse build() {
            return new GetAgentRuntimeEndpointResponse(this);
        }
    }
}
