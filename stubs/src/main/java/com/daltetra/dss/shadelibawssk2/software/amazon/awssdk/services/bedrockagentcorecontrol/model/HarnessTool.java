// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Builder-made holder of a name, a type and a nested config; this stub lacks equals, hashCode and
 * toString, unlike SDK model classes, so equal values compare unequal.
 */
public final class HarnessTool {
    private final String name;
    private final String type;
    private final HarnessToolConfiguration config;

    private HarnessTool(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.config = builder.config;
    }

    public String name() {
        return name;
    }

    public String typeAsString() {
        return type;
    }

    public HarnessToolConfiguration config() {
        return config;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.name = name;
        builder.type = type;
        builder.config = config;
        return builder;
    }

    public static final class Builder {
        private String name;
        private String type;
        private HarnessToolConfiguration config;

        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder config(HarnessToolConfiguration config) {
            this.config = config;
            return this;
        }

        public HarnessTool build() {
            return new HarnessTool(this);
        }
    }
}
