// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkClientException;

/** The client that builder() builds: AgentCore is not available in this build, so every call fails. */
final class DefaultBedrockAgentCoreControlClient implements BedrockAgentCoreControlClient {

    static SdkClientException unavailable(String operation) {
        return SdkClientException.create("Amazon Bedrock AgentCore is not available in this build: "
                + operation + " cannot be called");
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @Override
    public void close() {
    }
}
