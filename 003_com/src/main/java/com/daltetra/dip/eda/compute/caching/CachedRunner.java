/*
 * Serves computations from an in-memory result cache and sends only the missing ones to a wrapped
 * runner. Each incoming computation is flattened and forced into a multi-computation, and each
 * element is looked up in the cache. Misses are batched into one MultiComputation for the base
 * runner, and their results are merged back into their original positions. Complete results that
 * carry no data streams are stored in the cache. The merged list is then reconstructed into the
 * shape of the original computation. Liveness checks and close are delegated to the base runner.
 */
package com.daltetra.dip.eda.compute.caching;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.transformers.Flattener;
import com.daltetra.dip.eda.compute.computations.transformers.TransformedComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.engine.NoStreamingComputationResultSession;
import com.daltetra.dip.eda.compute.engine.WrappedComputationResultSession;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** This runner does a cache lookup first and only sends uncached computations
 * to the underlying runner */
public class CachedRunner implements ComputationRunner {

    private final ComputationRunner baseRunner;
    private final Cache<Computation, ComputationResult> cache;

    /**
     * @param cache the cache to query
     * @param baseRunner the runner to query should computations not be in cache
     */
    public CachedRunner(Cache<Computation, ComputationResult> cache, ComputationRunner baseRunner) {
        this.baseRunner = baseRunner;
        this.cache = cache;
    }

    /** Compose input with simple ops to transform the computation to a multi-computation
     * transforming back the result to its original form, with no result
     * becoming multi. */
    private TransformedComputation wrapIntoMultiComputation(TransformedComputation input) {
        Computation original = input.computation;

        if (original.isMulti()) {
            return input;
        }

        TransformedComputation singletonWrap = new TransformedComputation(new MultiComputation(original)) {
            @Override
            public ComputationResult reconstruct(ComputationResult result) {
                if (result.isAvailable()) {
                    return result.asMulti().get(0);
                }

                return result;
            }
        };

        return singletonWrap.compose(input);
    }

    @Override
    public ComputationResultSession computeAndOpenSession(Computation computation) throws Exception {

        // Multi-computation representation of the computation, and mapper for all the internal
        // computation results
        TransformedComputation flattenedRepresentation = wrapIntoMultiComputation((new Flattener()).transform(computation));
        // This list defines the positions used below: flattenedResults keeps one slot per element
        // in the same order, with null standing for a cache miss.
        List<Computation> flattenedComputations = flattenedRepresentation.computation.asMulti().computations;

        List<ComputationResult> flattenedResults = new ArrayList<>();

        // The progress state counts one step per element looked up and is closed automatically
        // when the try block exits, including on exceptions.
        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Looking for results in memory cache", flattenedComputations.size(), FutureProgressState.StateUnit.NONE)) {

            List<Computation> toCompute = new ArrayList<>();

            int nbComputationsServedFromCache = 0;
            int nbComputationsTotal = flattenedComputations.size();

            Stopwatch stopwatch = Stopwatch.createStarted();
            for (Computation params: flattenedRepresentation.computation.asMulti().computations) {
                ComputationResult cachedResult = cache.getIfPresent(params);
                flattenedResults.add(cachedResult);

                if (cachedResult == null) {
                    toCompute.add(params);
                } else {
                    nbComputationsServedFromCache ++;
                }

                FutureProgress.incrementState(1);
            }

            logger.info("Serving " + nbComputationsServedFromCache + "/"+nbComputationsTotal+" computation(s) from cache (cache lookup took " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");

            ComputationResultSession session = null;
            if (!toCompute.isEmpty()) {
                // Misses are sent in a single call. The merge below relies on the returned multi
                // result listing results in the same order as toCompute.
                session = baseRunner.computeAndOpenSession(new MultiComputation(toCompute));
                ComputationResult remainingResults = session.getComputationResult();

                if (remainingResults.isAvailable()) {
                    int remainingIdx = 0;
                    // Slots are refilled in order. For example, with elements [A, B, C] and only B
                    // cached, toCompute is [A, C] and the results [rA, rC] go to slots 0 and 2.
                    for (int flattenedIdx = 0; flattenedIdx < flattenedResults.size(); flattenedIdx ++) {
                        ComputationResult currentResult = flattenedResults.get(flattenedIdx);
                        if (currentResult == null) {
                            ComputationResult remainingResult = remainingResults.asMulti().get(remainingIdx);
                            Computation remainingParam = toCompute.get(remainingIdx);
                            flattenedResults.set(flattenedIdx, remainingResult);

                            // Results that are partly uncomputed or that include data streams are
                            // used for this call but not cached, so a later call recomputes them.
                            boolean putInCache = !remainingResult.isAtLeastPartiallyNotComputed() && !remainingResult.includesDataStreams();
                            if (putInCache) {
                                cache.put(remainingParam, remainingResult);
                            }
                            remainingIdx ++;
                        }
                    }
                } else {
                    // When the batched result is not available, that same result fills every
                    // missing slot, while cached slots keep their values.
                    for (int flattenedIdx = 0; flattenedIdx < flattenedResults.size(); flattenedIdx ++) {
                        if (flattenedResults.get(flattenedIdx) == null) {
                            flattenedResults.set(flattenedIdx, remainingResults);
                        }
                    }
                }
            }

            // Applies the flattening and singleton-wrapping reconstructions to the merged list,
            // giving a result shaped like the original computation.
            ComputationResult reconstructedResults = flattenedRepresentation.reconstruct(new MultiComputation.MultiComputationResult(flattenedResults));

            if (session == null) {
                // If everything is cached, no session was opened
                return new NoStreamingComputationResultSession(reconstructedResults);
            } else {
                // Wrapping keeps the base runner's session open for the caller while exposing the
                // merged result.
                return new WrappedComputationResultSession(session, reconstructedResults);
            }
        }
    }

    @Override
    public boolean isAlive() {
        return baseRunner.isAlive();
    }

    @Override
    public void close() throws Exception {
        baseRunner.close();
    }

    public String toString() {
        return super.toString() + " using " + "runner " + baseRunner.toString() + " and cache " + cache.toString();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.eda.compute.cache");
}
