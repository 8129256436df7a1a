/*
 * Returns the conversation's current plan while it is still a DRAFT, rejects it with a validation
 * error once its status has moved on, and reports CobuildWt1Event.NO_EVENT.
 */
package com.daltetra.dip.server.cobuild.tools.planning;

import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanStoreService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.NoInput;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetDraftPlanTool extends CobuildTool<NoInput, CobuildPlan> {

    public static final String TOOL_NAME = "get_draft_plan";

    public static final CobuildToolMeta<NoInput, CobuildPlan> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() { return "View the current draft plan. Returns only the title, description, and editable milestone contents."; }
        @Override public Class<NoInput> requestClass() { return NoInput.class; }
        @Override public CobuildTool<NoInput, CobuildPlan> buildHandler() { return new CobuildGetDraftPlanTool(); }
    };

    /**
     * Same store service that update_draft_plan writes through.
     */
    @Autowired private CobuildPlanStoreService planStoreService;

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, NoInput req, CobuildPlan plan) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public CobuildPlan execute(ToolExecutionContext ctx, NoInput req) throws Exception {
        // With no stored plan, a new CobuildPlan stands in; the call then succeeds with that empty
        // plan only if a fresh CobuildPlan's status is DRAFT, otherwise it reports 'no longer a
        // draft'. orElse builds this object even when a stored plan exists.
        CobuildPlan plan = planStoreService.getCurrentPlan(ctx.authCtx(), ctx.projectKey(), ctx.conversationId())
                .orElse(new CobuildPlan());
        if (plan.status != CobuildPlan.PlanStatus.DRAFT) {
            throw new CobuildToolValidationException("The current plan is no longer a draft.");
        }
        return plan;
    }
}
