// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Two messages with the same role and blocks are not equal here, because this class defines no
 * equals or hashCode, unlike the AWS SDK's model classes, which compare by field values.
 */
public final class HarnessMessage {
    private final String role;
    private final List<HarnessContentBlock> content;

    private HarnessMessage(Builder builder) {
        this.role = builder.role;
        // List.copyOf throws NullPointerException on a null block, whereas the AWS SDK's generated
        // model copies keep null entries.
        this.content = builder.content == null ? null : List.copyOf(builder.content);
    }

    public HarnessConversationRole role() {
        return HarnessConversationRole.fromValue(role);
    }

    public List<HarnessContentBlock> content() {
        return content == null ? List.of() : content;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.role = role;
        builder.content = content;
        return builder;
    }

    public static final class Builder {
        private String role;
        private Collection<HarnessContentBlock> content;

        private Builder() {
        }

        public Builder role(String role) {
            this.role = role;
            return this;
        }

        public Builder role(HarnessConversationRole role) {
            return role(role == null ? null : role.toString());
        }

        public Builder content(Collection<HarnessContentBlock> content) {
            this.content = content;
            return this;
        }

        public Builder content(HarnessContentBlock... content) {
            return content(Arrays.asList(content));
        }

        public HarnessMessage build() {
            return new HarnessMessage(this);
        }
    }
}
