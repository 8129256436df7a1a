/*
 * Returns the plan attached to the caller's conversation, but only while its status is ACTIVE. A
 * conversation with no plan, or one whose plan has left ACTIVE, gets a
 * CobuildToolValidationException instead. The plan is read through CobuildPlanStoreService, keyed
 * by auth context, project key and conversation id, and the tool reports CobuildWt1Event.NO_EVENT.
 */
package com.daltetra.dip.server.cobuild.tools.planning;

import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanStoreService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.NoInput;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetActivePlanTool extends CobuildTool<NoInput, CobuildPlan> {

    public static final String TOOL_NAME = "get_active_plan";

    public static final CobuildToolMeta<NoInput, CobuildPlan> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() { return "View the current active plan and its milestone statuses. The plan contents are read-only during execution."; }
        @Override public Class<NoInput> requestClass() { return NoInput.class; }
        @Override public CobuildTool<NoInput, CobuildPlan> buildHandler() { return new CobuildGetActivePlanTool(); }
    };

    @Autowired private CobuildPlanStoreService planStoreService;

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, NoInput req, CobuildPlan plan) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public CobuildPlan execute(ToolExecutionContext ctx, NoInput req) throws Exception {
        // Unlike the draft reader, a missing plan is an error here rather than being replaced by
        // an empty plan.
        CobuildPlan plan = planStoreService.getCurrentPlan(ctx.authCtx(), ctx.projectKey(), ctx.conversationId())
                .orElseThrow(() -> new CobuildToolValidationException("No active plan is attached to this conversation."));
        if (plan.status != CobuildPlan.PlanStatus.ACTIVE) {
            throw new CobuildToolValidationException("The current plan is no longer active.");
        }
        return plan;
    }
}
