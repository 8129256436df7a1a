// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Holds up to four model references, one field per provider, each null when unset, and build()
 * accepts several set at once. Unlike SDK-generated models, this stub keeps Object's equals,
 * hashCode and toString and its builder takes no Consumer overloads.
 */
public final class HarnessModelConfiguration {
    private final HarnessModelReference bedrockModelConfig;
    private final HarnessModelReference openAiModelConfig;
    private final HarnessModelReference geminiModelConfig;
    private final HarnessModelReference liteLlmModelConfig;

    private HarnessModelConfiguration(Builder builder) {
        this.bedrockModelConfig = builder.bedrockModelConfig;
        this.openAiModelConfig = builder.openAiModelConfig;
        this.geminiModelConfig = builder.geminiModelConfig;
        this.liteLlmModelConfig = builder.liteLlmModelConfig;
    }

    public HarnessModelReference bedrockModelConfig() {
        return bedrockModelConfig;
    }

    public HarnessModelReference openAiModelConfig() {
        return openAiModelConfig;
    }

    public HarnessModelReference geminiModelConfig() {
        return geminiModelConfig;
    }

    public HarnessModelReference liteLlmModelConfig() {
        return liteLlmModelConfig;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.bedrockModelConfig = bedrockModelConfig;
        builder.openAiModelConfig = openAiModelConfig;
        builder.geminiModelConfig = geminiModelConfig;
        builder.liteLlmModelConfig = liteLlmModelConfig;
        return builder;
    }

    public static final class Builder {
        private HarnessModelReference bedrockModelConfig;
        private HarnessModelReference openAiModelConfig;
        private HarnessModelReference geminiModelConfig;
        private HarnessModelReference liteLlmModelConfig;

        private Builder() {
        }

        public Builder bedrockModelConfig(HarnessModelReference bedrockModelConfig) {
            this.bedrockModelConfig = bedrockModelConfig;
            return this;
        }

        public Builder openAiModelConfig(HarnessModelReference openAiModelConfig) {
            this.openAiModelConfig = openAiModelConfig;
            return this;
        }

        public Builder geminiModelConfig(HarnessModelReference geminiModelConfig) {
            this.geminiModelConfig = geminiModelConfig;
            return this;
        }

        public Builder liteLlmModelConfig(HarnessModelReference liteLlmModelConfig) {
            this.liteLlmModelConfig = liteLlmModelConfig;
            return this;
        }

        public HarnessModelConfiguration build() {
            return new HarnessModelConfiguration(this);
        }
    }
}
