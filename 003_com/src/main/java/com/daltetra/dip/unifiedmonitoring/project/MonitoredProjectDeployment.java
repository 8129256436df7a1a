/*
 * Models a project deployed on one automation node, holding one status object and one message set
 * per monitored dimension. computeUMStatuses maps each status object to a unified status. Where
 * the matching messages hold a severity, it worsens that status to the worst of the two. It then
 * takes the worst dimension as the global status.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringStatus;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A deployed project.
 */
@UIModel
public class MonitoredProjectDeployment extends AbstractMonitoredProjectDeployment {
    /**
     * Non-null by default, so computeUMStatuses always has a model status to map.
     */
    public @NonNull ProjectModelStatus projectModelStatus = new ProjectModelStatus();

    /**
     * Nullable, and unlike the other dimensions it has no message set.
     */
    public @Nullable ProjectExecutionStatus projectExecutionStatus;

    public InfoMessage.@NonNull InfoMessages projectModelStatusMessages = new InfoMessage.InfoMessages();

    /**
     * Kept for display; computeUMStatuses does not read the scenario runs or their messages.
     */
    public @NonNull ProjectScenarioRunsDTO projectLastScenarioRuns = new ProjectScenarioRunsDTO();

    public InfoMessage.@NonNull InfoMessages projectLastScenarioRunsMessages = new InfoMessage.InfoMessages();

    public @Nullable ProjectDataQualityDTO dataQualityStatus;

    /**
     * Assigned in the only constructor, so it is never null after construction.
     */
    public InfoMessage.@NonNull InfoMessages dataQualityStatusMessages;


    public MonitoredProjectDeployment() {
        this.dataQualityStatusMessages = new InfoMessage.InfoMessages();
    }

    @Override
    public void computeUMStatuses() {
        this.umDeploymentStatus = UnifiedMonitoringStatus.map(deploymentHealth);
        // Governance starts from governanceStatus and is worsened by the highest message severity
        // when any message exists.
        this.umGovernanceStatus = UnifiedMonitoringStatus.map(governanceStatus);
        if (governanceStatusMessages.anyMessage && governanceStatusMessages.maxSeverity != null) {
            this.umGovernanceStatus = UnifiedMonitoringStatus.worstStatus(this.umGovernanceStatus,
                    UnifiedMonitoringStatus.map(governanceStatusMessages.maxSeverity)
            );
        }
        // The policy can only adjust a WARNING or ERROR result, and only when a policy is set.
        if ((this.umGovernanceStatus == UnifiedMonitoringStatus.WARNING || this.umGovernanceStatus == UnifiedMonitoringStatus.ERROR) && this.governCheckPolicy != null) {
            this.umGovernanceStatus = UnifiedMonitoringStatus.followGovernCheckPolicy(this.umGovernanceStatus, this.governCheckPolicy);
        }
        // Data quality and project model below follow the same pattern: map the status object,
        // then worsen it by the highest message severity.
        this.umDataQualityStatus = UnifiedMonitoringStatus.map(dataQualityStatus);
        if (dataQualityStatusMessages.anyMessage && dataQualityStatusMessages.maxSeverity != null) {
            this.umDataQualityStatus = UnifiedMonitoringStatus.worstStatus(this.umDataQualityStatus,
                    UnifiedMonitoringStatus.map(dataQualityStatusMessages.maxSeverity)
            );
        }
        this.umProjectModelStatus = UnifiedMonitoringStatus.map(projectModelStatus);
        if (projectModelStatusMessages.anyMessage && projectModelStatusMessages.maxSeverity != null) {
            this.umProjectModelStatus = UnifiedMonitoringStatus.worstStatus(this.umProjectModelStatus,
                    UnifiedMonitoringStatus.map(projectModelStatusMessages.maxSeverity)
            );
        }
        // Mapped directly, with no message adjustment.
        this.umProjectExecutionStatus = UnifiedMonitoringStatus.map(projectExecutionStatus);
        // Every dimension must be assigned above before this line, since the global status is the
        // worst of the five.
        this.umGlobalStatus = UnifiedMonitoringStatus.worstStatus(umDeploymentStatus, umProjectModelStatus, umProjectExecutionStatus, umDataQualityStatus, umGovernanceStatus);
    }
}
