/*
 * Defines a scenario step that pulls Git references for the scenario's project, either all of them
 * or a listed set. Each pull is started as a future through GitReferencesService, and the step
 * then blocks until the final response arrives. A fatal message in a response marks the outcome
 * FAILED without stopping the remaining pulls. Any other exception records the error, the end time
 * and FAILED on the report item before being rethrown, while an interruption propagates without
 * touching the report. The start time is recorded first and, on normal completion, the end time
 * and outcome last.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PullGitRefsStepRunner implements StepRunner {
    public static class PullGitRefsStepParams extends NonFatalStepParams implements StepParams {
        public List<String> gitReferences;
        /**
         * When true, the step pulls all project references and gitReferences is ignored.
         */
        public boolean updateAll;

        /**
         * The only constructor, so both values must be supplied when params are created.
         */
        public PullGitRefsStepParams(List<String> gitReferences, boolean updateAll) {
            this.gitReferences = gitReferences;
            this.updateAll = updateAll;
        }
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return PullGitRefsStepParams.class;
        }

        @Override
        public String getType() {
            return "pull_git_refs";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            // The runner ignores the scenario argument; the project key is taken from the step run
            // at run time.
            return new PullGitRefsStepRunner(step.getParamsAs(PullGitRefsStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            return "Update Git references";
        }

        @Override
        public String buildId(Step step) {
            PullGitRefsStepParams stepParams = step.getParamsAs(PullGitRefsStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("pull_git_refs");
            if (stepParams != null) {
                // With updateAll the id is "pull_git_refs_update_all"; otherwise references a and
                // b give "pull_git_refs_a_b".
                if (stepParams.updateAll) {
                    sb.append("_update_all");
                } else {
                    for (String gitReference : stepParams.gitReferences) {
                        sb.append("_").append(gitReference);
                    }
                }
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    @Autowired
    private GitReferencesService gitRefsService;

    @Autowired
    private FutureService futureService;

    private final PullGitRefsStepParams params;

    public PullGitRefsStepRunner(PullGitRefsStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        final String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
        final AuthCtx runAsUser = stepRun.getScenarioRun().getRunAsUser();
        stepReportItem.withStart(DateTime.now().getMillis());
        FutureResponse<InfoMessage.InfoMessages> fr;
        // Starts as SUCCESS and is only ever changed to FAILED, never back.
        ReportItem.Outcome outcome = ReportItem.Outcome.SUCCESS;
        if (params.updateAll) {
            try {
                fr = gitRefsService.startPullProjectGitRefs_NT(projectKey, runAsUser);
                fr = futureService.waitForFinalResponse(fr);
                // Fatal messages fail the step through its outcome rather than by throwing.
                if (InfoMessage.anyFatal(fr.result.messages)) {
                    outcome = ReportItem.Outcome.FAILED;
                }
            } catch (java.lang.InterruptedException iex) {
                throw iex;
            } catch (Exception ex) {
                stepReportItem
                    .withThrown(ex)
                    .withEnd(DateTime.now().getMillis())
                    .withOutcome(ReportItem.Outcome.FAILED);
                throw ex;
            }
        } else {
            for (String gitRefPath : params.gitReferences) {
                // Checked between references, so an abort stops before the next pull starts.
                ScenarioThread.checkInterrupted();
                try {
                    fr = gitRefsService.startPullProjectGitRef_NT(projectKey, gitRefPath, runAsUser);
                    fr = futureService.waitForFinalResponse(fr);
                    // After one reference fails, the later ones are still pulled, and the outcome
                    // stays FAILED.
                    if ((outcome == ReportItem.Outcome.SUCCESS) && InfoMessage.anyFatal(fr.result.messages)) {
                        outcome = ReportItem.Outcome.FAILED;
                    }
                } catch (java.lang.InterruptedException iex) {
                    throw iex;
                } catch (Exception ex) {
                    stepReportItem
                        .withThrown(ex)
                        .withEnd(DateTime.now().getMillis())
                        .withOutcome(ReportItem.Outcome.FAILED);
                    throw ex;
                }
            }
        }
        // Reached only when no exception escaped; the end time and the accumulated outcome are
        // recorded together.
        stepReportItem
            .withEnd(DateTime.now().getMillis())
            .withOutcome(outcome);
    }

}
