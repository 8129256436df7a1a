/*
 * Holds two public boolean flags that start true and stay so unless a caller sets them false.
 */
package com.daltetra.dip.recipes;

public class SqlPipelineRecipeParams {
    public boolean pipelineAllowStart = true;
    public boolean pipelineAllowMerge = true; 
}
