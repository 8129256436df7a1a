// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Map;

public final class ListTagsForResourceResponse {
    private final Map<String, String> tags;

    private ListTagsForResourceResponse(Builder builder) {
        this.tags = builder.tags == null ? null : Map.copyOf(builder.tags);
    }

    public Map<String, String> tags() {
        return tags == null ? Map.of() : tags;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.tags = tags;
        return builder;
    }

    public static final class Builder {
        private Map<String, String> tags;

        private Builder() {
        }

        public Builder tags(Map<String, String> tags) {
            this.tags = tags;
            return this;
        }

        public ListTagsForResourceResponse build() {
            return new ListTagsForResourceResponse(this);
        }
    }
}
