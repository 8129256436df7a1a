// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

/** An event of the InvokeHarness response stream. */
public interface InvokeHarnessResponseEventStream {
    void accept(InvokeHarnessResponseHandler.Visitor visitor);
}
