// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

/**
 * Two usages with the same counts are not equal, because this class defines no equals, hashCode or
 * toString, unlike the AWS SDK's model classes, which compare and print by field values.
 */
public final class HarnessTokenUsage {
    private final Integer inputTokens;
    private final Integer outputTokens;
    private final Integer totalTokens;
    private final Integer cacheReadInputTokens;
    private final Integer cacheWriteInputTokens;

    private HarnessTokenUsage(Builder builder) {
        this.inputTokens = builder.inputTokens;
        this.outputTokens = builder.outputTokens;
        this.totalTokens = builder.totalTokens;
        this.cacheReadInputTokens = builder.cacheReadInputTokens;
        this.cacheWriteInputTokens = builder.cacheWriteInputTokens;
    }

    public Integer inputTokens() {
        return inputTokens;
    }

    public Integer outputTokens() {
        return outputTokens;
    }

    public Integer totalTokens() {
        return totalTokens;
    }

    public Integer cacheReadInputTokens() {
        return cacheReadInputTokens;
    }

    public Integer cacheWriteInputTokens() {
        return cacheWriteInputTokens;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.inputTokens = inputTokens;
        builder.outputTokens = outputTokens;
        builder.totalTokens = totalTokens;
        builder.cacheReadInputTokens = cacheReadInputTokens;
        builder.cacheWriteInputTokens = cacheWriteInputTokens;
        return builder;
    }

    public static final class Builder {
        private Integer inputTokens;
        private Integer outputTokens;
        private Integer totalTokens;
        private Integer cacheReadInputTokens;
        private Integer cacheWriteInputTokens;

        private Builder() {
        }

        public Builder inputTokens(Integer inputTokens) {
            this.inputTokens = inputTokens;
            return this;
        }

        public Builder outputTokens(Integer outputTokens) {
            this.outputTokens = outputTokens;
            return this;
        }

        public Builder totalTokens(Integer totalTokens) {
            this.totalTokens = totalTokens;
            return this;
        }

        public Builder cacheReadInputTokens(Integer cacheReadInputTokens) {
            this.cacheReadInputTokens = cacheReadInputTokens;
            return this;
        }

        public Builder cacheWriteInputTokens(Integer cacheWriteInputTokens) {
            this.cacheWriteInputTokens = cacheWriteInputTokens;
            return this;
        }

        public HarnessTokenUsage build() {
            return new HarnessTokenUsage(this);
        }
    }
}
