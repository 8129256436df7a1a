// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessSkillS3Source {
    private final String uri;

    private HarnessSkillS3Source(Builder builder) {
        this.uri = builder.uri;
    }

    public String uri() {
        return uri;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.uri = uri;
        return builder;
    }

    public static final class Builder {
        private String uri;

        private Builder() {
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public HarnessSkillS3Source build() {
            return new HarnessSkillS3Source(this);
        }
    }
}
