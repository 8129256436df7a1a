// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

public enum HarnessConversationRole {
    USER("user"),
    ASSISTANT("assistant"),

    UNKNOWN_TO_SDK_VERSION(null);

    private final String value;

    HarnessConversationRole(String value) {
        this.value = value;
    }

    public static HarnessConversationRole fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (HarnessConversationRole candidate : values()) {
            if (value.equals(candidate.value)) {
                return candidate;
            }
        }
        return UNKNOWN_TO_SDK_VERSION;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
