package com.daltetra.dip.mira;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.base.Preconditions;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Constants for Mira agent management files and directories.
 */
public final class MiraFilesAndDirectories {
    /**
     * Configuration paths are RelFile values under "mira". The data, database and log paths below
     * are File objects built from DKUApp.getFile("mira").
     */
    private static final RelFile CONFIGURATION_DIRECTORY = new RelFile("mira");
    public static final RelFile INFRA_CONFIGURATIONS_DIRECTORY = new RelFile(CONFIGURATION_DIRECTORY, "infras");
    public static final RelFile SETTINGS_CONFIGURATION_FILE = new RelFile(CONFIGURATION_DIRECTORY, "settings.json");
    public static final RelFile GLOBAL_ALERTING_CONFIGURATION_FILE = new RelFile(CONFIGURATION_DIRECTORY, "global-alerting.json");
    public static final RelFile RISK_TAXONOMY_CONFIGURATION_FILE = new RelFile(CONFIGURATION_DIRECTORY, "risk-taxonomy.json");
    public static final RelFile TAG_DEFINITIONS_CONFIGURATION_FILE = new RelFile(CONFIGURATION_DIRECTORY, "tags.json");
    public static final RelFile AGENT_SCOPES_CONFIGURATION_FILE = new RelFile(CONFIGURATION_DIRECTORY, "scopes.json");

    /**
     * This is resolved once, when the class loads. Every data, database and log path is derived
     * from it with DKUFileUtils.getWithin.
     */
    private static final File DATA_DIRECTORY = DKUApp.getFile("mira");
    public static final File INFRAS_DATA_DIRECTORY = DKUFileUtils.getWithin(DATA_DIRECTORY, "infras");
    private static final File DATABASE_DIRECTORY = DKUFileUtils.getWithin(DATA_DIRECTORY, "db");
    /**
     * Infra and agent logs live in a separate tree under <mira data>/logs, not inside each infra
     * data directory.
     */
    private static final File INFRAS_LOGS_DIRECTORY = DKUFileUtils.getWithin(DATA_DIRECTORY, "logs", "infras");
    /**
     * Alert evaluation results and logs are global, not per infra.
     */
    public static final File ALERT_EVALUATION_OPERATIONS_DIRECTORY = DKUFileUtils.getWithin(DATA_DIRECTORY, "operations-results", "alert-evaluation");
    public static final File ALERT_EVALUATION_LOGS_DIRECTORY = DKUFileUtils.getWithin(DATA_DIRECTORY, "logs", "alert-evaluation");
    public static final File ALERTING_LOGS_DIRECTORY = DKUFileUtils.getWithin(DATA_DIRECTORY, "logs", "alerting");
    public static final File ALERTING_LOG_FILE = new File(ALERTING_LOGS_DIRECTORY, "alerting.log");

    /**
     * These names are package-private so other classes in this package can use the same
     * subdirectory names.
     */
    static final String INFRA_SCANS_DIRECTORY_NAME = "scans";
    static final String INFRA_UPTIME_TESTS_DIRECTORY_NAME = "uptime-tests";

    private MiraFilesAndDirectories() {}

    /**
     * Blank or whitespace-only names are rejected. Other names are used untrimmed, so " a" and "a"
     * give different paths.
     */
    public static RelFile getInfraConfigurationDirectory(String infraName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Mira infra name is not specified");
        return new RelFile(INFRA_CONFIGURATIONS_DIRECTORY, infraName);
    }

    /**
     * Returns the agent configurations directory.
     *
     * @param infraName infra name
     * @return {@code infras/<infraName>/agents}
     */
    public static RelFile getInfraAgentConfigurationsDirectory(String infraName) {
        return new RelFile(getInfraConfigurationDirectory(infraName), "agents");
    }

    /**
     * Returns an agent configuration directory.
     *
     * @param infraName infra name
     * @param agentId agent id
     * @return {@code infras/<infraName>/agents/<agentId>}
     */
    public static RelFile getAgentConfigurationDirectory(String infraName, String agentId) {
        // The agent id is checked here. The infra name is checked by
        // getInfraConfigurationDirectory, so both are validated.
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Mira agent id is not specified");
        return new RelFile(getInfraAgentConfigurationsDirectory(infraName), agentId);
    }

    /**
     * Returns an agent configuration file.
     *
     * @param infraName infra name
     * @param agentId agent id
     * @return {@code infras/<infraName>/agents/<agentId>/agent.json}
     */
    public static RelFile getAgentConfigurationFile(String infraName, String agentId) {
        return new RelFile(getAgentConfigurationDirectory(infraName, agentId), "agent.json");
    }

    /**
     * Returns an infra configuration file.
     *
     * @param infraName infra name
     * @return {@code infras/<infraName>/infra.json}
     */
    public static RelFile getInfraConfigurationFile(String infraName) {
        return new RelFile(getInfraConfigurationDirectory(infraName), "infra.json");
    }

    /**
     * Returns the infra data directory.
     *
     * @param infraName infra name
     * @return {@code <mira data>/infras/<infraName>}
     */
    public static File getInfraDataDirectory(String infraName) {
        // The data tree does not go through the configuration helpers, so the infra name check is
        // repeated here.
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Mira infra name is not specified");
        return DKUFileUtils.getWithin(INFRAS_DATA_DIRECTORY, infraName);
    }

    /**
     * Returns the agent data directory root.
     *
     * @param infraName infra name
     * @return {@code <infra data>/agents}
     */
    public static File getInfraAgentsDataDirectory(String infraName) {
        return DKUFileUtils.getWithin(getInfraDataDirectory(infraName), "agents");
    }

    /**
     * Returns an agent data directory.
     *
     * @param infraName infra name
     * @param agentId agent id
     * @return {@code <infra data>/agents/<agentId>}
     */
    public static File getAgentDataDirectory(String infraName, String agentId) {
        // The agent id check is repeated for the data tree. The infra name is checked in
        // getInfraDataDirectory.
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Mira agent id is not specified");
        return DKUFileUtils.getWithin(getInfraAgentsDataDirectory(infraName), agentId);
    }

    /**
     * All per-agent status files share <agent data>/status, e.g. <agent
     * data>/status/scan-status.json.
     */
    public static File getAgentScanStatusFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "status", "scan-status.json");
    }

    /**
     * Returns {@code status/log-fetch-status.json}.
     *
     * @param infraName infra name
     * @param agentId agent id
     * @return {@code <agent data>/status/log-fetch-status.json}
     */
    public static File getAgentLogFetchStatusFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "status", "log-fetch-status.json");
    }

    public static File getAgentOperationalMetricsFetchStatusFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "status", "operational-metrics-fetch-status.json");
    }

    public static File getAgentRuntimeStatusFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "status", "runtime-status.json");
    }

    /**
     * Returns the Mira risk evidence root directory for one agent.
     *
     * @param infraName infra name
     * @param agentId agent id
     * @return {@code <agent data>/risks/evidences}
     */
    public static File getAgentRiskEvidencesDirectory(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "risks", "evidences");
    }

    /**
     * Returns one Mira risk evidence directory.
     *
     * @param infraName infra name
     * @param agentId agent id
     * @param evidenceId evidence id
     * @return {@code <agent data>/risks/evidences/<evidenceId>}
     */
    public static File getAgentRiskEvidenceDirectory(String infraName, String agentId, String evidenceId) {
        // The evidence id becomes a directory name, so blank ids are rejected before any path is
        // built.
        Preconditions.checkArgument(StringUtils.isNotBlank(evidenceId), "Mira risk evidence id is not specified");
        return DKUFileUtils.getWithin(getAgentRiskEvidencesDirectory(infraName, agentId), evidenceId);
    }

    /**
     * Returns the content file for one Mira risk evidence.
     *
     * @param infraName infra name
     * @param agentId agent id
     * @param evidenceId evidence id
     * @return {@code <agent data>/risks/evidences/<evidenceId>/content}
     */
    public static File getAgentRiskEvidenceFile(String infraName, String agentId, String evidenceId) {
        return DKUFileUtils.getWithin(getAgentRiskEvidenceDirectory(infraName, agentId, evidenceId), "content");
    }

    /**
     * Returns infra operation result root directory.
     *
     * @param infraName infra name
     * @return {@code <infra data>/operations-results}
     */
    public static File getInfraOperationResultsDirectory(String infraName) {
        return DKUFileUtils.getWithin(getInfraDataDirectory(infraName), "operations-results");
    }

    public static File getInfraScanReportsDirectory(String infraName) {
        return DKUFileUtils.getWithin(getInfraOperationResultsDirectory(infraName), INFRA_SCANS_DIRECTORY_NAME);
    }

    /**
     * Returns infra uptime-test report root directory.
     *
     * @param infraName infra name
     * @return {@code <infra data>/operations-results/uptime-tests}
     */
    public static File getInfraUptimeTestReportsDirectory(String infraName) {
        return DKUFileUtils.getWithin(getInfraOperationResultsDirectory(infraName), INFRA_UPTIME_TESTS_DIRECTORY_NAME);
    }

    /**
     * This sits beside the scans and uptime-tests directories under <infra
     * data>/operations-results.
     */
    public static File getPlatformActivationOperationsDirectory(String infraName) {
        return DKUFileUtils.getWithin(getInfraOperationResultsDirectory(infraName), "platform-activation");
    }

    public static File getDatasetBuildOperationsDirectory(String infraName) {
        return DKUFileUtils.getWithin(getInfraOperationResultsDirectory(infraName), "dataset-build");
    }

    /** Returns {@code operations-results} directory for one agent. */
    public static File getAgentOperationResultsDirectory(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "operations-results");
    }

    /** Returns one operation type reports directory for one agent. */
    public static File getAgentOperationReportsDirectory(String infraName, String agentId, String operationType) {
        // The operation type is used directly as a directory name under <agent
        // data>/operations-results.
        Preconditions.checkArgument(StringUtils.isNotBlank(operationType), "Mira operation type is not specified");
        return DKUFileUtils.getWithin(getAgentOperationResultsDirectory(infraName, agentId), operationType);
    }

    /** Returns Mira infra logs directory. */
    public static File getInfraLogsDirectory(String infraName) {
        // The logs tree repeats the infra name check, since it does not go through
        // getInfraDataDirectory.
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Mira infra name is not specified");
        return DKUFileUtils.getWithin(INFRAS_LOGS_DIRECTORY, infraName);
    }

    /** Returns Mira agent logs directory. */
    public static File getAgentLogsDirectory(String infraName, String agentId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Mira agent id is not specified");
        // Agent logs are nested under the infra log directory: <mira
        // data>/logs/infras/<infraName>/agents/<agentId>.
        return DKUFileUtils.getWithin(getInfraLogsDirectory(infraName), "agents", agentId);
    }

    /**
     * Returns a Mira infra log file.
     *
     * @param infraName infra name
     * @return {@code <mira logs>/infras/<infraName>/infra.log}
     */
    public static File getInfraLogFile(String infraName) {
        return DKUFileUtils.getWithin(getInfraLogsDirectory(infraName), "infra.log");
    }

    /**
     * Returns a Mira agent log file.
     *
     * @param infraName infra name
     * @param agentId agent id
     * @return {@code <mira logs>/infras/<infraName>/agents/<agentId>/agent.log}
     */
    public static File getAgentLogFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentLogsDirectory(infraName, agentId), "agent.log");
    }

    /**
     * Returns a Mira database file.
     *
     * @param fileName database file name
     * @return one file under {@code <mira data>/db}
     */
    public static File getDatabaseFile(String fileName) {
        // Any non-blank file name resolves under <mira data>/db.
        Preconditions.checkArgument(StringUtils.isNotBlank(fileName), "Mira database file name is not specified");
        return DKUFileUtils.getWithin(DATABASE_DIRECTORY, fileName);
    }

    public static File getAgentTimeBucketedAlertEvaluationStateFile(String infraName, String agentId) {
        return DKUFileUtils.getWithin(getAgentDataDirectory(infraName, agentId), "status", "time-bucketed-alert-evaluation-state.json");
    }
}
