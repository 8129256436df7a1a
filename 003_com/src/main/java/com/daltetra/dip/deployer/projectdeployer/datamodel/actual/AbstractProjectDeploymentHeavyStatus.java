/*
 * Heavy deployment status for project deployments, adding a project name, scenario monitoring and
 * web app backend info to the common status. ProjectDeployerScenarioMonitoring groups scenario
 * names by run outcome and can be merged or copied, so several results can be combined into one
 * view. setOutOfSync records a warning together with OUT_OF_SYNC health. Info carries per-project
 * details, which InfoMap collects by project key.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.webapps.WebAppsService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractProjectDeploymentHeavyStatus extends AbstractDeploymentHeavyStatus {

    public @Nullable String name;

    public @Nullable ProjectDeployerScenarioMonitoring monitoring;

    public @Nullable List<WebAppsService.BackendInfo> webappBackendInfoList;

    /**
     * Leaves name, monitoring and webappBackendInfoList null.
     */
    public AbstractProjectDeploymentHeavyStatus() {

    }

    public AbstractProjectDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    /**
     * Scenario names grouped by run state; every list starts empty and both flags start false.
     */
    public static class ProjectDeployerScenarioMonitoring {
        public List<String> failed = new ArrayList<>();
        public List<String> warning = new ArrayList<>();
        public List<String> successful = new ArrayList<>();
        public List<String> aborted = new ArrayList<>();
        public List<String> running = new ArrayList<>();
        public boolean hasScenarios;
        public boolean hasActiveScenarios;

        /**
         * A run with no result counts as running. Otherwise its outcome picks the list, and any
         * outcome other than the four handled adds nothing. Adding the same scenario twice lists
         * its name twice.
         */
        public void addScenarioOutcome(ScenarioRun run) {
            if (run.result == null) {
                running.add(run.scenario.name);
            } else {
                switch (run.result.outcome) {
                case SUCCESS:
                    successful.add(run.scenario.name);
                    break;
                case FAILED:
                    failed.add(run.scenario.name);
                    break;
                case WARNING:
                    warning.add(run.scenario.name);
                    break;
                case ABORTED:
                    aborted.add(run.scenario.name);
                    break;
                default:
                    //not handled
                    break;
                }
            }
        }

        /**
         * Flags are ORed and lists appended without removing duplicates, so merging a monitoring
         * that lists scenario s as failed into one that already does leaves s twice in failed.
         */
        public void mergeFrom(@NonNull ProjectDeployerScenarioMonitoring other) {
            hasScenarios = hasScenarios || other.hasScenarios;
            hasActiveScenarios = hasActiveScenarios || other.hasActiveScenarios;
            failed.addAll(other.failed);
            warning.addAll(other.warning);
            successful.addAll(other.successful);
            aborted.addAll(other.aborted);
            running.addAll(other.running);
        }

        /**
         * Copies each list into a new ArrayList, so adding to the copy's lists leaves this
         * instance unchanged.
         */
        public ProjectDeployerScenarioMonitoring copy() {
            ProjectDeployerScenarioMonitoring ret = new ProjectDeployerScenarioMonitoring();
            ret.failed = new ArrayList<>(failed);
            ret.aborted = new ArrayList<>(aborted);
            ret.warning = new ArrayList<>(warning);
            ret.running = new ArrayList<>(running);
            ret.successful = new ArrayList<>(successful);
            ret.hasScenarios = hasScenarios;
            ret.hasActiveScenarios = hasActiveScenarios;
            return ret;
        }
    }

    /**
     * Sets a warning-severity message carrying the given code and marks health OUT_OF_SYNC.
     */
    public void setOutOfSync(String message, DeployerCodes code) {
        setMessageAndHealthWithSeverity(InfoMessage.warning(code, message), DeploymentHealth.OUT_OF_SYNC);
    }
    /**
     * Uses the automation node project out-of-sync code by default.
     */
    public void setOutOfSync(String message) {
        setOutOfSync(message, DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_OUT_OF_SYNC);
    }

    /**
     * Per-project details. The collections and codeEnvsBehavior start non-null, while
     * activeBundleId, localVariables, monitoring, errorMessage and name start null.
     */
    public static class Info {
        public String activeBundleId;
        public Map<String, Boolean> scenarioActiveState = new HashMap<>();
        public List<WebAppsService.BackendInfo> webappBackendInfoList = new ArrayList<>();
        public boolean isProjectAdmin;
        public boolean projectExists;
        public boolean disabledAutomaticTriggers;
        public BundleContainerSettings.PythonEnvsBehavior codeEnvsBehavior = new BundleContainerSettings.PythonEnvsBehavior();
        public List<ProjectRemappingSettings.ConnectionRemapping> connectionRemappings = new ArrayList<>();
        public List<ProjectRemappingSettings.ContainerExecRemapping> containerExecRemappings = new ArrayList<>();
        public JsonObject localVariables;
        public ProjectDeployerScenarioMonitoring monitoring;
        public String errorMessage;
        public String name;
    }

    public static class InfoMap {

        public final Map<String, Info> map = new HashMap<>();

        /**
         * A second put for the same project key replaces the earlier Info.
         */
        public void putHeavyStatusInfo(String projectKey, Info info) {
            map.put(projectKey, info);
        }
    }
}
