// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

public final class HarnessMessageStopEvent implements InvokeHarnessResponseEventStream {
    private final String stopReason;

    private HarnessMessageStopEvent(Builder builder) {
        this.stopReason = builder.stopReason;
    }

    public HarnessStopReason stopReason() {
        return HarnessStopReason.fromValue(stopReason);
    }

    @Override
    public void accept(InvokeHarnessResponseHandler.Visitor visitor) {
        visitor.visitMessageStop(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.stopReason = stopReason;
        return builder;
    }

    public static final class Builder {
        private String stopReason;

        private Builder() {
        }

        public Builder stopReason(String stopReason) {
            this.stopReason = stopReason;
            return this;
        }

        public Builder stopReason(HarnessStopReason stopReason) {
            return stopReason(stopReason == null ? null : stopReason.toString());
        }

        public HarnessMessageStopEvent build() {
            return new HarnessMessageStopEvent(this);
        }
    }
}
