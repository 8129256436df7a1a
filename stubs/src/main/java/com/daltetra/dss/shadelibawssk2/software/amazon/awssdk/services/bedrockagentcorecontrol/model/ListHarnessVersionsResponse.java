// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Copies the builder's collection only at build(), not on set as SDK builders do, so edits made
 * before build() show up; this stub also lacks hasHarnessVersions(), equals and hashCode.
 */
public final class ListHarnessVersionsResponse {
    private final List<HarnessVersionSummary> harnessVersions;
    private final String nextToken;

    private ListHarnessVersionsResponse(Builder builder) {
        this.harnessVersions = builder.harnessVersions == null ? null : List.copyOf(builder.harnessVersions);
        this.nextToken = builder.nextToken;
    }

    public List<HarnessVersionSummary> harnessVersions() {
        return harnessVersions == null ? List.of() : harnessVersions;
    }

    public String nextToken() {
        return nextToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.harnessVersions = harnessVersions;
        builder.nextToken = nextToken;
        return builder;
    }

    public static final class Builder {
        private Collection<HarnessVersionSummary> harnessVersions;
        private String nextToken;

        private Builder() {
        }

        public Builder harnessVersions(Collection<HarnessVersionSummary> harnessVersions) {
            this.harnessVersions = harnessVersions;
            return this;
        }

        public Builder harnessVersions(HarnessVersionSummary... harnessVersions) {
            return harnessVersions(Arrays.asList(harnessVersions));
        }

        public Builder nextToken(String nextToken) {
            this.nextToken = nextToken;
            return this;
        }

        public ListHarnessVersionsResponse build() {
            return new ListHarnessVersionsResponse(this);
        }
    }
}
