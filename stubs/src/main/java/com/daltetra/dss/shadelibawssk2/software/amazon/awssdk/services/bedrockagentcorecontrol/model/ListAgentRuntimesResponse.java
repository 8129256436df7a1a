// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Copies the builder's collection only at build(), not on set as SDK builders do, so edits made
 * before build() show up; this stub also lacks hasAgentRuntimes(), equals and hashCode.
 */
public final class ListAgentRuntimesResponse {
    private final List<AgentRuntime> agentRuntimes;
    private final String nextToken;

    private ListAgentRuntimesResponse(Builder builder) {
        this.agentRuntimes = builder.agentRuntimes == null ? null : List.copyOf(builder.agentRuntimes);
        this.nextToken = builder.nextToken;
    }

    public List<AgentRuntime> agentRuntimes() {
        return agentRuntimes == null ? List.of() : agentRuntimes;
    }

    public String nextToken() {
        return nextToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.agentRuntimes = agentRuntimes;
        builder.nextToken = nextToken;
        return builder;
    }

    public static final class Builder {
        private Collection<AgentRuntime> agentRuntimes;
        private String nextToken;

        private Builder() {
        }

        public Builder agentRuntimes(Collection<AgentRuntime> agentRuntimes) {
            this.agentRuntimes = agentRuntimes;
            return this;
        }

        public Builder agentRuntimes(AgentRuntime... agentRuntimes) {
            return agentRuntimes(Arrays.asList(agentRuntimes));
        }

        public Builder nextToken(String nextToken) {
            this.nextToken = nextToken;
            return this;
        }

        public ListAgentRuntimesResponse build() {
            return new ListAgentRuntimesResponse(this);
        }
    }
}
