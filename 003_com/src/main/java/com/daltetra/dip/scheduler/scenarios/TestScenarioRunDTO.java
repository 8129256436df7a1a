/*
 * Carries one test scenario run as plain public fields: its id, run id, name, start and end
 * values, an outcome that may be null, and the list of its step runs. The nested step class
 * repeats the same shape for each step and adds the step type and a flag telling whether a test
 * report was generated for it. All values are set once by the constructors and read back through
 * the getters.
 */
package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class TestScenarioRunDTO {
    public String id;
    public String runId;
    public String name;
    public long start;
    public long end;
    /**
     * May be null, for example for a run whose outcome is not known; the HTML report counts such
     * runs under NOT_COMPUTED.
     */
    public ReportItem.@Nullable Outcome outcome;
    public List<StepRunDTO> stepRuns;

    public TestScenarioRunDTO(String id, String runId, String name, long start, long end, ReportItem.@Nullable Outcome outcome, List<StepRunDTO> stepRuns) {
        this.id = id;
        this.runId = runId;
        this.name = name;
        this.start = start;
        this.end = end;
        this.outcome = outcome;
        this.stepRuns = stepRuns;
    }

    public String getName() {
        return name;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * Returns the field as it is, so the result can be null even though the return type carries no
     * annotation, and callers must check for it.
     */
    public ReportItem.Outcome getOutcome() {
        return outcome;
    }

    public List<StepRunDTO> getStepRuns() {
        return stepRuns;
    }

    /**
     * Each step run belongs to a scenario run through the stepRuns list of the enclosing class;
     * its outcome field carries no null annotation.
     */
    public static class StepRunDTO {
        public String id;
        public String runId;
        public String stepType;
        public String stepName;
        public long start;
        public long end;
        public ReportItem.Outcome outcome;
        public boolean wasTestReportGenerated;

        public StepRunDTO(String id, String runId, String stepType, String stepName, long start, long end, ReportItem.Outcome outcome,
                boolean wasTestReportGenerated) {
            this.id = id;
            this.runId = runId;
            this.stepType = stepType;
            this.stepName = stepName;
            this.start = start;
            this.end = end;
            this.outcome = outcome;
            this.wasTestReportGenerated = wasTestReportGenerated;
        }

        public String getStepName() {
            return stepName;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public ReportItem.Outcome getOutcome() {
            return outcome;
        }
    }

}
