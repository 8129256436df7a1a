/*
 * Finds the log file for a scenario run, or for a single step within that run. When no run id is
 * given, it uses the latest run. The run id is resolved inside a read transaction. Then either the
 * run-level log is picked, preferring the compressed file, or the step's log is taken from the run
 * details. The file must exist before a ResolvedScenarioLog is returned; every failure is a
 * CobuildToolValidationException.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunKey;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class CobuildScenarioLogResolver {
    private CobuildScenarioLogResolver() {
    }

    /**
     * stepId is null when the log belongs to the whole run and not to one step.
     */
    public record ResolvedScenarioLog(String scenarioId, String runId, @Nullable String stepId, File logFile) {
    }

    public static ResolvedScenarioLog resolve(TransactionService transactionService,
                                              ScenariosService scenariosService,
                                              String projectKey,
                                              String scenarioId,
                                              @Nullable String requestedRunId,
                                              @Nullable String stepId) throws Exception {
        // A null, empty or whitespace-only run id means the latest run.
        String runId = requestedRunId;
        if (StringUtils.isBlank(runId)) {
            try (Transaction tx = transactionService.beginRead()) {
                // Only one run is requested, and its run id is taken; if the scenario has no runs
                // at all, the method raises a validation error.
                runId = scenariosService.getLastRuns(projectKey, scenarioId, 1, false)
                        .stream()
                        .findFirst()
                        .map(ScenarioRunKey::getRunId)
                        .orElseThrow(() -> new CobuildToolValidationException("No runs found for scenario '%s'".formatted(scenarioId)));
            }
        }

        File logFile;
        if (StringUtils.isBlank(stepId)) {
            File runDir = ScenarioRunContext.scenarioRunFolder(projectKey, scenarioId, runId);
            File compressed = new File(runDir, "log.log.gz");
            // log.log.gz is chosen only if it is a readable regular file; otherwise log.log is
            // used, and its existence is checked further down.
            logFile = compressed.isFile() && compressed.canRead() ? compressed : new File(runDir, "log.log");
        } else {
            ScenariosService.ScenarioRunDetails details = scenariosService.getScenarioRunDetails(projectKey, scenarioId, runId, false);
            // Both a null list and an empty list of step runs are rejected.
            if (details.stepRuns == null || details.stepRuns.isEmpty()) {
                throw new CobuildToolValidationException("No step runs found for scenario '%s' run '%s'".formatted(scenarioId, runId));
            }
            // Takes the first step run whose step id equals stepId exactly, and skips step runs
            // that have no step.
            StepRun stepRun = details.stepRuns.stream()
                    .filter(sr -> sr.getStep() != null && stepId.equals(sr.getStep().getId()))
                    .findFirst()
                    .orElse(null);
            if (stepRun == null) {
                // Builds a sorted list of distinct, non-blank step ids for the error message; for
                // example, ids b, a, b become "a, b".
                String availableStepIds = details.stepRuns.stream()
                        .map(sr -> sr.getStep() == null ? null : sr.getStep().getId())
                        .filter(StringUtils::isNotBlank)
                        .distinct()
                        .sorted()
                        .reduce((a, b) -> a + ", " + b)
                        .orElse("");
                // When no usable ids exist, the suffix is left out altogether.
                String suffix = StringUtils.isBlank(availableStepIds) ? "" : ". Available step ids: " + availableStepIds;
                throw new CobuildToolValidationException("No step with id '%s' found in scenario '%s' run '%s'%s".formatted(stepId, scenarioId, runId, suffix));
            }
            logFile = ScenarioRunContext.getLog(stepRun);
        }

        // This check covers every path: the plain log.log fallback, and a step log whose path
        // exists but whose file may not.
        if (!logFile.isFile()) {
            String target = StringUtils.isBlank(stepId)
                    ? "scenario log"
                    : "step log for step '%s'".formatted(stepId);
            throw new CobuildToolValidationException(
                    "Log file not found for %s in scenario '%s' run '%s'".formatted(target, scenarioId, runId));
        }
        // A blank stepId is normalised to null; for example, "  " is returned as null.
        return new ResolvedScenarioLog(scenarioId, runId, StringUtils.isBlank(stepId) ? null : stepId, logFile);
    }
}
