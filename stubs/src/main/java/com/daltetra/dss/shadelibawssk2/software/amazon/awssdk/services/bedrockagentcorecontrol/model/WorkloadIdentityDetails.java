// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class WorkloadIdentityDetails {
    private final String workloadIdentityArn;

    private WorkloadIdentityDetails(Builder builder) {
        this.workloadIdentityArn = builder.workloadIdentityArn;
    }

    public String workloadIdentityArn() {
        return workloadIdentityArn;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.workloadIdentityArn = workloadIdentityArn;
        return builder;
    }

    public static final class Builder {
        private String workloadIdentityArn;

        private Builder() {
        }

        public Builder workloadIdentityArn(String workloadIdentityArn) {
            this.workloadIdentityArn = workloadIdentityArn;
            return this;
        }

        public WorkloadIdentityDetails build() {
            return new WorkloadIdentityDetails(this);
        }
    }
}
