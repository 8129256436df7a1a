/*
 * Runs an InteractiveQuery against a sample, either in a background future or directly on the
 * calling thread. The future's payload is labelled with the query's JSON type and targets the
 * sample's dataset. runInteractiveQuery_NT opens a cached sample runner, hands it and the sample
 * schema to the query's own run method, and closes the runner afterwards. The query object decides
 * what is computed; this service supplies the runner, the timing and the null checks.
 */
package com.daltetra.dip.eda.worksheets;

import com.daltetra.dip.eda.compute.ComputeService;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.worksheets.queries.InteractiveQuery;
import com.daltetra.dip.eda.worksheets.queries.InteractiveQuery.InteractiveQueryResult;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NullChecker;
import com.google.common.base.Stopwatch;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InteractiveQueryService {
    @Autowired ComputeService computeService;
    @Autowired FutureService futureService;

    /**
     * Returns a FutureResponse at once; the query runs later on a SimpleFutureThread built with
     * the caller's auth context.
     */
    public FutureResponse<InteractiveQueryResult> runInteractiveQueryInFuture(final AuthCtx authCtx, final Sample sample, final InteractiveQuery queryParams) throws Exception {
        return futureService.runFuture(new SimpleFutureThread<InteractiveQuery.InteractiveQueryResult>(authCtx) {
            @Override
            public FuturePayload getPayload() {
                // The label includes JSON.getType(queryParams), so a future shows which kind of
                // query it runs.
                FuturePayload fp = FuturePayload.newSimple("statistics_interactive_query", "Interactive statistics query (" + JSON.getType(queryParams) + ")");
                AnyLoc datasetLoc = sample.getDatasetLoc();
                // The dataset id fills both the id and the display name of the target, which is
                // tagged as a DATASET.
                fp.targets.add(new FuturePayload.FuturePayloadTarget(datasetLoc.getProjectKey(), datasetLoc.getId(), datasetLoc.getId(), ITaggingService.TaggableType.DATASET.name()));
                return fp;
            }

            @Override
            protected InteractiveQueryResult compute() throws Exception {
                // Delegates to the synchronous method, so both entry points run the query the same
                // way.
                return runInteractiveQuery_NT(authCtx, sample, queryParams);
            }
        }, 0, new TypeToken<FutureResponse<InteractiveQueryResult>>() {});
    }

    public InteractiveQueryResult runInteractiveQuery_NT(AuthCtx authCtx, Sample sample, InteractiveQuery queryParams) throws Exception {
        // Fails before any work if the thread has a transaction attached.
        TransactionContext.assertNoAttachedTransaction();
        logger.info("Started running interactive query...");
        NullChecker.checkObject(queryParams);

        Stopwatch stopwatch = Stopwatch.createStarted();
        InteractiveQueryResult result;
        // The runner is closed even if run throws; the null check on the result runs only after it
        // has closed.
        try(ComputationRunner runner = computeService.getCachedSampleRunner(authCtx, sample)) {
            result = queryParams.run(sample.schema, runner);
        }
        NullChecker.checkObject(result);

        logger.info("Query executed in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");

        return result;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.eda.query.compute");
}
