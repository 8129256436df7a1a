// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Builder-made holder of three strings; this stub lacks equals, hashCode and toString, unlike SDK
 * model classes, so instances with equal values compare unequal.
 */
public final class HarnessSummary {
    private final String harnessId;
    private final String harnessName;
    private final String status;

    private HarnessSummary(Builder builder) {
        this.harnessId = builder.harnessId;
        this.harnessName = builder.harnessName;
        this.status = builder.status;
    }

    public String harnessId() {
        return harnessId;
    }

    public String harnessName() {
        return harnessName;
    }

    public String statusAsString() {
        return status;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.harnessId = harnessId;
        builder.harnessName = harnessName;
        builder.status = status;
        return builder;
    }

    public static final class Builder {
        private String harnessId;
        private String harnessName;
        private String status;

        private Builder() {
        }

        public Builder harnessId(String harnessId) {
            this.harnessId = harnessId;
            return this;
        }

        public Builder harnessName(String harnessName) {
            this.harnessName = harnessName;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public HarnessSummary build() {
            return new HarnessSummary(this);
        }
    }
}
