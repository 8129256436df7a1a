/*
 * Carries two pipeline flags, for start and merge, both true by default.
 */
package com.daltetra.dip.recipes;

public class CDEPipelineRecipeParams  {

    public boolean pipelineAllowStart = true;
    public boolean pipelineAllowMerge = true;

}
