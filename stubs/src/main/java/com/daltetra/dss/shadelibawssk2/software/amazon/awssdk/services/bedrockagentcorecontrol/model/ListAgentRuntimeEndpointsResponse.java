// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Copies the builder's collection only at build(), not on set as SDK builders do, so edits made
 * before build() show up; this stub also lacks hasRuntimeEndpoints(), equals and hashCode.
 */
public final class ListAgentRuntimeEndpointsResponse {
    private final List<AgentRuntimeEndpoint> runtimeEndpoints;
    private final String nextToken;

    private ListAgentRuntimeEndpointsResponse(Builder builder) {
        this.runtimeEndpoints = builder.runtimeEndpoints == null ? null : List.copyOf(builder.runtimeEndpoints);
        this.nextToken = builder.nextToken;
    }

    public List<AgentRuntimeEndpoint> runtimeEndpoints() {
        return runtimeEndpoints == null ? List.of() : runtimeEndpoints;
    }

    public String nextToken() {
        return nextToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.runtimeEndpoints = runtimeEndpoints;
        builder.nextToken = nextToken;
        return builder;
    }

    public static final class Builder {
        private Collection<AgentRuntimeEndpoint> runtimeEndpoints;
        private String nextToken;

        private Builder() {
        }

        public Builder runtimeEndpoints(Collection<AgentRuntimeEndpoint> runtimeEndpoints) {
            this.runtimeEndpoints = runtimeEndpoints;
            return this;
        }

        public Builder runtimeEndpoints(AgentRuntimeEndpoint... runtimeEndpoints) {
            return runtimeEndpoints(Arrays.asList(runtimeEndpoints));
        }

        public Builder nextToken(String nextToken) {
            this.nextToken = nextToken;
            return this;
        }

        public ListAgentRuntimeEndpointsResponse build() {
            return new ListAgentRuntimeEndpointsResponse(this);
        }
    }
}
