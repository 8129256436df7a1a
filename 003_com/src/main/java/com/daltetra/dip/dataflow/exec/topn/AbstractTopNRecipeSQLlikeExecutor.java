/*
 * Runs Top-N as a sequence of SQL-style runners, one per output role. run maps each output
 * dataset's full name to its role, asks the subclass for runners and runs them one after another.
 * notifyBeforeAborting shares currentRunner and abortNotified with run under this object's lock,
 * so an abort stops later runners and is forwarded to the one in progress; only the first abort
 * call acts.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.Initializable;
import com.daltetra.dip.server.recipes.TopNRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTopNRecipeSQLlikeExecutor extends AbstractTopNRecipeExecutor {

    @Autowired
    protected TopNRecipeService service;

    public AbstractTopNRecipeSQLlikeExecutor(JobActivity activity, TopNRecipePayloadParams params) {
        super(activity, params);
    }

    @Override
    public void run() throws Exception {
        Map<String,String> outputs = getOutputs();

        List<AbortableRecipeRunner> runners = getRunners(outputs);
        for (AbortableRecipeRunner runner : runners) {
            synchronized (this) {
                // The flag is checked and the runner published in one locked block, so an abort
                // either prevents this runner from starting or finds it as current and forwards to
                // it.
                if (abortNotified) {
                    logger.info("abort notified, skipping next runners");
                    return;
                }
                this.currentRunner = runner;
            }
            // init and run stay outside the lock, so a concurrent notifyBeforeAborting is not
            // blocked for the whole run.
            if (runner instanceof Initializable) ((Initializable)runner).init();
            runner.run();
        }
    }

    private Map<String, String> getOutputs() throws IOException {
        Map<String, String> outputs = Maps.newHashMap();
        // The main role is always present, and rejects is added only when the service reports a
        // rejects output. If both roles had the same full name, the rejects entry would replace
        // the main one.
        outputs.put(service.getDatasetFromRole(recipe.getModel(), "main").getFullName(), "main");
        if (service.hasRejectsOutput(recipe.getModel())) {
            outputs.put(service.getDatasetFromRole(recipe.getModel(), "rejects").getFullName(), "rejects");
        }
        return outputs;
    }

    protected abstract List<AbortableRecipeRunner> getRunners(final Map<String, String> outputs) throws Exception;

    protected String generateSQL(SQLDialect dialect, String role) throws Exception {
        return service.generateSQL(activity, recipe, dialect, inputDS, params, role, false);
    }

    /* ########################## MANAGE ABORT ########################## */

    private AbortableRecipeRunner currentRunner = null;
    private boolean abortNotified;

    @Override
    public void notifyBeforeAborting() {
        AbortableRecipeRunner runner;
        synchronized (this) {
            if (abortNotified) {
                logger.info("abort already notified");
                return;
            }
            abortNotified = true;
            runner = currentRunner;
        }
        if (runner != null) {
            runner.notifyBeforeAborting();
        }
    }
}
