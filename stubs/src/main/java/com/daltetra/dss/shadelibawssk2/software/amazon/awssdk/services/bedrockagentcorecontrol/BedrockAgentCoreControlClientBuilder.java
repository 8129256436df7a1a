// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsSyncClientBuilder;

public interface BedrockAgentCoreControlClientBuilder
        extends AwsClientBuilder<BedrockAgentCoreControlClientBuilder, BedrockAgentCoreControlClient>,
        AwsSyncClientBuilder<BedrockAgentCoreControlClientBuilder, BedrockAgentCoreControlClient> {
}
