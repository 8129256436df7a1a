package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ScenariosTriggerService;

/**
 * A {@link Trigger} can be deployed on all scenarios of a project
 * so multiple TriggerRunner can exist.
 */
public interface TriggerRunner {

    /**
     * Attempt to detect a trigger based on specific logic relative to a trigger type.
     *
     * @return state of the trigger if trigger fired, null otherwise
     */
    public TriggerFire run(ScenariosTriggerService scenariosTriggerService, AuthCtx authCtx) throws Exception;
}
