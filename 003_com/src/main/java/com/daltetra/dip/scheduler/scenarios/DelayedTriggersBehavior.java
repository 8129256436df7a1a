/*
 * Holds three public boolean flags, all defaulting to true; no logic.
 */
package com.daltetra.dip.scheduler.scenarios;

public class DelayedTriggersBehavior {
    public boolean delayWhileRunning = true;

    public boolean squashDelayedTriggers = true;

    public boolean suppressTriggersWhileRunning = true;
}
