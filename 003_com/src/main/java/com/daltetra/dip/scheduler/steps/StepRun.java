/*
 * Records one attempt at running a step within a scenario run: the step, run id, retry index,
 * start, end, result and extra report items. As a ticket payload, it can open a context that
 * publishes this run and its scenario run on the shared ScenarioRunContext bean. Closing that
 * context restores the previous values.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.tickets.ContextAwareTicketPayload;
import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Logger;

public class StepRun implements ContextAwareTicketPayload {
    private static final Logger logger = Logger.getLogger("dku.scenario.step.run");

    public ScenarioRun scenarioRun;
    public Step step;
    public String runId;
    public int retryIndex;
    public long start;
    public long end;
    public ReportItem result;
    /**
     * Starts as an empty list, not null, and no with* setter replaces it.
     */
    public List<ReportItem> additionalReportItems = Lists.newArrayList();
    public Object payload;

    public ScenarioRun getScenarioRun() {
        return scenarioRun;
    }

    /**
     * Opening puts this run in place and the returned handle puts the previous pair back, so
     * nested contexts unwind correctly when closed in the reverse order of opening.
     */
    @Override
    public AutoCloseable openTicketContext() {
        return new AutoCloseable() {
            private final ScenarioRun previousScenarioRun;
            private final StepRun previousStepRun;
            private final AutoCloseable currentScenarioRunLogContext;
            private final AutoCloseable currentStepRunLogContext;
            // Declared before the initializer block so it is set when that block runs; Java runs
            // field initializers and instance initializer blocks in textual order.
            private ScenarioRunContext scenarioRunContext = SpringUtils.getBean(ScenarioRunContext.class);

            {
                // The previous values are read before they are replaced, so close can put them
                // back.
                previousScenarioRun = scenarioRunContext.getScenarioRun();
                previousStepRun = scenarioRunContext.getStepRun();
                currentScenarioRunLogContext = scenarioRunContext.setScenarioRun(getScenarioRun());
                currentStepRunLogContext = scenarioRunContext.setStepRun(StepRun.this);
            }

            @Override
            public void close() {
                // Each log context is closed in its own try, so a failure on the first still lets
                // the second close; failures are only logged.
                if (currentScenarioRunLogContext != null) {
                    try {
                        currentScenarioRunLogContext.close();
                    } catch (Exception e) {
                        StepRun.logger.warn("Failed to clear log context", e);
                    }
                }
                if (currentStepRunLogContext != null) {
                    try {
                        currentStepRunLogContext.close();
                    } catch (Exception e) {
                        StepRun.logger.warn("Failed to clear log context", e);
                    }
                }
                // The previous values are restored after both log contexts are closed, and the
                // handles these calls return are not kept.
                scenarioRunContext.setScenarioRun(previousScenarioRun);
                scenarioRunContext.setStepRun(previousStepRun);
            }
        };
    }

    public Step getStep() {
        return step;
    }

    public String getRunId() {
        return runId;
    }

    public int getRetryIndex() {
        return retryIndex;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public ReportItem getResult() {
        return result;
    }

    public List<ReportItem> getAdditionalReportItems() {
        return additionalReportItems;
    }

    public StepRun withScenarioRun(final ScenarioRun scenarioRun) {
        this.scenarioRun = scenarioRun;
        return this;
    }

    public StepRun withStep(final Step step) {
        this.step = step;
        return this;
    }

    public StepRun withRunId(final String runId) {
        this.runId = runId;
        return this;
    }

    public StepRun withRetryIndex(final int retryIndex) {
        this.retryIndex = retryIndex;
        return this;
    }

    public StepRun withStart(final long start) {
        this.start = start;
        return this;
    }

    public StepRun withEnd(final long end) {
        this.end = end;
        return this;
    }

    public StepRun withResult(final ReportItem result) {
        this.result = result;
        return this;
    }
}
