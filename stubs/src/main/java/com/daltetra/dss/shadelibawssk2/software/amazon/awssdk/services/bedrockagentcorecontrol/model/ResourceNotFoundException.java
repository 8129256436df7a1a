// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.model;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.exception.AwsServiceException;

/** Thrown when the requested AgentCore resource does not exist (HTTP 404). */
public final class ResourceNotFoundException extends AwsServiceException {
    private static final long serialVersionUID = 1L;

    private ResourceNotFoundException(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends AwsServiceException.BuilderImpl {
        private Builder() {
            statusCode(404);
        }

        @Override
        public Builder message(String message) {
            super.message(message);
            return this;
        }

        @Override
        public ResourceNotFoundException build() {
            return new ResourceNotFoundException(this);
        }
    }
}
