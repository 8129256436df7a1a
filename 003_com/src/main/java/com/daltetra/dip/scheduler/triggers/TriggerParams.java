/*
 * Parameters of a trigger, with an optional update hook that does nothing by default.
 */
package com.daltetra.dip.scheduler.triggers;

public interface TriggerParams {
    default public void notifyUpdate() {}
}
