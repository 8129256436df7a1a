// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class HarnessAwsSkillsSource {
    private final List<String> paths;

    private HarnessAwsSkillsSource(Builder builder) {
        this.paths = builder.paths == null ? null : List.copyOf(builder.paths);
    }

    public List<String> paths() {
        return paths == null ? List.of() : paths;
    }

    public boolean hasPaths() {
        return paths != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.paths = paths;
        return builder;
    }

    public static final class Builder {
        private Collection<String> paths;

        private Builder() {
        }

        public Builder paths(Collection<String> paths) {
            this.paths = paths;
            return this;
        }

        public Builder paths(String... paths) {
            return paths(Arrays.asList(paths));
        }

        public HarnessAwsSkillsSource build() {
            return new HarnessAwsSkillsSource(this);
        }
    }
}
