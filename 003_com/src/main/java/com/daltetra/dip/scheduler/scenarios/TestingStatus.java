/*
 * Tallies ran scenarios by outcome: the constructor sums the four counts into the total and stores
 * each count in the map under its outcome.
 */
package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.dip.scheduler.reports.ReportItem;

import java.util.HashMap;
import java.util.Map;

public class TestingStatus {
    public long nbTotalRanScenarios;
    public Map<ReportItem.Outcome, Long> nbScenariosPerOutcome = new HashMap<>();

    public TestingStatus(long nbSuccess, long nbWarnings, long nbFailures, long nbAborted){
       // For example 3 successes, 1 warning, 2 failures and 0 aborted give a total of 6.
       nbTotalRanScenarios = nbSuccess + nbWarnings + nbFailures + nbAborted;
        nbScenariosPerOutcome.put(ReportItem.Outcome.SUCCESS, nbSuccess);
        nbScenariosPerOutcome.put(ReportItem.Outcome.WARNING, nbWarnings);
        nbScenariosPerOutcome.put(ReportItem.Outcome.FAILED, nbFailures);
        nbScenariosPerOutcome.put(ReportItem.Outcome.ABORTED, nbAborted);
    }
}
