package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import org.jspecify.annotations.Nullable;

/**
 * Per-type descriptor that TriggerRegistry stores under getType(); registering another meta with
 * the same type replaces the earlier one.
 */
public interface TriggerMeta {
    /**
     * Return the type specification of the trigger
     */
    String getType();

    /**
     * Return a POJO describing this trigger's configuration
     */
    Class<? extends TriggerParams> paramsClass();

    /**
     * Build a run instance from the parameters of the trigger
     */
    TriggerRunner buildRunner(Scenario scen, Trigger trigger);

    /**
     * @return null maybe
     */
    @Nullable Integer getForcedTriggerLoopDelay(Trigger t, String digest, boolean peekOnly);

    boolean delayIfScenarioAlreadyRuns();

    String getDigest(Trigger t);

    DateTime getExpectedNextRun(Trigger t, String projectKey);
}
