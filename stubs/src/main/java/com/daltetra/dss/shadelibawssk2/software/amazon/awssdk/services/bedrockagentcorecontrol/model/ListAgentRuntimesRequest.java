// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class ListAgentRuntimesRequest {
    private final Integer maxResults;
    private final String nextToken;

    private ListAgentRuntimesRequest(Builder builder) {
        this.maxResults = builder.maxResults;
        this.nextToken = builder.nextToken;
    }

    public Integer maxResults() {
        return maxResults;
    }

    public String nextToken() {
        return nextToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.maxResults = maxResults;
        builder.nextToken = nextToken;
        return builder;
    }

    public static final class Builder {
        private Integer maxResults;
        private String nextToken;

        private Builder() {
        }

        public Builder maxResults(Integer maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public Builder nextToken(String nextToken) {
            this.nextToken = nextToken;
            return this;
        }

        public ListAgentRuntimesRequest build() {
            return new ListAgentRuntimesRequest(this);
        }
    }
}
