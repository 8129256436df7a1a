/*
 * One history entry wraps a run together with reviewer data and per-status counters for its tests.
 * partialCopy makes a new item over the same run that keeps the logins and counters but leaves the
 * user objects and agent name unset.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Response item for the history - holds the run + some aggregations
 */
@UIModel
public class AgentReviewRunHistoryItem {

    public AgentReviewRun run;
    public String agentName;
    public @Nullable PublicUser runBy;
    public Set<PublicUser> reviewedBy;
    public Set<String> reviewedByLogins = new HashSet<>();

    public Integer nbTest;
    public Integer nbPass;
    public Integer nbConflict;
    public Integer nbFail;
    public Integer nbSkipped;
    public Integer nbEmpty;

    /**
     * Counters start at zero only for runs that are not RUNNING. A running run keeps null
     * counters, which tells it apart from a finished run with no results.
     */
    public AgentReviewRunHistoryItem(AgentReviewRun run) {
        this.run = run;
        if (!AgentReviewRunState.RUNNING.equals(run.status)) {
            nbTest = 0;
            nbPass = 0;
            nbConflict = 0;
            nbFail = 0;
            nbSkipped = 0;
            nbEmpty = 0;
        }
    }

    /**
     * The copy shares the same run object and copies the login set into its own set. agentName,
     * runBy and reviewedBy stay unset. The counters are copied afterwards, so the zeros set by the
     * constructor are replaced.
     */
    public AgentReviewRunHistoryItem partialCopy(){
        AgentReviewRunHistoryItem item = new AgentReviewRunHistoryItem(this.run);
        item.reviewedByLogins.addAll(this.reviewedByLogins);
        item.nbTest = this.nbTest;
        item.nbPass = this.nbPass;
        item.nbConflict = this.nbConflict;
        item.nbFail = this.nbFail;
        item.nbSkipped = this.nbSkipped;
        item.nbEmpty = this.nbEmpty;
        return item;
    }
}
