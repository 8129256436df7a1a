// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class ListTagsForResourceRequest {
    private final String resourceArn;

    private ListTagsForResourceRequest(Builder builder) {
        this.resourceArn = builder.resourceArn;
    }

    public String resourceArn() {
        return resourceArn;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.resourceArn = resourceArn;
        return builder;
    }

    public static final class Builder {
        private String resourceArn;

        private Builder() {
        }

        public Builder resourceArn(String resourceArn) {
            this.resourceArn = resourceArn;
            return this;
        }

        public ListTagsForResourceRequest build() {
            return new ListTagsForResourceRequest(this);
        }
    }
}
