// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

public final class HarnessContentBlockDeltaEvent implements InvokeHarnessResponseEventStream {
    private final HarnessContentBlockDelta delta;

    private HarnessContentBlockDeltaEvent(Builder builder) {
        this.delta = builder.delta;
    }

    public HarnessContentBlockDelta delta() {
        return delta;
    }

    @Override
    public void accept(InvokeHarnessResponseHandler.Visitor visitor) {
        visitor.visitContentBlockDelta(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.delta = delta;
        return builder;
    }

    public static final class Builder {
        private HarnessContentBlockDelta delta;

        private Builder() {
        }

        public Builder delta(HarnessContentBlockDelta delta) {
            this.delta = delta;
            return this;
        }

        public HarnessContentBlockDeltaEvent build() {
            return new HarnessContentBlockDeltaEvent(this);
        }
    }
}
