// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.eventstream.EventStreamResponseHandler;

import java.util.function.Consumer;

/** Handles the streamed answer of InvokeHarness. */
public interface InvokeHarnessResponseHandler
        extends EventStreamResponseHandler<InvokeHarnessResponse, InvokeHarnessResponseEventStream> {

    static Builder builder() {
        return new DefaultInvokeHarnessResponseHandlerBuilder();
    }

    interface Builder extends EventStreamResponseHandler.Builder<InvokeHarnessResponse, InvokeHarnessResponseEventStream, Builder> {
        /** Dispatches each event of the stream to the matching method of the visitor. */
        Builder subscriber(Visitor visitor);

        InvokeHarnessResponseHandler build();
    }

    interface Visitor {
        static Builder builder() {
            return new DefaultInvokeHarnessResponseHandlerBuilder.VisitorBuilder();
        }

        default void visitDefault(InvokeHarnessResponseEventStream event) {
        }

        default void visitContentBlockDelta(HarnessContentBlockDeltaEvent event) {
            visitDefault(event);
        }

        default void visitMessageStop(HarnessMessageStopEvent event) {
            visitDefault(event);
        }

        default void visitMetadata(HarnessMetadataEvent event) {
            visitDefault(event);
        }

        interface Builder {
            Builder onContentBlockDelta(Consumer<HarnessContentBlockDeltaEvent> consumer);

            Builder onMessageStop(Consumer<HarnessMessageStopEvent> consumer);

            Builder onMetadata(Consumer<HarnessMetadataEvent> consumer);

            Visitor build();
        }
    }
}
