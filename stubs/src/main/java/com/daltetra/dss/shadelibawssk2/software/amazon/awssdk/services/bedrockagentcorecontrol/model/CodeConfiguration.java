// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Unlike SDK model classes, equals, hashCode and toString are not overridden, so matching fields
 * don't make instances equal.
 */
public final class CodeConfiguration {
    private final Code code;
    private final String runtime;
    private final List<String> entryPoint;

    private CodeConfiguration(Builder builder) {
        this.code = builder.code;
        this.runtime = builder.runtime;
        this.entryPoint = builder.entryPoint == null ? null : List.copyOf(builder.entryPoint);
    }

    public Code code() {
        return code;
    }

    /**
     * Only the string form is offered; the SDK also has runtime(), which returns an enum.
     */
    public String runtimeAsString() {
        return runtime;
    }

    public List<String> entryPoint() {
        return entryPoint == null ? List.of() : entryPoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.code = code;
        builder.runtime = runtime;
        builder.entryPoint = entryPoint;
        return builder;
    }

    public static final class Builder {
        private Code code;
        private String runtime;
        private Collection<String> entryPoint;

        private Builder() {
        }

        public Builder code(Code code) {
            this.code = code;
            return this;
        }

        public Builder runtime(String runtime) {
            this.runtime = runtime;
            return this;
        }

        public Builder entryPoint(Collection<String> entryPoint) {
            this.entryPoint = entryPoint;
            return this;
        }

        public Builder entryPoint(String... entryPoint) {
            return entryPoint(Arrays.asList(entryPoint));
        }

        public CodeConfiguration build() {
            return new CodeConfiguration(this);
        }
    }
}
