/*
 * Detailed status of a project deployment, with scenario monitoring and the inputs gathered to
 * build such a status. addScenarioOutcome sorts each scenario run into one of five name lists
 * according to its result. setOutOfSync moves the health to OUT_OF_SYNC and records a warning
 * message. Creation info records are kept per project key in a map wrapper.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectDeploymentHeavyStatus extends AbstractDeploymentHeavyStatus {
    public String deploymentId;
    public ProjectDeployerScenarioMonitoring monitoring;

    public static class ProjectDeployerScenarioMonitoring {
        /**
         * The lists hold scenario names, not runs, so a scenario reported twice appears twice.
         */
        private List<String> failed;
        private List<String> warning;
        private List<String> successful;
        private List<String> aborted;
        private List<String> running;
        public boolean hasScenarios;
        public boolean hasActiveScenarios;

        public ProjectDeployerScenarioMonitoring(){
            failed = new ArrayList<>();
            warning = new ArrayList<>();
            successful = new ArrayList<>();
            aborted = new ArrayList<>();
            running = new ArrayList<>();
        }

        public void addScenarioOutcome(ScenarioRun run){
            // A run with no result yet is counted as still running.
            if (run.result ==null) {
                running.add(run.scenario.name);
            }
            else {
                switch (run.result.outcome){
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
                    // Any other outcome is dropped, so that run lands in no list.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Overwrites any earlier health value, and passes the message to healthMessages as a warning
     * with the given code.
     */
    public void setOutOfSync(String message, DeployerCodes code) {
        health = DeploymentHealth.OUT_OF_SYNC;
        healthMessages.withWarning(code, message);
    }

    /**
     * Falls back to the automation-node out-of-sync code when no code is given.
     */
    public void setOutOfSync(String message) {
        setOutOfSync(message, DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_OUT_OF_SYNC);
    }

    /**
     * Only scenarioActiveState is initialised. Every other field is null or false until the caller
     * sets it.
     */
    public static class ProjectDeploymentHeavyStatusCreationInfo {
        public String activeBundleId;
        public Map<String, Boolean> scenarioActiveState;
        public boolean isProjectAdmin;
        public boolean projectExists;
        public boolean disabledAutomaticTriggers;
        public BundleContainerSettings.PythonEnvsBehavior codeEnvsBehavior;
        public List<ProjectRemappingSettings.ConnectionRemapping> connectionRemappings;
        public JsonObject localVariables;
        public ProjectDeployerScenarioMonitoring monitoring;
        public String errorMessage;

        public ProjectDeploymentHeavyStatusCreationInfo(){
            scenarioActiveState = new HashMap<>();
        }
    }

    public static class ProjectDeploymentHeavyStatusCreationInfoMap {
        public final Map<String, ProjectDeploymentHeavyStatusCreationInfo> creationInfoMap;

        public ProjectDeploymentHeavyStatusCreationInfoMap() {
            creationInfoMap = new HashMap<>();
        }

        public void putHeavyStatusCreationInfo(String currentProjectKey, ProjectDeploymentHeavyStatusCreationInfo heavyStatusCreationInfo) {
            // Uses HashMap put, so a second entry for the same project key replaces the first, and
            // a null key is accepted.
            creationInfoMap.put(currentProjectKey, heavyStatusCreationInfo);
        }
    }
}
