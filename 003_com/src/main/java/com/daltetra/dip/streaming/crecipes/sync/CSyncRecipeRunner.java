/*
 * Runs a continuous sync recipe. run resolves the recipe's single "main" input and output, asks
 * the status computer to pick an engine, then builds the matching CSyncExecutor and runs it on the
 * calling thread. Spark takes any input/output pair. Otherwise an endpoint-to-dataset pair uses a
 * Kafka-specific or a generic executor with clamped checkpoint limits, and an endpoint-to-endpoint
 * pair uses a plain executor. Each executor is published in a volatile field before it runs, so
 * notifyBeforeAborting can abort it and then poll the volatile done flag, which run's finally
 * block sets, for up to 20 seconds.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CSyncRecipeRunner implements FlowRunnable, AbortableRecipeRunner {
    @Autowired
    private JobAuthCtxService      authCtxService;

    @Autowired
    private ComputableFromRefService cfrService;

    @Autowired
    private DatasetsDAO            datasetsDAO;

    private final ContinuousActivity activity;
    /**
     * Stays null until run has chosen an engine; it is written before the executor's run starts,
     * so an abort that arrives mid-run can reach it.
     */
    private volatile CSyncExecutor executor = null;
    /**
     * Becomes true once run exits, normally or by throwing; notifyBeforeAborting polls it.
     */
    private volatile boolean done = false;
    private SerializedRecipe sr;

    public CSyncRecipeRunner(ContinuousActivity activity, SerializedRecipe sr) {
        this.activity = activity;
        this.sr = sr;
    }

    @Override
    public void run() throws Exception {
        try {
        SerializedRecipe.RecipeInput ri = sr.getSingleInput("main");
        FlowComputable inputComputable = cfrService.get(activity.projectKey, ri.ref);

        SerializedRecipe.RecipeOutput ro = sr.getSingleOutput("main");
        FlowComputable outputComputable = cfrService.get(activity.projectKey, ro.ref);

        CSyncRecipeParams params = sr.getParamsAs(CSyncRecipeParams.class);

        // The cast requires the recipe type's meta to build a CsyncRecipeStatusComputer; any other
        // class makes run fail with ClassCastException.
        CsyncRecipeStatusComputer statusComputer = (CsyncRecipeStatusComputer) RecipeRegistry.getMeta(sr)
                .buildStatusComputer(sr, "");
        RecipeEngineStatus engine = statusComputer.selectEngine(authCtxService.getAuthCtx(), params.engineType);

        // The engine is checked before the computable types, so with Spark every input/output
        // combination runs, including pairs that the branches below reject.
        if (engine.type.equals("SPARK")) {
            JobActivity jobActivity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(sr);
            // The executor name joins project key and recipe name: project "P" with recipe "sync1"
            // gives "P_sync1".
            SparkCSyncRecipeExecutor r = new SparkCSyncRecipeExecutor(jobActivity, params.engineParams.spark, sr.projectKey + "_" + sr.name);
            // Published before r.run so that an abort during the run finds it.
            executor = r;
            r.run(authCtxService.getAuthCtx());
        } else if (inputComputable.getType() == FlowComputable.FCType.STREAMING_ENDPOINT
                && outputComputable.getType() == FlowComputable.FCType.DATASET) {
            StreamingEndpoint se = ((FlowStreamingEndpoint) inputComputable).getStreamingEndpoint();
            Dataset dataset = ((FlowDataset) outputComputable).getMandatory(datasetsDAO);

            long checkpointInterval;
            // Intervals below 100 ms are raised to 100 and logged; for example 50 becomes 100,
            // while the default 10 000 is kept.
            if (params.checkpointInterval < 100) {
                logger.info("Checkpoint interval too small (" + params.checkpointInterval + "), using 100ms");
                checkpointInterval = 100;
            } else {
                checkpointInterval = params.checkpointInterval;
            }
            long checkpointMaxRows = Math.max(10, params.checkpointMaxRows);
            // Row limits below 10 are raised to 10 and logged: 0 gives 10, and 100 000 stays 100
            // 000.
            if (params.checkpointMaxRows < 10) {
                logger.info("Checkpoint max rows too small (" + params.checkpointMaxRows + "), using 10 rows");
                checkpointMaxRows = 10;
            } else {
                checkpointMaxRows = params.checkpointMaxRows;
            }

            // Only an endpoint whose type is exactly "kafka" gets the Kafka executor, which also
            // receives the auth context at construction. A null or differently cased type falls to
            // the generic executor.
            if ("kafka".equals(se.type)) {
                SingletThreadKafkaToDatasetCSyncRecipeExecutor r = new SingletThreadKafkaToDatasetCSyncRecipeExecutor(authCtxService.getAuthCtx(), sr.projectKey + "_" + sr.name, se, dataset, checkpointInterval, checkpointMaxRows);
                this.executor = r;
                r.run(authCtxService.getAuthCtx());
            } else {
                SimpleSEToDatasetCSyncRecipeExecutor r = new SimpleSEToDatasetCSyncRecipeExecutor(sr.projectKey + "_" + sr.name, se, dataset, checkpointInterval, checkpointMaxRows);
                this.executor = r;
                r.run(authCtxService.getAuthCtx());
            }
        } else if (inputComputable.getType() == FlowComputable.FCType.STREAMING_ENDPOINT
                   && outputComputable.getType() == FlowComputable.FCType.STREAMING_ENDPOINT) {
            StreamingEndpoint source = ((FlowStreamingEndpoint) inputComputable).getStreamingEndpoint();
            StreamingEndpoint target = ((FlowStreamingEndpoint) outputComputable).getStreamingEndpoint();

            SimpleSEToSECSyncRecipeExecutor r = new SimpleSEToSECSyncRecipeExecutor(source, target);
            this.executor = r;
            r.run(authCtxService.getAuthCtx());
        } else {
            // When Spark is not chosen, any pair other than the two endpoint cases ends run with
            // an Error; the finally block still sets done.
            throw new Error("unimplemented");
        }
        } finally {
            // Set whether run() returns normally or throws, so an abort stops waiting.
            done = true;
        }
    }

    @Override
    public void notifyBeforeAborting() {
        // The volatile field is read once, so the null check and the abort act on the same
        // executor.
        CSyncExecutor current = executor;
        // If no executor has been published yet, the method returns at once without waiting.
        if (current != null) {
            current.abort();
        } else {
            // nothing to do
            return;
        }
        final long start = System.currentTimeMillis();
        // Polls every 500 ms until run sets done, giving up after 20 s (about 40 sleeps). An
        // interrupt is logged and ends the wait early.
        while (!done) {
            if ((System.currentTimeMillis() - start) < 20*1000) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    logger.warn("Waiting for abort interrupted");
                    return;
                }
            } else {
                // Cannot wait forever, give up
                return;
            }
        }
    }

    private static Logger logger = Logger.getLogger("dku.flow.sync");
}
