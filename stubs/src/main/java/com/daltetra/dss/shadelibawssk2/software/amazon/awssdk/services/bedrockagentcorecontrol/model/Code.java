// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class Code {
    private final S3Location s3;

    private Code(Builder builder) {
        this.s3 = builder.s3;
    }

    public S3Location s3() {
        return s3;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.s3 = s3;
        return builder;
    }

    public static final class Builder {
        private S3Location s3;

        private Builder() {
        }

        public Builder s3(S3Location s3) {
            this.s3 = s3;
            return this;
        }

        public Code build() {
            return new Code(this);
        }
    }
}
