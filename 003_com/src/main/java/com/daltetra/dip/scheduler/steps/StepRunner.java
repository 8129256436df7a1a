package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.scheduler.reports.ReportItem;

/**
 * Runs one step of a step-based scenario. Built by the step's meta through StepRegistry, which
 * autowires it, then run once by the scenario with the step run and its report item.
 */
public interface StepRunner {
    void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception;
}
