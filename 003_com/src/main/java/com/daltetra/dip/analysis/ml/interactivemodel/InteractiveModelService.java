/*
 * Scores JSON records against a model as an asynchronous future. compute_NT wraps a request in a
 * future thread. That thread routes its records through a caching runner, which serves per-record
 * hits from the result cache and passes only the misses back to the thread's own scoring method.
 * The scoring method restores the model if needed, acquires a Python kernel cached per user and
 * model, and may apply the preparation script before scoring. invalidateModel drops both the
 * cached kernels and the cached results of a model.
 */
package com.daltetra.dip.analysis.ml.interactivemodel;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.coreservices.CacheableKernelService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelParams.ComputationParams;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelResponse.InteractiveModelResult;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelResultCache.CachedValue;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.io.AlivenessCheckableAndClosable;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.lambda.endpoints.PreparationStep;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InteractiveModelService extends CacheableKernelService {

    @Autowired
    FutureService futureService;

    @Autowired
    MeaningsDAO meaningsDAO;

    @Autowired
    TransactionService transactionService;

    @Autowired
    VariablesService variablesService;

    @Autowired
    OffloadRestorationService offloadRestorationService;

    /**
     * Passed to runFuture along with each scoring future.
     */
    public static final int ASYNC_TIMEOUT = 500;

    /**
     * One result cache per service instance, shared by every future thread and emptied per model
     * by invalidateModel.
     */
    private final InteractiveModelResultCache resultCache = new InteractiveModelResultCache();

    /**
     * Implementations must return one result per record, in the same order, because the caching
     * runner places results by position.
     */
    interface InteractiveModelComputationRunner {
        InteractiveModelResult[] compute(ComputationParams computationParams, List<JsonObject> records) throws Exception;
    }

    /**
     * Decorator that looks records up in the cache and sends only the misses to the wrapped
     * runner. Every computed result is then written back to the cache.
     */
    static class CachedInteractiveModelComputationRunner implements InteractiveModelComputationRunner {
        private final InteractiveModelComputationRunner actualComputationRunner;
        private final InteractiveModelResultCache cache;
        private final FullModelId fmi;
        private final boolean computeEvenIfCached;
        CachedInteractiveModelComputationRunner(FullModelId fmi, InteractiveModelResultCache cache, boolean computeEvenIfCached, InteractiveModelComputationRunner actualComputationRunner) {
            this.fmi = fmi;
            this.computeEvenIfCached = computeEvenIfCached;
            this.cache = cache;
            this.actualComputationRunner = actualComputationRunner;
        }
        @Override
        public InteractiveModelResult[] compute(ComputationParams computationParams, List<JsonObject> records) throws Exception {
            logger.info("Will return results from " + records.size() + " record(s)");
            // Each pair keeps the record's index in the input list so its result can be put back
            // in the same slot.
            List<Pair<Integer, JsonObject>> remainingRecordsToCompute = new ArrayList<>();
            List<Pair<Integer, InteractiveModelResult>> cachedResults = new ArrayList<>();
            // Bypassing still stores the fresh results below, so the cache entries are refreshed
            // rather than skipped.
            if (computeEvenIfCached) {
                logger.info("Bypassing cache, computing result with python kernel");
                for(int i = 0; i < records.size(); ++i) {
                    remainingRecordsToCompute.add(new Pair<>(i, records.get(i)));
                }
            } else {
                int i = 0;
                for (JsonObject record : records) {
                    CachedValue cachedValue = cache.get(fmi, computationParams, record);
                    if (cachedValue != null) {
                        cachedResults.add(new Pair<>(i, cachedValue.value));
                    } else {
                        remainingRecordsToCompute.add(new Pair<>(i, record));
                    }
                    ++i;
                }
                logger.info("Got " + cachedResults.size() + " cached result(s), will run a computation on " + remainingRecordsToCompute.size() + " record(s).");
            }
            // Example: records [a, b, c] with only b cached gives cachedResults [(1, rb)] and
            // remaining [(0, a), (2, c)]. The delegate gets [a, c], and its two results fill slots
            // 0 and 2.
            InteractiveModelResult[] finalResults = new InteractiveModelResult[records.size()];
            for (Pair<Integer, InteractiveModelResult> cachedResult : cachedResults) {
                finalResults[cachedResult.first] = cachedResult.second;
            }
            // When every record is a hit, the delegate is not called at all, so no kernel is
            // acquired or started.
            if (!remainingRecordsToCompute.isEmpty()) {
                List<JsonObject> remainingRecordsToComputeValues = remainingRecordsToCompute.stream()
                        .map(r -> r.second)
                        .collect(Collectors.toList());
                InteractiveModelResult[] remainingComputationResults = actualComputationRunner.compute(computationParams, remainingRecordsToComputeValues);
                int i = 0;
                for (Pair<Integer, JsonObject> remainingRecordToCompute : remainingRecordsToCompute) {
                    // The delegate's results are read by position, so it must return at least as
                    // many results as records it was given.
                    InteractiveModelResult result = remainingComputationResults[i];
                    // A null result is cached as well, through the CachedValue wrapper.
                    cache.put(fmi, computationParams, remainingRecordToCompute.second, result);
                    finalResults[remainingRecordToCompute.first] = result;
                    ++i;
                }
            }
            return finalResults;
        }
    }

    /**
     * Inner class so it can reach the service's result cache, DAOs and acquireKernel. It is both
     * the future's body and the caching runner's delegate.
     */
    class InteractiveModelFutureThread extends SimpleFutureThread<InteractiveModelResult[]>
            implements InteractiveModelComputationRunner {

        final FullModelId fmi;
        final boolean computeEvenIfCached;
        private final ComputationParams computationParams;
        private final List<JsonObject> records;

        InteractiveModelFutureThread(DSSAuthCtx owner, FullModelId fmi, boolean computeEvenIfCached,
                                     ComputationParams computationParams, List<JsonObject> records) {
            super(owner);
            this.fmi = fmi;
            this.computeEvenIfCached = computeEvenIfCached;
            this.computationParams = computationParams;
            this.records = records;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("score_interactive_model", "Score interactive model");
        }

        @Override
        protected InteractiveModelResult[] compute() throws Exception {
            // Passing itself as the actual runner means the caching wrapper calls back into the
            // two-argument compute only for cache misses.
            CachedInteractiveModelComputationRunner cachedRunner = new CachedInteractiveModelComputationRunner(fmi, resultCache, computeEvenIfCached, this);
            return cachedRunner.compute(computationParams, records);
        }

        @Override
        public InteractiveModelResult[] compute(ComputationParams computationParams, List<JsonObject> records) throws Exception {
            // The offloaded model is restored before any kernel loads it.
            offloadRestorationService.restoreIfNeeded(fmi);
            // the kernel builder is necessary to use cached kernels
            InteractiveModelKernelBuilder builder = new InteractiveModelKernelBuilder(fmi);
            InteractiveModelResult[] results;
            // The abort hook is active only within this try block. On abort it acquires the kernel
            // through the same builder, and so the same cache key, then kills it. Failures are
            // only logged, so the abort still goes ahead.
            try (FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(() -> {
                try
                {
                    // if the future is aborted, we need to kill the kernel
                    ((InteractiveModelKernel) acquireKernel(owner, builder)).killKernel();
                } catch (Exception e) {
                    logger.warn("Error while aborting interactive scoring kernel", e);
                }
            })) {
                // The resource usage context is attached to the current thread for the kernel
                // work. The finally block clears it even when starting or scoring throws.
                ComputeResourceUsageContext cruContext = fmi.getComputeResourceUsageContext(owner);
                CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
                final InteractiveModelKernel kernel;
                try {
                    // acquireKernel returns the cached kernel for the builder's key or creates
                    // one. Any failure here or in startIfNeeded is rethrown as a start failure.
                    kernel = (InteractiveModelKernel) acquireKernel(owner, builder);

                    kernel.startIfNeeded();
                } catch (Exception e) {
                    throw new RuntimeException("Could not start Python kernel", e);
                }
                // The "Computing" progress state covers only the scoring and is popped when the
                // block exits.
                try (FutureProgress.AutocloseableFutureProgressState ignored1 = FutureProgress.pushAutoCloseableState("Computing", 1., FutureProgressState.StateUnit.NONE)) {
                    results = actuallyComputeResults(kernel, computationParams, records);
                }
            } finally {
                CurrentComputeResourceUsageContext.clear();
            }
            return results;
        }

        private InteractiveModelResult[] actuallyComputeResults(InteractiveModelKernel kernel,
                                                                ComputationParams computationParams, List<JsonObject> records) throws Exception {
            MemTable memTable = null;
            // The preparation script is never applied to external MLflow model versions, even when
            // the params ask for it.
            boolean actuallyApplyPreparationScript = computationParams.applyPreparationScript && !fmi.isExternalMLflowModelVersion();
            if (actuallyApplyPreparationScript) {
                // Records go through a table so the preparation step can transform and delete
                // rows. User-defined meanings are read inside a read transaction.
                memTable = tableFromJson(records);
                List<UserDefinedMeaning> meaningList;
                try(Transaction ignored = transactionService.beginRead()) {
                    meaningList = meaningsDAO.listUnsafe();
                }
                final PreparationStep preparationStep = new PreparationStep(fmi.getSessionFolder(), meaningList, variablesService.getForProject(fmi.getProjectKey()));
                preparationStep.process(memTable);

                // Only rows that survive the step are sent to the kernel, so the kernel can return
                // fewer results than the table has rows.
                records = tableToJson(memTable);
            }
            InteractiveModelResult[] results = kernel.compute(computationParams, records);
            if (actuallyApplyPreparationScript) {
                results = realignResultsWithDroppedRows(results, memTable);
            }
            return results;
        }
        
        /**
         * Re-expands the results to one slot per table row, with null for deleted rows. Example:
         * four rows with row 1 deleted and results [r0, r2, r3] give [r0, null, r2, r3]. When the
         * lengths already match, the array is returned as is.
         */
        private InteractiveModelResult[] realignResultsWithDroppedRows(InteractiveModelResult[] results, MemTable input) {
            if (input.nrows() == results.length) {
                return results;
            } else {
                final InteractiveModelResult[] realignedResults = new InteractiveModelResult[input.nrows()];
                int itemsIdx = 0;
                for (int i = 0; i < input.nrows(); i++) {
                    final Row row = input.rows.get(i);
                    if (row.isDeleted()) {
                        realignedResults[i] = null;
                    } else {
                        realignedResults[i] = results[itemsIdx];
                        itemsIdx++;
                    }
                }                
                return realignedResults;
            }
        }

        /**
         * Skips deleted rows. Every remaining record gets one property per table column, in
         * column-list order.
         */
        private List<JsonObject> tableToJson(MemTable memTable) {
            List<JsonObject> result = new ArrayList<>(memTable.nrows());
            for (MemRow row : memTable.rows) {
                if (row.isDeleted()) continue;
                final JsonObject record = new JsonObject();
                for (MemColumn col : memTable.columnsList) {
                    record.addProperty(col.getName(), row.get(col));
                }
                result.add(record);
            }
            return result;
        }

        private MemTable tableFromJson(List<JsonObject> items) {
            final MemTable table = new MemTable();
            for(JsonObject item : items) {
                table.addRowFromJsonObject(item);
            }
            table.addDumbRowsIfEmpty();
            return table;
        }        
    }

    public FutureResponse<InteractiveModelResult[]> compute_NT(AuthCtx authCtx, FullModelId fmi, ComputationParams computationParams, List<JsonObject> records,
                                                               boolean computeEvenIfCached) throws Exception {
        // The context must be a DSSAuthCtx, or the cast throws before any future is started.
        FutureThread<InteractiveModelResult[]> ft = new InteractiveModelFutureThread((DSSAuthCtx)authCtx, fmi, computeEvenIfCached, computationParams, records);
        return futureService.runFuture(ft, ASYNC_TIMEOUT, new TypeToken<FutureResponse<InteractiveModelResult[]>>(){});
    }

    public void invalidateModel(FullModelId fmi) {
        logger.info("Model ('" + fmi + "') has changed, invalidating caches");
        // Kernel keys are (user, model) string pairs from the builder, so matching the second part
        // drops this model's kernels for every user.
        invalidateCache(pair -> pair.second.equals(fmi.toString()));
        resultCache.invalidateForModel(fmi);
    }

    /**
     * Keys kernels by both auth context and model, so each user gets a separate kernel per model.
     */
    private static class InteractiveModelKernelBuilder implements CacheableKernelBuilder {
        private final FullModelId fmi;

        public InteractiveModelKernelBuilder(FullModelId fmi) {
            this.fmi = fmi;
        }

        @Override
        public AlivenessCheckableAndClosable createKernel(AuthCtx authCtx) throws Exception {
            return new InteractiveModelKernel(authCtx, fmi, false, null);
        }

        @Override
        public Pair<String, String> getKey(AuthCtx authCtx) {
            return new Pair<>(authCtx.toString(), fmi.toString());
        }
    }

    /** Use dku.ml.interactive_scoring.kernel.expirationTimeS in params to overwrite this expiration time */
    @Override
    protected int getKernelCacheExpirationTimeInSeconds() {
        // The value is in seconds. The default of 10*60 keeps an idle kernel for ten minutes.
        return DKUApp.getParams().getIntParam("dku.ml.interactive_scoring.kernel.expirationTimeS", 10*60 /* default 10 mn */);
    }

    /**
     * Same logger name as the result cache. It is static, so the static nested runner can use it
     * too.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.ml.interactivemodel");
}
