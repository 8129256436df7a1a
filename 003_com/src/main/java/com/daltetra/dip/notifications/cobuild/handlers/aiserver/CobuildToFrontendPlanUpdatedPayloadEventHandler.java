/*
 * Handles a plan-updated payload with the inherited broadcast-then-persist flow. The only step
 * specific to this handler is wrapping the payload in a PlanUpdatedEvent for the conversation
 * record.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;

import org.springframework.stereotype.Service;

/*
 * Called on a "plan_updated" event
 */
@Service
public class CobuildToFrontendPlanUpdatedPayloadEventHandler extends CobuildToFrontendConversationalEventHandler<CobuildBackendToFrontendPayload.PlanUpdatedPayload> {

    public CobuildToFrontendPlanUpdatedPayloadEventHandler() {
        super(CobuildBackendToFrontendPayload.PlanUpdatedPayload.class);
    }

    /**
     * Wraps the whole payload; no fields are picked out here.
     */
    @Override
    protected CobuildConversationRecord.Event toConversationEvent(CobuildBackendToFrontendPayload.PlanUpdatedPayload payload) {
        return new CobuildConversationRecord.Event.PlanUpdatedEvent(payload);
    }
}
