// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsAsyncClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;

public interface BedrockAgentCoreAsyncClientBuilder
        extends AwsClientBuilder<BedrockAgentCoreAsyncClientBuilder, BedrockAgentCoreAsyncClient>,
        AwsAsyncClientBuilder<BedrockAgentCoreAsyncClientBuilder, BedrockAgentCoreAsyncClient> {
}
