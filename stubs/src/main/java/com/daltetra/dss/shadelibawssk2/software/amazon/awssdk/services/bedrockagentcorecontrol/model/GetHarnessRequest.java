// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Immutable request naming a harness id and a version through Builder; unlike the SDK, it extends
 * no SDK request base and keeps Object's equals.
 */
public final class GetHarnessRequest {
    private final String harnessId;
    private final String harnessVersion;

    private GetHarnessRequest(Builder builder) {
        this.harnessId = builder.harnessId;
        this.harnessVersion = builder.harnessVersion;
    }

    public String harnessId() {
        return harnessId;
    }

    public String harnessVersion() {
        return harnessVersion;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.harnessId = harnessId;
        builder.harnessVersion = harnessVersion;
        return builder;
    }

    public static final class Builder {
        private String harnessId;
        private String harnessVersion;

        private Builder() {
        }

        public Builder harnessId(String harnessId) {
            this.harnessId = harnessId;
            return this;
        }

        public Builder harnessVersion(String harnessVersion) {
            this.harnessVersion = harnessVersion;
            return this;
        }

        public GetHarnessRequest build() {
            return new GetHarnessRequest(this);
        }
    }
}
