// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An unset allowlist reads as a plain empty list, with no hasRequestHeaderAllowlist() to tell it
 * from one set empty, unlike the SDK model.
 */
public final class RequestHeaderConfiguration {
    private final List<String> requestHeaderAllowlist;

    private RequestHeaderConfiguration(Builder builder) {
        this.requestHeaderAllowlist = builder.requestHeaderAllowlist == null ? null : List.copyOf(builder.requestHeaderAllowlist);
    }

    public List<String> requestHeaderAllowlist() {
        return requestHeaderAllowlist == null ? List.of() : requestHeaderAllowlist;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.requestHeaderAllowlist = requestHeaderAllowlist;
        return builder;
    }

    public static final class Builder {
        private Collection<String> requestHeaderAllowlist;

        private Builder() {
        }

        public Builder requestHeaderAllowlist(Collection<String> requestHeaderAllowlist) {
            this.requestHeaderAllowlist = requestHeaderAllowlist;
            return this;
        }

        public Builder requestHeaderAllowlist(String... requestHeaderAllowlist) {
            return requestHeaderAllowlist(Arrays.asList(requestHeaderAllowlist));
        }

        public RequestHeaderConfiguration build() {
            return new RequestHeaderConfiguration(this);
        }
    }
}
