// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.time.Instant;

/**
 * Immutable record of one endpoint's name, ARN, description, live and target versions, status,
 * failure reason and creation and update times, filled through Builder. Unlike SDK-generated
 * models, this stub keeps Object's equals, hashCode and toString.
 */
public final class HarnessEndpoint {
    private final String endpointName;
    private final String arn;
    private final String description;
    private final String liveVersion;
    private final String targetVersion;
    private final String status;
    private final String failureReason;
    private final Instant createdAt;
    private final Instant updatedAt;

    private HarnessEndpoint(Builder builder) {
        this.endpointName = builder.endpointName;
        this.arn = builder.arn;
        this.description = builder.description;
        this.liveVersion = builder.liveVersion;
        this.targetVersion = builder.targetVersion;
        this.status = builder.status;
        this.failureReason = builder.failureReason;
        this.createdAt = builder.createdAt;
        this.updatedAt = builder.updatedAt;
    }

    public String endpointName() {
        return endpointName;
    }

    public String arn() {
        return arn;
    }

    public String description() {
        return description;
    }

    public String liveVersion() {
        return liveVersion;
    }

    public String targetVersion() {
        return targetVersion;
    }

    /**
     * SDK models offer an AsString accessor beside an enum-typed one. This stub keeps status as a
     * plain string and has no status() method, so no value is ever mapped to an enum constant.
     */
    public String statusAsString() {
        return status;
    }

    public String failureReason() {
        return failureReason;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant updatedAt() {
        return updatedAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.endpointName = endpointName;
        builder.arn = arn;
        builder.description = description;
        builder.liveVersion = liveVersion;
        builder.targetVersion = targetVersion;
        builder.status = status;
        builder.failureReason = failureReason;
        builder.createdAt = createdAt;
        builder.updatedAt = updatedAt;
        return builder;
    }

    public static final class Builder {
        private String endpointName;
        private String arn;
        private String description;
        private String liveVersion;
        private String targetVersion;
        private String status;
        private String failureReason;
        private Instant createdAt;
        private Instant updatedAt;

        private Builder() {
        }

        public Builder endpointName(String endpointName) {
            this.endpointName = endpointName;
            return this;
        }

        public Builder arn(String arn) {
            this.arn = arn;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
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

        public Builder failureReason(String failureReason) {
            this.failureReason = failureReason;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(Instant updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public HarnessEndpoint build() {
            return new HarnessEndpoint(this);
        }
    }
}
