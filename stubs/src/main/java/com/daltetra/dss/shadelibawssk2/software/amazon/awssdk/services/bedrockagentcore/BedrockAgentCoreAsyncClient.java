// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.AwsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model.InvokeHarnessRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model.InvokeHarnessResponseHandler;

import java.util.concurrent.CompletableFuture;

/**
 * Data plane of Bedrock AgentCore. The client that builder() builds fails every call with an
 * SdkClientException, reported to the response handler and through the returned future, since
 * the service is not available in this build.
 */
public interface BedrockAgentCoreAsyncClient extends AwsClient {
    String SERVICE_NAME = "bedrock-agentcore";

    static BedrockAgentCoreAsyncClientBuilder builder() {
        return new DefaultBedrockAgentCoreAsyncClientBuilder();
    }

    static BedrockAgentCoreAsyncClient create() {
        return builder().build();
    }

    default CompletableFuture<Void> invokeHarness(InvokeHarnessRequest request, InvokeHarnessResponseHandler handler) {
        Exception failure = DefaultBedrockAgentCoreAsyncClient.unavailable("InvokeHarness");
        handler.exceptionOccurred(failure);
        return CompletableFuture.failedFuture(failure);
    }
}
