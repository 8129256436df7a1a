// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

public final class HarnessMetadataEvent implements InvokeHarnessResponseEventStream {
    private final HarnessTokenUsage usage;

    private HarnessMetadataEvent(Builder builder) {
        this.usage = builder.usage;
    }

    public HarnessTokenUsage usage() {
        return usage;
    }

    @Override
    public void accept(InvokeHarnessResponseHandler.Visitor visitor) {
        visitor.visitMetadata(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.usage = usage;
        return builder;
    }

    public static final class Builder {
        private HarnessTokenUsage usage;

        private Builder() {
        }

        public Builder usage(HarnessTokenUsage usage) {
            this.usage = usage;
            return this;
        }

        public HarnessMetadataEvent build() {
            return new HarnessMetadataEvent(this);
        }
    }
}
