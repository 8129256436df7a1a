/*
 * Sends one streamed completion query over an asynchronous Java link and hands what comes back to
 * a streaming consumer. The link gets a prompt command with streaming on, the item class to read,
 * the consumer's start callback, a handler for each item and a handler for the end of the stream.
 * Each item carries a chunk or a footer. A footer sets a flag that both handlers share, so a
 * stream that brings no footer still ends with onStreamComplete and an empty footer. The future
 * returned is the link's own.
 */
package com.daltetra.dip.llm.io;

import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.llm.io.commands.ProcessSinglePromptCommand;
import com.daltetra.dip.llm.io.commands.StreamResponseChunkOrFooter;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.mutable.MutableBoolean;

public class PythonRequestUtils {
    public static CompletableFuture<Integer> asyncStreamRequest(
            JavaBlockLink.AsyncJavaLink link,
            LLMClient.SingleCompletionQuery query,
            LLMClient.CompletionSettings settings,
            LLMClient.StreamedCompletionResponseConsumer consumer
    ) {
        // A local variable can't be reassigned inside a lambda, so this holder carries the flag.
        // The item handler sets it and the end handler reads it.
        var footerEmitted = new MutableBoolean();
        return link.asyncStreamRequest(
                new ProcessSinglePromptCommand(query, settings, true),
                StreamResponseChunkOrFooter.class,
                consumer::onStreamStarted,
                item -> {
                    var chunkOrFooter = (StreamResponseChunkOrFooter) item;
                    // The chunk is checked first, so an item with both fields set is passed on
                    // only as a chunk and its footer is dropped.
                    if (chunkOrFooter.chunk != null) {
                        consumer.onStreamChunk(chunkOrFooter.chunk);
                    } else if (chunkOrFooter.footer != null) {
                        logger.info("Got footer from Python: " + JSON.log(chunkOrFooter));
                        footerEmitted.setValue(true);
                        consumer.onStreamComplete(chunkOrFooter.footer);
                    } else {
                        logger.warn("Got unknown object from Python part: " + JSON.log(chunkOrFooter));
                    }
                },
                () -> {
                    try {
                        if (!footerEmitted.booleanValue()) {
                            logger.debug("Streamed completion completed (footer not emitted by code)");
                            consumer.onStreamComplete(new LLMClient.StreamedCompletionResponseFooter());
                        } else {
                            logger.debug("Streamed completion completed (footer already emitted by code)");
                        }
                    } catch (Throwable e) {
                        // Anything the consumer throws, checked exceptions included, propagates
                        // unchanged even though this lambda declares none.
                        throw sneakyThrow(e);
                    }
                }
        );
    }

    // Rethrows a checked exception from a lambda that cannot declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable leaves as is; the method
        // never returns, and its return type only lets callers write throw.
        throw (T) thrown;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.io.python");
}
