/*
 * Groups submitted queries into batches of bufferSize, runs each batch on the executor through the
 * batch function, and completes one future per query. submit and flush are synchronized, so
 * buffering and draining happen under the object lock. submit sends a batch as soon as the buffer
 * holds bufferSize entries, and flush sends whatever is left. Each batch runs as one executor task
 * that matches results to futures by position, or fails all of them with the thrown error.
 */
package com.daltetra.dip.llm.online.utils;

import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Processes queries by passing them to an ExecutorService, by chunks of batchSize, and returns the futures of type R to complete
 * and complete them with the results.
 */
public class BatchBufferProcessor<Q, R> implements QueryProcessor<Q, R> {

    /**
     * Pairs a query with the future handed to its caller, so a result can be routed back by its
     * position in the batch.
     */
    class BufferedTask {
        private final Q query;
        private final CompletableFuture<R> future;

        BufferedTask(Q query, CompletableFuture<R> future) {
            this.query = query;
            this.future = future;
        }
    }

    /**
     * Unbounded, but submit drains it each time it reaches bufferSize, so between synchronized
     * calls it holds fewer entries than that.
     */
    private final BlockingQueue<BufferedTask> queriesBuffer = new LinkedBlockingQueue<>();
    private final ExecutorService executorService;
    private final int bufferSize;
    private final Function<List<Q>, List<R>> processBatchFunction;
    
    public BatchBufferProcessor(int bufferSize, @NonNull ExecutorService executorService, @NonNull Function<List<Q>, List<R>> processBatchFunction) {
        this.bufferSize = bufferSize;
        this.executorService = Preconditions.checkNotNull(executorService, "Mandatory executor service");
        this.processBatchFunction = Preconditions.checkNotNull(processBatchFunction, processBatchFunction);
    }

    @Override
    public synchronized CompletableFuture<R> submit(Q query) {
        CompletableFuture<R> completableFuture = new CompletableFuture<>();
        queriesBuffer.add(new BufferedTask(query, completableFuture));
        // For example, with bufferSize 3, the third submit drains all three tasks and sends them
        // as one batch.
        submitBatchIfComplete();
        return completableFuture;
    }

    private int submitRemainingQueriesBatch() {
        assert queriesBuffer.size() <= bufferSize;
        List<BufferedTask> queries = new ArrayList<>(bufferSize);
        // drainTo returns the number moved; on an empty buffer nothing is sent and flush returns
        // 0.
        if (queriesBuffer.drainTo(queries, bufferSize) > 0) {
            submitBatch(new ArrayList<>(queries));
        }
        return queries.size();
    }

    /**
     * Returns how many queries went into the final partial batch.
     */
    public synchronized int flush() {
        return submitRemainingQueriesBatch();
    }

    private void submitBatchIfComplete() {
        if (queriesBuffer.size() < bufferSize) {
            return;
        }
        List<BufferedTask> queries = new ArrayList<>(bufferSize);
        queriesBuffer.drainTo(queries, bufferSize);
        submitBatch(queries);
    }

    private void submitBatch(List<BufferedTask> bufferedTasks) {
        if (bufferedTasks.isEmpty()) {
            return;
        }
        // The task runs on an executor thread, outside the lock; catching Throwable makes sure
        // every future of the batch is completed even if the function throws.
        executorService.submit(() -> {
            try {
                List<Q> queries = bufferedTasks.stream().map(bq -> bq.query).collect(Collectors.toList());
                List<R> results = processBatchFunction.apply(queries);
                completeFuturesWithResults(bufferedTasks, results);
            } catch (Throwable e) {
                completeFuturesWithError(bufferedTasks, e);
            }
        });
    }

    private void completeFuturesWithResults(List<BufferedTask> bufferedTasks, List<R> results) {
        logger.info("Batch of " + bufferedTasks.size() + " completed");
        for (int i = 0; i < bufferedTasks.size(); i++) {
            BufferedTask query = bufferedTasks.get(i);
            // Results must be in query order and at least as many as the queries; a shorter list
            // throws here and is caught in submitBatch, which fails the futures not yet completed.
            R result = results.get(i);
            query.future.complete(result);
        }
    }

    private void completeFuturesWithError(List<BufferedTask> bufferedTasks, Throwable e) {
        logger.warn("Batch of " + bufferedTasks.size() + " completed in error", e);
        for (BufferedTask task : bufferedTasks) {
            // completeExceptionally leaves futures that were already completed unchanged.
            task.future.completeExceptionally(e);
        }

    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.online.utils.bbp");
}
