/*
 * Bundles the two parts of a project's execution status, the scenario monitoring and the webapp
 * monitoring, either of which may be missing.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

/**
 * A wrapper for status regarding project execution
 */
@UIModel
public class ProjectExecutionStatus {

    public AbstractProjectDeploymentHeavyStatus.@Nullable ProjectDeployerScenarioMonitoring scenarioMonitoringStatus;
    public @Nullable ProjectWebappMonitoringStatus webappMonitoringStatus;

    /**
     * Either argument may be null, and it is stored as given.
     */
    public ProjectExecutionStatus(AbstractProjectDeploymentHeavyStatus.@Nullable ProjectDeployerScenarioMonitoring scenarioMonitoring,
                                  @Nullable ProjectWebappMonitoringStatus webappMonitoringStatus) {
        this.scenarioMonitoringStatus = scenarioMonitoring;
        this.webappMonitoringStatus = webappMonitoringStatus;
    }
}
