/*
 * Answers unified monitoring queries on an automation node. It returns model statuses for one
 * saved model or for every ML model of a project, delegating the work to the model status
 * computation service. It also returns the latest finished run of each active scenario of a
 * project. Saved models and scenarios are read inside short read transactions that close before
 * statuses are computed or runs fetched. At startup on an automation node it deletes the
 * automation base directory unless a feature flag says to keep it.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.server.services.NodesService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.project.ProjectModelStatus;
import com.daltetra.dip.unifiedmonitoring.project.ProjectScenarioRunsDTO;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Computes unified monitoring data on the Automation node
 */
@Service
public class UnifiedMonitoringAutomationComputationService {

    @Autowired
    UnifiedMonitoringModelStatusComputationService unifiedMonitoringModelStatusComputationService;

    @Autowired
    NodesService nodesService;

    @Autowired
    SavedModelsCRUDService savedModelsCRUDService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    ScenariosService scenariosService;

    @Autowired
    UsersService usersService;

    private final DKULogger logger = DKULogger.getLogger("dku.services.unifiedMonitoringAutomationComputationService");

    @PostConstruct
    @SuppressWarnings("unused")
    private void init() {
        // Other node types keep the directory; on an automation node, the preserveDataOnStartup
        // flag also skips the delete so earlier data stays.
        if (!nodesService.isAutomationNode()) return;
        if (FeatureFlags.isEnabled("unifiedMonitoring.preserveDataOnStartup")) return;
        logger.infoV("Starting up, clearing Unified Monitoring automation directory");

        File unifiedMonitoringAutomationDirectory = UnifiedMonitoringPaths.getAutomationBaseDir();
        // A failed delete only logs a warning, so startup goes on with whatever the directory
        // still holds.
        try {
            DKUFileUtils.deleteDirectory(unifiedMonitoringAutomationDirectory);
        } catch (IOException e) {
            logger.warn(String.format("Unable to clear directory: %s", unifiedMonitoringAutomationDirectory), e);
        }
    }

    public ModelStatus getOrComputeModelStatus(String projectKey, FullModelId fullModelId, @Nullable List<String> mesToFilterOn) throws Exception {
        // mesToFilterOn is passed through unchanged; the other methods here pass null instead.
        return unifiedMonitoringModelStatusComputationService.getOrComputeModelStatus(projectKey, fullModelId, mesToFilterOn);
    }

    /** Status of the active version of one saved model of the project. */
    public ModelStatus getModelStatus(String projectKey, String modelId) throws Exception {
        SavedModel savedModel;
        try (Transaction t = transactionService.beginRead()) {
            // The read transaction closes right after the lookup, before the status computation
            // runs.
            savedModel = savedModelsCRUDService.getMandatoryUnsafe(projectKey, modelId);
        }
        // Always targets the active version of the saved model.
        FullModelId fullModelId = new FullModelId(projectKey, savedModel.id, savedModel.activeVersion);
        return unifiedMonitoringModelStatusComputationService.getOrComputeModelStatus(projectKey, fullModelId, null);
    }

    public @NonNull ProjectModelStatus getProjectModelStatus(String projectKey) throws Exception {
        List<SavedModel> savedModels;
        try (Transaction t = transactionService.beginRead()) {
            savedModels = savedModelsCRUDService.listUnsafe(projectKey);
        }
        List<ModelStatus> modelStatuses = new ArrayList<>();
        for (SavedModel savedModel : savedModels) {
            // Non-ML saved models and those with no active version are skipped, so the result can
            // hold fewer statuses than the project has saved models.
            if (savedModel.savedModelType.isML() && savedModel.activeVersion != null) {
                FullModelId fullModelId = new FullModelId(projectKey, savedModel.id, savedModel.activeVersion);
                try {
                    ModelStatus modelStatus = unifiedMonitoringModelStatusComputationService.getOrComputeModelStatus(projectKey, fullModelId, null);
                    modelStatuses.add(modelStatus);
                } catch (Exception e) {
                    // The first failure aborts the whole project and wraps the cause with the
                    // model id; no partial list is returned.
                    throw new Exception(String.format("Failed to compute model status for smv %s", fullModelId), e);
                }
            }
        }
        return new ProjectModelStatus(modelStatuses);
    }

    private ProjectScenarioRunsDTO.ProjectScenarioRunDTO getScenarioRunDto(Scenario scenario) throws SQLException {
        String runAsUser;
        try (Transaction t = transactionService.beginRead()) {
            runAsUser = scenario.runAsUser;
            // When runAsUser is blank, the user falls back to the last author of the version tag,
            // or else of the creation tag.
            if (StringUtils.isBlank(runAsUser)) {
                if (scenario.getVersionTag() != null) {
                    runAsUser = scenario.getVersionTag().getLastAuthor();
                } else if (scenario.getCreationTag() != null) {
                    runAsUser = scenario.getCreationTag().getLastAuthor();
                }
            }
            try {
                // The login is swapped for the public display name; an IOException keeps the login
                // and is only logged at info level.
                runAsUser = usersService.getPublicUser(runAsUser).displayName;
            } catch (IOException e) {
                logger.info(String.format("Unable to retrieve scenario user for scenario %s", scenario.id), e);
            }
        }
        List<ScenarioRun> scenarioRuns = scenariosService.getLastRuns(scenario,2, false, true);
        // Use the most recent finished run; nothing is returned if no run has finished
        Optional<ScenarioRun> runOptional = scenarioRuns.stream().filter(scenarioRun -> scenarioRun.getEnd() != 0).findFirst();
        // getScenariosRun skips this null result.
        if (runOptional.isEmpty()) return null;
        ScenarioRun run = runOptional.get();

        // The DTO takes the scenario id from the run's trigger, the name from the run's scenario,
        // the user worked out above, and a null outcome when the run has no result.
        return new ProjectScenarioRunsDTO.ProjectScenarioRunDTO(
                run.trigger.scenarioId,
                run.scenario.name,
                run.end,
                runAsUser,
                run.result != null ? run.result.outcome : null);
    }

    public ProjectScenarioRunsDTO getScenariosRun(String projectKey) throws IOException {
        List<Scenario> scenarios;
        try (Transaction t = transactionService.beginRead()) {
            scenarios = scenariosService.listUnsafe(projectKey);
        }
        List<ProjectScenarioRunsDTO.ProjectScenarioRunDTO> scenariosRuns = new ArrayList<>();
        for (Scenario scenario : scenarios) {
            // Inactive scenarios are left out of the result.
            if (!scenario.active) continue;
            try {
                ProjectScenarioRunsDTO.ProjectScenarioRunDTO run = getScenarioRunDto(scenario);
                if (run != null) scenariosRuns.add(run);
            } catch (Exception e) {
                // Unlike getProjectModelStatus, a failing scenario is logged and left out, so one
                // bad scenario does not fail the whole listing.
                logger.info(String.format("Unable to compute scenario runs for scenario %s", scenario.id), e);
            }
        }
        return new ProjectScenarioRunsDTO(scenariosRuns);
    }

}
