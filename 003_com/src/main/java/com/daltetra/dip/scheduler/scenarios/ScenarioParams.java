package com.daltetra.dip.scheduler.scenarios;

/**
 * The type-specific settings of a scenario. The scenario's type selects, through
 * ScenarioRegistry, the class they are read as.
 */
public interface ScenarioParams {
}
