// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class ListHarnessVersionsRequest {
    private final String harnessId;
    private final String nextToken;

    private ListHarnessVersionsRequest(Builder builder) {
        this.harnessId = builder.harnessId;
        this.nextToken = builder.nextToken;
    }

    public String harnessId() {
        return harnessId;
    }

    public String nextToken() {
        return nextToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.harnessId = harnessId;
        builder.nextToken = nextToken;
        return builder;
    }

    public static final class Builder {
        private String harnessId;
        private String nextToken;

        private Builder() {
        }

        public Builder harnessId(String harnessId) {
            this.harnessId = harnessId;
            return this;
        }

        public Builder nextToken(String nextToken) {
            this.nextToken = nextToken;
            return this;
        }

        public ListHarnessVersionsRequest build() {
            return new ListHarnessVersionsRequest(this);
        }
    }
}
