/*
 * Runs one continuous activity inside the kernel process. The servlet builds a session from the
 * activity definition, ticket secret and initiator context, autowires it, and then calls run. run
 * opens the single write transaction on the config folder, attaches it to the thread and sets up
 * dataset writing and resource-usage tracking. It then picks a runner by recipe type and runs it.
 * The runner is kept in a volatile field so that notifyAbort, called from another request, can
 * reach it and warn it before aborting.
 */
package com.daltetra.dip.dataflow.streaming.slave;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.AbstractJobKernelSession;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.recipes.streaming.ksql.KsqlContinuousRecipeRunner;
import com.daltetra.dip.recipes.streaming.python.ContinuousPythonRecipeRunner;
import com.daltetra.dip.recipes.streaming.scala.StreamingSparkScalaRecipeRunner;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ShortTaskExecutor;
import com.daltetra.dip.streaming.crecipes.sync.CSyncRecipeRunner;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CAKernelSession extends AbstractJobKernelSession {

    @Autowired
    private ImpersonationResolverService impersonationService;

    private ContinuousActivity activity;

    public CAKernelSession(ContinuousActivity activity, String jobTicketSecret, AuthCtx initiatorAuthCtx) throws IOException {
        // The base class receives a string built as continuousactivity:<projectKey>.<recipeId>,
        // for example continuousactivity:P1.r1 for project P1 and recipe r1.
        super(jobTicketSecret, initiatorAuthCtx, "continuousactivity:" + activity.projectKey + "." + activity.recipeId);
        this.activity = activity;
    }

    /**
     * The project key and recipe id form the job identity that the servlet passes to JobContext.
     */
    public String getJobProjectKey() {
        return activity.projectKey;
    }

    public String getJobId() {
        return activity.recipeId;
    }

    /**
     * Submits the abort warning to the short-task executor and blocks until that task ends. A
     * failure of the task is logged, not thrown. Only runners that implement AbortableRecipeRunner
     * are notified, and nothing happens while mainRunner is still null.
     */
    public void notifyAbort() {
        List<Future<Void>> futures = new ArrayList<>();
        futures.add(ShortTaskExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                logger.info("Sending abort to " + mainRunner + " (is abortable=" +(mainRunner instanceof AbortableRecipeRunner)+ ")");
                if (mainRunner != null && mainRunner instanceof AbortableRecipeRunner) { ((AbortableRecipeRunner) mainRunner).notifyBeforeAborting(); }
                return null;
            }
        }));

        for (Future<Void> future : futures) {
            try {
                future.get();
            } catch ( Throwable e) {
                logger.error("Unable to abort activity", e);
            }
        }
    }

    /**
     * Volatile because run assigns it on the thread handling /pintercom/run, while notifyAbort
     * reads it on an executor thread.
     */
    volatile FlowRunnable mainRunner = null; 

    public SerializedError run() throws IOException {
        File configFolder = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        // The transaction is opened before the try, so a failure here escapes run instead of being
        // returned as a SerializedError.
        t = singleWTxService.beginTheSingleTransactionOnDirectory(configFolder, authCtx);

        try {
            TransactionContext.attach(t);
            datasetWritingService.configureForCAK(this, t);

            impersonationService.setImpersonationConfig(generalSettingsDAO.read().impersonation);
            SerializedRecipe sr = recipesDAO.getMandatory(activity.projectKey, activity.recipeId);
            ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forContinuousActivity(authCtx, activity.projectKey, activity.recipeId);
            cruContext.activityType = "recipe";
            cruContext.recipeType = sr.type;
            // The usage context is tagged with the recipe type and bound to the current thread. It
            // therefore covers the runner, which runs below on this same thread.
            CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);

            // The recognised types are csync, streaming_spark_scala, cpython and ksql. An unknown
            // type throws an Error, which the catch of Exception does not handle, so it propagates
            // out of run.
            switch (sr.type) {
                case "csync":
                    mainRunner = new CSyncRecipeRunner(activity, sr);
                    break;
                case "streaming_spark_scala":
                    mainRunner = new StreamingSparkScalaRecipeRunner(activity, sr);
                    break;
                case "cpython":
                    mainRunner = new ContinuousPythonRecipeRunner(activity, sr);
                    break;
                case "ksql":
                    mainRunner = new KsqlContinuousRecipeRunner(activity, sr);
                    break;
                default:
                    throw new Error("unknonwn continuous activity type " + sr.type);
            }
            SpringUtils.getInstance().autowire(mainRunner);
            // The method reaches return null only after the runner's run completes normally. Any
            // Exception from the setup or the runner is logged and returned serialized.
            mainRunner.run();
            return null;
        } catch (Exception e) {
            logger.error("Job run failed", e);
            return new SerializedError(e, true);
        }

    }

    @Override
    public RWTransaction getTransactionRef() {
        return t;
    }

    private static Logger logger = Logger.getLogger("dku.job.slave");

}
