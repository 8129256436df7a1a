package com.daltetra.dip.projectstandards;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Global settings for running project standards checks.
 */
@UIModel
public class ProjectStandardsGeneralParameters {
    /** If true, the compute of project standards can be skipped */
    public boolean canSkipProjectStandardsChecks;
    /** The timeout value (in minutes) for the execution of a Project Standards check. */
    public int executionTimeoutMinutes;
    /** The container execution settings */
    public ContainerExecSelection containerSelection;

    /**
     * Defaults are a 30-minute check timeout and no container execution, so checks run locally.
     */
    public ProjectStandardsGeneralParameters() {
        this.executionTimeoutMinutes = 30;
        this.containerSelection = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.NONE);
    }
}
