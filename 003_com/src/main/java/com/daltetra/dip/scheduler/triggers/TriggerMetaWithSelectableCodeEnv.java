/*
 * Combines the trigger metadata contract with a selectable code environment.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;

public interface TriggerMetaWithSelectableCodeEnv extends TriggerMeta, MetaWithSelectableCodeEnv{
}
