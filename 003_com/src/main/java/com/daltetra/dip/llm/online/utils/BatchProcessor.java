package com.daltetra.dip.llm.online.utils;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * - It buffers the submitted queries and processes them by chunks of maximum batchSize
 * - It forwards to the provided ExecutorService
 * - Optionally it can bypass buffering for certain queries and process them immediately
 * - Pre and post processing is done in custom executors
 */
public abstract class BatchProcessor<Q, R> implements QueryProcessor<Q, R> {

    public final int batchSize;
    private final BatchBufferProcessor<Q, R> batchBufferProcessor;
    private final Executor preProcessingExecutor;
    private final Executor postProcessingExecutor;
    /**
     * Submissions whose pre-processing has not yet decided between bypass and buffering. flush
     * waits for them so that a query still in pre-processing is not left behind in the buffer.
     */
    private final Set<CompletableFuture<Void>> pendingBufferProcessingSubmissionFutures = ConcurrentHashMap.newKeySet();

    public BatchProcessor(@NonNull ExecutorService executorService, int batchSize, @Nullable Executor preProcessingExecutor, @Nullable Executor postProcessingExecutor) {
        this.batchSize = batchSize;
        // Without an executor, the step runs on the thread that triggers it.
        this.preProcessingExecutor = MoreObjects.firstNonNull(preProcessingExecutor, (Runnable r) -> r.run());
        this.postProcessingExecutor = MoreObjects.firstNonNull(postProcessingExecutor, (Runnable r) -> r.run());
        batchBufferProcessor = new BatchBufferProcessor<>(batchSize, executorService, this::processBatch);
    }

    /**
     * Main function to implement.
     * Input size is at most batchSize.
     * Throwable's are caught.
     */
    protected abstract List<R> processBatch(List<Q> queries);

    /**
     * Optional method to override to submit some queries immediately bypassing buffering
     */
    protected Optional<R> preProcessQueryOrBypassProcessing(Q query) {
        return Optional.empty();
    }

    /**
     * @param query Initial query
     * @param result Result from processing. Before reaching this method, we made sure we complete a pending buffer processing submission.
     * @param processingWasBypassed If it was previously submitted for bypass processing
     */
    protected R postProcess(Q query, R result, boolean processingWasBypassed) {
        return result;
    }

    @Override
    public synchronized CompletableFuture<R> submit(final Q query) {
        // Registered before pre-processing starts so that a flush called right after submit
        // already waits for this query.
        CompletableFuture<Void> pendingBufferSubmissionFuture = newPendingBufferSubmissionFuture();
        CompletableFuture<Optional<R>> preProcessingFuture = CompletableFuture.supplyAsync(() -> preProcessQueryOrBypassProcessing(query), preProcessingExecutor);
        CompletableFuture<ProcessingOutput<R>> processingFuture = preProcessingFuture.thenCompose(optResult -> {
            if (optResult.isPresent()) {
                completePendingBufferSubmissionFuture(pendingBufferSubmissionFuture);
                return CompletableFuture.completedFuture(new ProcessingOutput<>(optResult.get(), true));
            } else {
                CompletableFuture<R> bufferProcessingFuture = batchBufferProcessor.submit(query);
                // Completed only after the query is in the buffer, so a flush waiting on it will
                // include this query.
                completePendingBufferSubmissionFuture(pendingBufferSubmissionFuture);
                return bufferProcessingFuture.thenApply(r -> new ProcessingOutput<>(r, false));
            }
        });
        CompletableFuture<R> postProcessingFuture = processingFuture.thenApplyAsync(resultOutput -> postProcess(query, resultOutput.result, resultOutput.bypassed), postProcessingExecutor);
        // If pre-processing throws, the branch that completes the pending future never runs. This
        // step completes it so that flush does not wait on it forever.
        ensureCleanTermination(pendingBufferSubmissionFuture, postProcessingFuture);
        return postProcessingFuture;
    }

    private CompletableFuture<Void> newPendingBufferSubmissionFuture() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        pendingBufferProcessingSubmissionFutures.add(future);
        return future;
    }

    private void completePendingBufferSubmissionFuture(CompletableFuture<Void> pendingBufferSubmissionFuture) {
        pendingBufferSubmissionFuture.complete(null);
        pendingBufferProcessingSubmissionFutures.remove(pendingBufferSubmissionFuture);
    }

    private void ensureCleanTermination(CompletableFuture<Void> pendingBufferSubmissionFuture, CompletableFuture<R> postProcessingFuture) {
        // Even if there exists exceptions caught in the post-processing, we want to mark the pendingBufferSubmissionFuture as completed so that it can be removed from the pending set.
        postProcessingFuture.whenComplete((r, e) -> {
            // On success it was already completed and removed during processing.
            if (e != null) {
                completePendingBufferSubmissionFuture(pendingBufferSubmissionFuture);
            }
        });
    }

    /**
     * Submit all queries and flush.
     */
    public List<CompletableFuture<R>> submitAllAndFlush(final List<Q> queries) {
        List<CompletableFuture<R>> futures = queries.stream().map(query -> submit(query)).collect(Collectors.toList());
        // The flush future is not awaited. The returned futures complete once their batches have
        // run.
        flush();
        return futures;
    }

    /**
     * Submits remaining query buffers to the executor service (as soon as preprocessing has been completed)
     */
    public synchronized CompletableFuture<Integer> flush() {
        // Uses the set as it is at call time. Pending futures are only ever completed normally, so
        // the buffer flush always runs, on whichever thread completes the last one.
        return CompletableFuture.allOf(pendingBufferProcessingSubmissionFutures.toArray(new CompletableFuture[]{}))
                                .thenApply(v -> batchBufferProcessor.flush());
    }

    static class ProcessingOutput<R> {

        final R result;
        final boolean bypassed;

        ProcessingOutput(R result, boolean bypassed) {
            this.result = result;
            this.bypassed = bypassed;
        }
    }
}
