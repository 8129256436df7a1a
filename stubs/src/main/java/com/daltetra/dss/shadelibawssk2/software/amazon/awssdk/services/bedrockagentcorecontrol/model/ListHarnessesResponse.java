// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Copies the builder's collection only at build(), not on set as SDK builders do, so edits made
 * before build() show up; this stub also lacks hasHarnesses(), equals and hashCode.
 */
public final class ListHarnessesResponse {
    private final List<HarnessSummary> harnesses;
    private final String nextToken;

    private ListHarnessesResponse(Builder builder) {
        this.harnesses = builder.harnesses == null ? null : List.copyOf(builder.harnesses);
        this.nextToken = builder.nextToken;
    }

    public List<HarnessSummary> harnesses() {
        return harnesses == null ? List.of() : harnesses;
    }

    public String nextToken() {
        return nextToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.harnesses = harnesses;
        builder.nextToken = nextToken;
        return builder;
    }

    public static final class Builder {
        private Collection<HarnessSummary> harnesses;
        private String nextToken;

        private Builder() {
        }

        public Builder harnesses(Collection<HarnessSummary> harnesses) {
            this.harnesses = harnesses;
            return this;
        }

        public Builder harnesses(HarnessSummary... harnesses) {
            return harnesses(Arrays.asList(harnesses));
        }

        public Builder nextToken(String nextToken) {
            this.nextToken = nextToken;
            return this;
        }

        public ListHarnessesResponse build() {
            return new ListHarnessesResponse(this);
        }
    }
}
