/*
 * Holds the list of a project's last scenario runs, each with its id, name, end time, the display
 * name of who it ran as, and its outcome.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class ProjectScenarioRunsDTO {
    public List<ProjectScenarioRunDTO> runs = new ArrayList<>();

    @SuppressWarnings("unused")
    public ProjectScenarioRunsDTO() {
    }

    /**
     * Keeps the caller's list rather than a copy.
     */
    public ProjectScenarioRunsDTO(List<ProjectScenarioRunDTO> runs) {
        this.runs = runs;
    }

    /**
     * One scenario run, filled only through the constructor.
     */
    public static class ProjectScenarioRunDTO {
        public String id, name;
        public long end; // end timestamp of the run
        public String runAsDisplayName;
        public ReportItem.Outcome outcome;

        /**
         * All values are stored as given; none is checked for null.
         */
        public ProjectScenarioRunDTO(String id, String name, long end, String runAsDisplayName, ReportItem.Outcome outcome) {
            this.id = id;
            this.name = name;
            this.end = end;
            this.runAsDisplayName = runAsDisplayName;
            this.outcome = outcome;
        }
    }
}
