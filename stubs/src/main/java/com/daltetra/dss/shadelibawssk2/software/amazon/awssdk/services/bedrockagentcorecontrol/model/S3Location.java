// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class S3Location {
    private final String bucket;
    private final String prefix;

    private S3Location(Builder builder) {
        this.bucket = builder.bucket;
        this.prefix = builder.prefix;
    }

    public String bucket() {
        return bucket;
    }

    public String prefix() {
        return prefix;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.bucket = bucket;
        builder.prefix = prefix;
        return builder;
    }

    public static final class Builder {
        private String bucket;
        private String prefix;

        private Builder() {
        }

        public Builder bucket(String bucket) {
            this.bucket = bucket;
            return this;
        }

        public Builder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public S3Location build() {
            return new S3Location(this);
        }
    }
}
