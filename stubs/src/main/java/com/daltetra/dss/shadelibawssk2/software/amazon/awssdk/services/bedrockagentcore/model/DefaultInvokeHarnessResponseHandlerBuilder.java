// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.eventstream.DefaultEventStreamResponseHandlerBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.eventstream.EventStreamResponseHandlerFromBuilder;

import java.util.function.Consumer;

/** Builds InvokeHarnessResponseHandler on the SDK's generic event stream handler. */
final class DefaultInvokeHarnessResponseHandlerBuilder
        extends DefaultEventStreamResponseHandlerBuilder<InvokeHarnessResponse, InvokeHarnessResponseEventStream, InvokeHarnessResponseHandler.Builder>
        implements InvokeHarnessResponseHandler.Builder {

    @Override
    public InvokeHarnessResponseHandler.Builder subscriber(InvokeHarnessResponseHandler.Visitor visitor) {
        return subscriber(event -> event.accept(visitor));
    }

    @Override
    public InvokeHarnessResponseHandler build() {
        return new Handler(this);
    }

    private static final class Handler
            extends EventStreamResponseHandlerFromBuilder<InvokeHarnessResponse, InvokeHarnessResponseEventStream>
            implements InvokeHarnessResponseHandler {
        private Handler(DefaultInvokeHarnessResponseHandlerBuilder builder) {
            super(builder);
        }
    }

    static final class VisitorBuilder implements InvokeHarnessResponseHandler.Visitor.Builder {
        private Consumer<HarnessContentBlockDeltaEvent> onContentBlockDelta = event -> { };
        private Consumer<HarnessMessageStopEvent> onMessageStop = event -> { };
        private Consumer<HarnessMetadataEvent> onMetadata = event -> { };

        @Override
        public VisitorBuilder onContentBlockDelta(Consumer<HarnessContentBlockDeltaEvent> consumer) {
            onContentBlockDelta = consumer;
            return this;
        }

        @Override
        public VisitorBuilder onMessageStop(Consumer<HarnessMessageStopEvent> consumer) {
            onMessageStop = consumer;
            return this;
        }

        @Override
        public VisitorBuilder onMetadata(Consumer<HarnessMetadataEvent> consumer) {
            onMetadata = consumer;
            return this;
        }

        @Override
        public InvokeHarnessResponseHandler.Visitor build() {
            Consumer<HarnessContentBlockDeltaEvent> contentBlockDelta = onContentBlockDelta;
            Consumer<HarnessMessageStopEvent> messageStop = onMessageStop;
            Consumer<HarnessMetadataEvent> metadata = onMetadata;
            return new InvokeHarnessResponseHandler.Visitor() {
                @Override
                public void visitContentBlockDelta(HarnessContentBlockDeltaEvent event) {
                    contentBlockDelta.accept(event);
                }

                @Override
                public void visitMessageStop(HarnessMessageStopEvent event) {
                    messageStop.accept(event);
                }

                @Override
                public void visitMetadata(HarnessMetadataEvent event) {
                    metadata.accept(event);
                }
            };
        }
    }
}
