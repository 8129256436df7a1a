// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This is a plain value class that defines no equals or hashCode, unlike the AWS SDK's requests,
 * which extend the service's request base and compare by field values.
 */
public final class InvokeHarnessRequest {
    private final String harnessArn;
    private final String qualifier;
    private final List<HarnessMessage> messages;
    private final String runtimeSessionId;
    private final String runtimeUserId;

    private InvokeHarnessRequest(Builder builder) {
        this.harnessArn = builder.harnessArn;
        this.qualifier = builder.qualifier;
        // List.copyOf throws NullPointerException on a null message, whereas the AWS SDK's
        // generated request copies keep null entries.
        this.messages = builder.messages == null ? null : List.copyOf(builder.messages);
        this.runtimeSessionId = builder.runtimeSessionId;
        this.runtimeUserId = builder.runtimeUserId;
    }

    public String harnessArn() {
        return harnessArn;
    }

    public String qualifier() {
        return qualifier;
    }

    public List<HarnessMessage> messages() {
        return messages == null ? List.of() : messages;
    }

    public String runtimeSessionId() {
        return runtimeSessionId;
    }

    public String runtimeUserId() {
        return runtimeUserId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.harnessArn = harnessArn;
        builder.qualifier = qualifier;
        builder.messages = messages;
        builder.runtimeSessionId = runtimeSessionId;
        builder.runtimeUserId = runtimeUserId;
        return builder;
    }

    public static final class Builder {
        private String harnessArn;
        private String qualifier;
        private Collection<HarnessMessage> messages;
        private String runtimeSessionId;
        private String runtimeUserId;

        private Builder() {
        }

        public Builder harnessArn(String harnessArn) {
            this.harnessArn = harnessArn;
            return this;
        }

        public Builder qualifier(String qualifier) {
            this.qualifier = qualifier;
            return this;
        }

        public Builder messages(Collection<HarnessMessage> messages) {
            this.messages = messages;
            return this;
        }

        public Builder messages(HarnessMessage... messages) {
            return messages(Arrays.asList(messages));
        }

        public Builder runtimeSessionId(String runtimeSessionId) {
            this.runtimeSessionId = runtimeSessionId;
            return this;
        }

        public Builder runtimeUserId(String runtimeUserId) {
            this.runtimeUserId = runtimeUserId;
            return this;
        }

        public InvokeHarnessRequest build() {
            return new InvokeHarnessRequest(this);
        }
    }
}
