package com.daltetra.dip.dataflow.streaming;

/**
 * A continuous activity: the long-running execution of a streaming recipe, identified by the
 * recipe it runs.
 */
public class ContinuousActivity {
    public String projectKey;
    public String recipeId;
}
