// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

public enum HarnessStopReason {
    TOOL_USE("tool_use"),
    TOOL_RESULT("tool_result"),
    MAX_TOKENS("max_tokens"),
    MAX_OUTPUT_TOKENS_EXCEEDED("max_output_tokens_exceeded"),
    MAX_ITERATIONS_EXCEEDED("max_iterations_exceeded"),
    MODEL_CONTEXT_WINDOW_EXCEEDED("model_context_window_exceeded"),
    CONTENT_FILTERED("content_filtered"),

    UNKNOWN_TO_SDK_VERSION(null);

    private final String value;

    HarnessStopReason(String value) {
        this.value = value;
    }

    public static HarnessStopReason fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (HarnessStopReason candidate : values()) {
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
