/*
 * Holds the result of an agent-reviews operation for one agent: a list of per-review entries and a
 * list of warnings, both starting as empty lists, not null. Each entry extends the known agent's
 * review reference with a name, run id, run state and error message, all of which may be null.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.agentreview.AgentReviewRunState;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class DamAgentReviewsResult extends DamOperationResult {
    public static final String TYPE = "agent-reviews";

    public String agentId;
    public List<ReviewResult> reviews = new ArrayList<>();
    public List<String> warnings = new ArrayList<>();

    @UIModel
    public static class ReviewResult extends KnownAgent.AgentReviewReference {
        @JSON.FileTransient
        @UINullable
        public String name;
        @UINullable
        public String runId;
        @UINullable
        public AgentReviewRunState status;
        @UINullable
        public String errorMessage;
    }
}
