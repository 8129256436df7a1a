// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

/**
 * Unlike SDK model classes, equals, hashCode and toString are not overridden, so matching fields
 * don't make instances equal.
 */
public final class AuthorizerConfiguration {
    private final CustomJWTAuthorizerConfiguration customJWTAuthorizer;
    private final String type;

    private AuthorizerConfiguration(Builder builder) {
        this.customJWTAuthorizer = builder.customJWTAuthorizer;
        this.type = builder.type;
    }

    public CustomJWTAuthorizerConfiguration customJWTAuthorizer() {
        return customJWTAuthorizer;
    }

    public String type() {
        return type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.customJWTAuthorizer = customJWTAuthorizer;
        builder.type = type;
        return builder;
    }

    public static final class Builder {
        private CustomJWTAuthorizerConfiguration customJWTAuthorizer;
        private String type;

        private Builder() {
        }

        public Builder customJWTAuthorizer(CustomJWTAuthorizerConfiguration customJWTAuthorizer) {
            this.customJWTAuthorizer = customJWTAuthorizer;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public AuthorizerConfiguration build() {
            return new AuthorizerConfiguration(this);
        }
    }
}
