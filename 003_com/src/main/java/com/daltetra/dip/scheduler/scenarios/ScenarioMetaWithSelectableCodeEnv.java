package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;

/**
 * Scenario meta whose scenarios can select a code env.
 */
public interface ScenarioMetaWithSelectableCodeEnv extends ScenarioMeta, MetaWithSelectableCodeEnv {
}
