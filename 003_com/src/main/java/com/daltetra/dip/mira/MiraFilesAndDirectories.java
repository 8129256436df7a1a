/*
 * Builds every file and directory location the module uses, in two trees. Configuration paths are
 * RelFile values under a relative "mira" directory. Runtime data, the database and logs are File
 * values under the directory DKUApp.getFile returns for "mira". Helpers build on each other from
 * infra to agent to specific file. Every infra, agent, evidence, operation or database name is
 * checked to be non-blank through Preconditions before a path is built, which throws
 * IllegalArgumentException.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.base.Preconditions;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public final class MiraFilesAndDirectories {
    /**
     * Root of all configuration paths. Infra settings sit in "mira/infras", global files sit
     * directly under "mira".
     */
    private static final RelFile CONFIGURATION_DIRECTORY = new RelFile("mira");

    public static final RelFile INFRA_CONFIGURATIONS_DIRECTORY = new RelFile(CONFIGURATION_DIRECTORY, "infras");
    public static final RelFile SETTINGS_CONFIGURATION_FILE = new RelFile(CONFIGURATION_DIRECTORY, "settings.json");
    public static final RelFile RISK_TAXONOMY_CONFIGURATION_FILE = new RelFile(CONFIGURATION_DIRECTORY, "risk-taxonomy.json");
    public static final RelFile TAG_DEFINITIONS_CONFIGURATION_FILE = new RelFile(CONFIGURATION_DIRECTORY, "tags.json");

    /**
     * Resolved once when the class loads, so every data path below hangs from this directory.
     */
    private static final File DATA_DIRECTORY = DKUApp.getFile("mira");
    private static final File INFRAS_DATA_DIRECTORY = DKUFileUtils.getWithin(DATA_DIRECTORY, "infras");
    private static final File DATABASE_DIRECTORY = DKUFileUtils.getWithin(DATA_DIRECTORY, "db");
    /**
     * Logs are kept apart from the per-infra data, under "logs/infras".
     */
    private static final File INFRAS_LOGS_DIRECTORY = DKUFileUtils.getWithin(DATA_DIRECTORY, "logs", "infras");

    /**
     * Package-visible so other classes in this package can recognise report subfolders by name.
     */
    static final String INFRA_SCANS_DIRECTORY_NAME = "scans";
    static final String INFRA_UPTIME_TESTS_DIRECTORY_NAME = "uptime-tests";

    private MiraFilesAndDirectories() {
    }

    /**
     * Every other configuration helper passes through here, so a blank infra name is always
     * rejected. For infra "prod" this gives mira/infras/prod.
     */
    public static RelFile getInfraConfigurationDirectory(String infraName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Mira infra name is not specified");
        return new RelFile(INFRA_CONFIGURATIONS_DIRECTORY, infraName);
    }

    public static RelFile getInfraAgentConfigurationsDirectory(String infraName) {
        return new RelFile(getInfraConfigurationDirectory(infraName), "agents");
    }

    /**
     * For infra "prod" and agent "a1" this gives mira/infras/prod/agents/a1.
     */
    public static RelFile getAgentConfigurationDirectory(String infraName, String agentId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Mira agent id is not specified");
        return new RelFile(getInfraAgentConfigurationsDirectory(infraName), agentId);
    }

    /**
     * For infra "prod" and agent "a1" this gives mira/infras/prod/agents/a1/agent.json.
     */
    public static RelFile getAgentConfigurationFile(String infraName, String agentId) {
        return new RelFile(getAgentConfigurationDirectory(infraName, agentId), "agent.json");
    }

    public static RelFile getInfraConfigurationFile(String infraName) {
        return new RelFile(getInfraConfigurationDirectory(infraName), "infra.json");
    }

    /**
     * Data counterpart of getInfraConfigurationDirectory, giving infras/prod inside the data
     * directory.
     */
    public static File getInfraDataDirectory(String infraName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Mira infra name is not specified");
        return DKUFileUtils.getWithin(INFRAS_DATA_DIRECTORY, infraName);
    }

    public static File getInfraAgentsDataDirectory(String infraName) {
        return DKUFileUtils.getWithin(getInfraDataDirectory(infraName), "agents");
    }

    /**
     * For infra "prod" and agent "a1" this gives infras/prod/agents/a1 in the data directory. Both
     * names are checked, the infra one inside the nested call.
     */
    public static File getAgentDataDirectory(String infraName, String agentId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Mira agent id is not specified");
        return DKUFileUtils.getWithin(getInfraAgentsDataDirectory(infraName), agentId);
    }

    /**
     * Scan, log-fetch, alert evaluation and runtime status files all live in the agent's "status"
     * subfolder.
     */
    public static File getAgentScanStatusFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "status", "scan-status.json");
    }

    public static File getAgentLogFetchStatusFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "status", "log-fetch-status.json");
    }

    public static File getAgentTimeBucketedAlertEvaluationStateFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "status", "time-bucketed-alert-evaluation-state.json");
    }

    public static File getAgentRuntimeStatusFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "status", "runtime-status.json");
    }

    public static File getAgentRiskEvidencesDirectory(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "risks", "evidences");
    }

    /**
     * For evidence "e1" this gives risks/evidences/e1 inside the agent data directory. The
     * evidence file itself is "content" inside that folder.
     */
    public static File getAgentRiskEvidenceDirectory(String infraName, String agentId, String riskEvidenceId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(riskEvidenceId), "Mira risk evidence id is not specified");
        return DKUFileUtils.getWithin(getAgentRiskEvidencesDirectory(infraName, agentId), riskEvidenceId);
    }

    public static File getAgentRiskEvidenceFile(String infraName, String agentId, String riskEvidenceId) {
        return DKUFileUtils.getWithin(getAgentRiskEvidenceDirectory(infraName, agentId, riskEvidenceId), "content");
    }

    /**
     * Infra-wide reports sit in operations-results, split into "scans" and "uptime-tests"
     * subfolders.
     */
    public static File getInfraOperationResultsDirectory(String infraName) {
        return DKUFileUtils.getWithin(getInfraDataDirectory(infraName), "operations-results");
    }

    public static File getInfraScanReportsDirectory(String infraName) {
        return DKUFileUtils.getWithin(getInfraOperationResultsDirectory(infraName), INFRA_SCANS_DIRECTORY_NAME);
    }

    public static File getInfraUptimeTestReportsDirectory(String infraName) {
        return DKUFileUtils.getWithin(getInfraOperationResultsDirectory(infraName), INFRA_UPTIME_TESTS_DIRECTORY_NAME);
    }

    public static File getAgentOperationResultsDirectory(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "operations-results");
    }

    /**
     * The operation name is used directly as the folder name under the agent's operations-results.
     */
    public static File getAgentOperationReportsDirectory(String infraName, String agentId, String operation) {
        Preconditions.checkArgument(StringUtils.isNotBlank(operation), "Mira operation type is not specified");
        return DKUFileUtils.getWithin(getAgentOperationResultsDirectory(infraName, agentId), operation);
    }

    /**
     * Checks the infra name itself because this path does not go through getInfraDataDirectory.
     */
    public static File getInfraLogsDirectory(String infraName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Mira infra name is not specified");
        return DKUFileUtils.getWithin(INFRAS_LOGS_DIRECTORY, infraName);
    }

    /**
     * For infra "prod" and agent "a1" this gives logs/infras/prod/agents/a1, where agent.log is
     * written.
     */
    public static File getAgentLogsDirectory(String infraName, String agentId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Mira agent id is not specified");
        return DKUFileUtils.getWithin(getInfraLogsDirectory(infraName), "agents", agentId);
    }

    public static File getInfraLogFile(String infraName) {
        return DKUFileUtils.getWithin(getInfraLogsDirectory(infraName), "infra.log");
    }

    public static File getAgentLogFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentLogsDirectory(infraName, agentId), "agent.log");
    }

    /**
     * Any non-blank name is placed directly inside the "db" folder.
     */
    public static File getDatabaseFile(String fileName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(fileName), "Mira database file name is not specified");
        return DKUFileUtils.getWithin(DATABASE_DIRECTORY, fileName);
    }
}
