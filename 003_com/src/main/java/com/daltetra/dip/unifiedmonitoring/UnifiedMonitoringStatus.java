/*
 * Collapses health signals from deployments, info messages, MesMonitoringStatus and model
 * statuses, data quality, governance and project executions into one four-level status. Each map
 * overload treats null or empty input as NO_STATUS. Otherwise it ranks ERROR over WARNING over
 * HEALTHY, either directly or through worstStatus. followGovernCheckPolicy turns a failing
 * governance status into the level a deployment policy asks for.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.unifiedmonitoring.project.ProjectDataQualityDTO;
import com.daltetra.dip.unifiedmonitoring.project.ProjectExecutionStatus;
import com.daltetra.dip.unifiedmonitoring.project.ProjectModelStatus;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceStatus;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@UIModel
public enum UnifiedMonitoringStatus {

    NO_STATUS(-1),
    HEALTHY(0),
    WARNING(1),
    ERROR(2),
    ;

    /**
     * Severity rises from -1 for NO_STATUS to 2 for ERROR; worstStatus picks its result by
     * explicit checks, not by this number.
     */
    public final int severity;

    UnifiedMonitoringStatus(int severity) {
        this.severity = severity;
    }

    public static UnifiedMonitoringStatus map(DeploymentHealth deploymentHealth) {
        if (deploymentHealth == null) return NO_STATUS;
        // There is no default branch, so every DeploymentHealth constant must be listed; UNKNOWN
        // and DISABLED count as no status rather than as a problem.
        return switch (deploymentHealth) {
            case UNHEALTHY, ERROR -> UnifiedMonitoringStatus.ERROR;
            case WARNING, OUT_OF_SYNC -> UnifiedMonitoringStatus.WARNING;
            case HEALTHY -> UnifiedMonitoringStatus.HEALTHY;
            case UNKNOWN, DISABLED -> UnifiedMonitoringStatus.NO_STATUS;
        };
    }

    public static UnifiedMonitoringStatus map(InfoMessage.Severity severity) {
        // The severity must not be null, since switching on null throws NullPointerException; any
        // severity other than ERROR and WARNING yields NO_STATUS.
        return switch (severity) {
            case ERROR -> UnifiedMonitoringStatus.ERROR;
            case WARNING -> UnifiedMonitoringStatus.WARNING;
            default -> NO_STATUS;
        };
    }

    public static UnifiedMonitoringStatus map(MesMonitoringStatus mesMonitoringStatus) {
        // The lists are checked in order, so one error among three successes gives ERROR; all
        // three lists must be non-null.
        if (!mesMonitoringStatus.errors.isEmpty()) return ERROR;
        if (!mesMonitoringStatus.warnings.isEmpty()) return WARNING;
        if (!mesMonitoringStatus.successes.isEmpty()) return HEALTHY;
        return NO_STATUS;
    }

    public static UnifiedMonitoringStatus map(ModelStatus modelStatus) {
        if (modelStatus == null || modelStatus.mesMonitoringStatuses.isEmpty()) return NO_STATUS;
        // Collecting into a set drops duplicates, since only the presence of each level matters to
        // the checks below, which mirror worstStatus.
        var mesStatuses = modelStatus.mesMonitoringStatuses.stream()
                .map(UnifiedMonitoringStatus::map)
                .collect(Collectors.toSet());
        if (mesStatuses.contains(ERROR)) return ERROR;
        if (mesStatuses.contains(WARNING)) return WARNING;
        if (mesStatuses.contains(HEALTHY)) return HEALTHY;
        else return NO_STATUS;
    }

    public static UnifiedMonitoringStatus map(ProjectModelStatus projectModelStatus) {
        if (projectModelStatus == null || projectModelStatus.statuses.isEmpty()) return NO_STATUS;
        else {
            // Each entry goes through the map overload for its element type, and the worst of the
            // results wins.
            var modelStatuses = projectModelStatus.statuses.stream().map(UnifiedMonitoringStatus::map)
                    .collect(Collectors.toSet());
            return worstStatus(modelStatuses);
        }
    }

    public static UnifiedMonitoringStatus map(ProjectDataQualityDTO projectDataStatus) {
        // With no active rules or no dataset the counts are ignored; for example, 3 active rules,
        // a dataset, 0 errors and 2 warnings give WARNING.
        if (projectDataStatus == null || projectDataStatus.activeRules == 0 || !projectDataStatus.hasDataset) return NO_STATUS;
        if (projectDataStatus.errorCount > 0) return ERROR;
        else if (projectDataStatus.warningCount > 0) return WARNING;
        else if (projectDataStatus.okCount > 0) return HEALTHY;
        else return NO_STATUS;
    }

    public static UnifiedMonitoringStatus map(GovernanceStatus governanceStatus) {
        if (governanceStatus == null || governanceStatus.validationStatus == null) return NO_STATUS;
        // Only APPROVED is healthy; ABANDONED and NOT_APPLICABLE count as warnings, just like
        // IN_VALIDATION.
        return switch (governanceStatus.validationStatus) {
            case APPROVED -> HEALTHY;
            case ABANDONED, IN_VALIDATION, NOT_APPLICABLE -> WARNING;
            case REJECTED, NOT_VALIDATED -> ERROR;
        };
    }

    public static UnifiedMonitoringStatus map(ProjectExecutionStatus projectExecutionStatus) {
        // && binds tighter than ||, so this reads: no status object, or both sub-statuses missing.
        if (projectExecutionStatus == null || projectExecutionStatus.webappMonitoringStatus == null && projectExecutionStatus.scenarioMonitoringStatus == null)
            return NO_STATUS;
        else {
            var scenarioStatus = NO_STATUS;
            if (projectExecutionStatus.scenarioMonitoringStatus != null) {
                if (!projectExecutionStatus.scenarioMonitoringStatus.failed.isEmpty()) {
                    scenarioStatus = ERROR;
                } else if (!projectExecutionStatus.scenarioMonitoringStatus.warning.isEmpty()) {
                    scenarioStatus = WARNING;
                } else if (!projectExecutionStatus.scenarioMonitoringStatus.successful.isEmpty()) {
                    scenarioStatus = HEALTHY;
                }
            }
            var webappStatus = NO_STATUS;
            if (projectExecutionStatus.webappMonitoringStatus != null) {
                // Webapps have no warning level: any stopped or not-ready webapp is an error, and
                // otherwise at least one ready webapp makes them healthy.
                if (!projectExecutionStatus.webappMonitoringStatus.stopped.isEmpty() || !projectExecutionStatus.webappMonitoringStatus.notReady.isEmpty()) {
                    webappStatus = ERROR;
                } else if (!projectExecutionStatus.webappMonitoringStatus.ready.isEmpty()) {
                    webappStatus = UnifiedMonitoringStatus.HEALTHY;
                }
            }

            // Example: all scenarios successful (HEALTHY) with one stopped webapp (ERROR) gives
            // ERROR.
            return worstStatus(scenarioStatus, webappStatus);
        }
    }

    public static UnifiedMonitoringStatus worstStatus(UnifiedMonitoringStatus... statuses) {
        // List.of throws NullPointerException on a null element, so every argument must be
        // non-null.
        return worstStatus(new HashSet<>(List.of(statuses)));
    }

    public static UnifiedMonitoringStatus worstStatus(Collection<UnifiedMonitoringStatus> statuses) {
        // Empty input yields NO_STATUS.
        if (statuses.contains(ERROR)) return ERROR;
        if (statuses.contains(WARNING)) return WARNING;
        if (statuses.contains(HEALTHY)) return HEALTHY;
        return NO_STATUS;
    }

    public static UnifiedMonitoringStatus followGovernCheckPolicy(UnifiedMonitoringStatus umGovernanceStatus,
                                                                  AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy) {
        // Throws IllegalArgumentException unless the governance status is WARNING or ERROR; past
        // that check the result depends only on the policy, e.g. PREVENT turns a WARNING into
        // ERROR and NO_CHECK gives NO_STATUS.
        Preconditions.checkArgument(umGovernanceStatus == WARNING || umGovernanceStatus == ERROR);
        return switch (governCheckPolicy) {
            case WARN -> WARNING;
            case PREVENT -> ERROR;
            case NO_CHECK -> NO_STATUS;
        };
    }
}
