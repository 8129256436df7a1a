// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Copies the builder's collection only at build(), not on set as SDK builders do, so edits made
 * before build() show up; this stub also lacks hasEndpoints(), equals and hashCode.
 */
public final class ListHarnessEndpointsResponse {
    private final List<HarnessEndpoint> endpoints;
    private final String nextToken;

    private ListHarnessEndpointsResponse(Builder builder) {
        this.endpoints = builder.endpoints == null ? null : List.copyOf(builder.endpoints);
        this.nextToken = builder.nextToken;
    }

    public List<HarnessEndpoint> endpoints() {
        return endpoints == null ? List.of() : endpoints;
    }

    public String nextToken() {
        return nextToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.endpoints = endpoints;
        builder.nextToken = nextToken;
        return builder;
    }

    public static final class Builder {
        private Collection<HarnessEndpoint> endpoints;
        private String nextToken;

        private Builder() {
        }

        public Builder endpoints(Collection<HarnessEndpoint> endpoints) {
            this.endpoints = endpoints;
            return this;
        }

        public Builder endpoints(HarnessEndpoint... endpoints) {
            return endpoints(Arrays.asList(endpoints));
        }

        public Builder nextToken(String nextToken) {
            this.nextToken = nextToken;
            return this;
        }

        public ListHarnessEndpointsResponse build() {
            return new ListHarnessEndpointsResponse(this);
        }
    }
}
