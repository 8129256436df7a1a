// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

public final class HarnessSkillGitSource {
    private final String url;
    private final String path;

    private HarnessSkillGitSource(Builder builder) {
        this.url = builder.url;
        this.path = builder.path;
    }

    public String url() {
        return url;
    }

    public String path() {
        return path;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.url = url;
        builder.path = path;
        return builder;
    }

    public static final class Builder {
        private String url;
        private String path;

        private Builder() {
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public HarnessSkillGitSource build() {
            return new HarnessSkillGitSource(this);
        }
    }
}
