// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsDefaultClientBuilder;

final class DefaultBedrockAgentCoreControlClientBuilder
        extends AwsDefaultClientBuilder<BedrockAgentCoreControlClientBuilder, BedrockAgentCoreControlClient>
        implements BedrockAgentCoreControlClientBuilder {

    @Override
    protected String serviceEndpointPrefix() {
        return "bedrock-agentcore-control";
    }

    @Override
    protected String signingName() {
        return "bedrock-agentcore";
    }

    @Override
    protected String serviceName() {
        return "BedrockAgentCoreControl";
    }

    @Override
    protected BedrockAgentCoreControlClient buildClient() {
        return new DefaultBedrockAgentCoreControlClient();
    }
}
