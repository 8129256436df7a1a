/*
 * Joins StepMeta and MetaWithSelectableCodeEnv into one type that declares no members of its own.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;

public interface StepMetaWithSelectableCodeEnv extends StepMeta, MetaWithSelectableCodeEnv {

}
