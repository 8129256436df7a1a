// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Builder-made holder of two nullable Integer settings; this stub lacks equals, hashCode and
 * toString, unlike SDK model classes, so instances with equal values compare unequal.
 */
public final class LifecycleConfiguration {
    private final Integer idleRuntimeSessionTimeout;
    private final Integer maxLifetime;

    private LifecycleConfiguration(Builder builder) {
        this.idleRuntimeSessionTimeout = builder.idleRuntimeSessionTimeout;
        this.maxLifetime = builder.maxLifetime;
    }

    public Integer idleRuntimeSessionTimeout() {
        return idleRuntimeSessionTimeout;
    }

    public Integer maxLifetime() {
        return maxLifetime;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.idleRuntimeSessionTimeout = idleRuntimeSessionTimeout;
        builder.maxLifetime = maxLifetime;
        return builder;
    }

    public static final class Builder {
        private Integer idleRuntimeSessionTimeout;
        private Integer maxLifetime;

        private Builder() {
        }

        public Builder idleRuntimeSessionTimeout(Integer idleRuntimeSessionTimeout) {
            this.idleRuntimeSessionTimeout = idleRuntimeSessionTimeout;
            return this;
        }

        public Builder maxLifetime(Integer maxLifetime) {
            this.maxLifetime = maxLifetime;
            return this;
        }

        public LifecycleConfiguration build() {
            return new LifecycleConfiguration(this);
        }
    }
}
